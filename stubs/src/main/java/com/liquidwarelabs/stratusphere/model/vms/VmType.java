/*
 * Stand-in for the com.liquidwarelabs VM type: the kind of machine; the database
 * stores the ordinal.
 */
package com.liquidwarelabs.stratusphere.model.vms;

public enum VmType {
    UNKNOWN,
    PHYSICAL,
    VMWARE,
    HYPER_V,
    XEN,
    KVM,
    CLOUD
}
