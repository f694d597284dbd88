/*
 * Stand-in for the com.liquidwarelabs permission: a dotted definition such as
 * "lwlui.individualViews.*.r".
 */
package com.liquidwarelabs.stratusphere.model.user;

import java.util.Locale;

public class Permission extends java.security.Permission {
    private final String[] parts;

    private Permission(String definition) {
        super(definition);
        this.parts = definition.toLowerCase(Locale.ROOT).split("\\.");
    }

    public static Permission fromPermissionDefinition(String definition) {
        return new Permission(definition);
    }

    /**
     * A granted permission implies a requested one of as many parts when each granted part is "*"
     * or equal, ignoring case, to the requested part.
     */
    @Override
    public boolean implies(java.security.Permission permission) {
        if (!(permission instanceof Permission) || ((Permission) permission).parts.length != parts.length) {
            return false;
        }
        String[] requested = ((Permission) permission).parts;
        for (int i = 0; i < parts.length; i++) {
            if (!"*".equals(parts[i]) && !parts[i].equals(requested[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && getName().equalsIgnoreCase(((Permission) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String getActions() {
        return "";
    }
}
