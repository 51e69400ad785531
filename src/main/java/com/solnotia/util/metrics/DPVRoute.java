/*
 * Holds one path, named by a path id, as an ordered list of hops that starts empty and grows in
 * call order through addHopToList.
 */
package com.solnotia.util.metrics;

import java.util.ArrayList;
import java.util.List;

public class DPVRoute {
    
    private String pathId;
    private List<DPVHop> hops;

    public DPVRoute(String pathId) {
        this.pathId = pathId;
        this.hops = new ArrayList<>();
    }
    
    public void addHopToList(DPVHop hop) {
        hops.add(hop);
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public List<DPVHop> getHops() {
        return hops;
    }

    /**
     * Replaces the list itself, so later addHopToList calls append to the caller's list, and
     * passing null makes them throw NullPointerException.
     */
    public void setHops(List<DPVHop> hops) {
        this.hops = hops;
    }
}
