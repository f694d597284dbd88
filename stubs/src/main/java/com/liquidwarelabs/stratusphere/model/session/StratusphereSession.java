/*
 * Stand-in for the com.liquidwarelabs session: the signed-in user, the address they
 * came from and the permissions they hold.
 */
package com.liquidwarelabs.stratusphere.model.session;

import com.liquidwarelabs.stratusphere.model.user.Permission;
import com.liquidwarelabs.stratusphere.model.user.User;

import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.List;

public class StratusphereSession {
    private User user;
    private String remoteIp;
    private final Permissions permissions = new Permissions();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public PermissionCollection getPermissions() {
        return permissions;
    }

    public void setPermissionDefinitions(List<String> definitions) {
        definitions.forEach(definition -> permissions.add(Permission.fromPermissionDefinition(definition)));
    }
}
