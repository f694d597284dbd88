/*
 * Stand-in for the com.liquidwarelabs user: a user identity and its domain.
 */
package com.liquidwarelabs.stratusphere.model.user;

import com.liquidwarelabs.stratusphere.model.domain.Domain;

import java.io.Serializable;

public class User implements Serializable {
    private String id;
    private String name;
    private String distinguishedName;
    private Domain owner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public Domain getOwner() {
        return owner;
    }

    public void setOwner(Domain owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
