/*
 * Stand-in for the com.liquidwarelabs hash ids: turns database ids into short public hashes and
 * back, handed on to org.hashids.
 */
package com.liquidwarelabs.hashids;

import java.util.ArrayList;
import java.util.List;

import org.hashids.Hashids;

public class HashIdGenerator {
    private String salt = "";
    private int minHashLength = 0;
    private Hashids hashids;

    public void setSalt(String salt) {
        this.salt = salt;
        this.hashids = null;
    }

    public void setMinHashLength(int minHashLength) {
        this.minHashLength = minHashLength;
        this.hashids = null;
    }

    private synchronized Hashids getHashids() {
        if (hashids == null) {
            hashids = new Hashids(salt, minHashLength);
        }
        return hashids;
    }

    public String encodeIds(long... ids) {
        return getHashids().encode(ids);
    }

    /**
     * The numbers in the hash; a hash that does not decode gives an empty list.
     */
    public List<Number> decodeIds(String hash) {
        List<Number> ids = new ArrayList<>();
        for (long id : getHashids().decode(hash)) {
            ids.add(id);
        }
        return ids;
    }
}
