/*
 * Stand-in for the com.liquidwarelabs machine: a monitored machine, its domain, the
 * system that manages it and its VM type.
 */
package com.liquidwarelabs.stratusphere.model.node;

import com.liquidwarelabs.stratusphere.model.domain.Domain;
import com.liquidwarelabs.stratusphere.model.vms.VirtualManagementSystem;
import com.liquidwarelabs.stratusphere.model.vms.VmType;

import java.io.Serializable;

public class Machine implements Serializable {
    private String id;
    private String name;
    private String distinguishedName;
    private Domain domain;
    private VirtualManagementSystem owner;
    private VmType vmType;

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

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public VirtualManagementSystem getOwner() {
        return owner;
    }

    public void setOwner(VirtualManagementSystem owner) {
        this.owner = owner;
    }

    public VmType getVmType() {
        return vmType;
    }

    public void setVmType(VmType vmType) {
        this.vmType = vmType;
    }
}
