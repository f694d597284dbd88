/*
 * Stand-in for the com.liquidwarelabs domain: a directory domain of machines and
 * users.
 */
package com.liquidwarelabs.stratusphere.model.domain;

import java.io.Serializable;

public class Domain implements Serializable {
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
