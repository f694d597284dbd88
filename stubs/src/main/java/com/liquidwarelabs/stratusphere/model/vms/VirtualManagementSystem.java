/*
 * Stand-in for the com.liquidwarelabs virtual management system: the system that
 * manages a virtual machine.
 */
package com.liquidwarelabs.stratusphere.model.vms;

import java.io.Serializable;

public class VirtualManagementSystem implements Serializable {
    private String id;
    private String name;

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
}
