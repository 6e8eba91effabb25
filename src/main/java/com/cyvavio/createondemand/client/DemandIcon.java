/*
 * Defines icons as fixed lists of rectangles, each built from a flat int list read in groups of
 * four. Two static lookups choose an icon: one from a numeric view selection, one from a
 * DemandEngine mode.
 */
package com.cyvavio.createondemand.client;

import com.cyvavio.createondemand.demand.DemandEngine;

import java.util.ArrayList;
import java.util.List;

public enum DemandIcon {
    CRAFTABLE_FIRST(1,3,2,2,4,3,2,2,7,3,2,2,1,6,2,2,4,6,2,2,7,6,2,2,1,9,2,2,4,9,2,2,7,9,2,2,12,2,1,10,11,3,3,1,10,4,5,1),
    STORED(2,4,12,1,2,5,1,8,13,5,1,8,3,12,10,1,3,7,10,1,7,8,2,2),
    CRAFTABLE(2,2,12,1,2,13,12,1,2,3,1,10,13,3,1,10,6,3,1,10,10,3,1,10,3,6,10,1,3,10,10,1),
    MAINTAIN_STOCK(1,6,9,1,1,7,1,7,9,7,1,7,2,13,7,1,2,9,7,1,5,10,1,2,12,2,1,10,11,3,3,1,10,4,5,1),
    ACCEPT_ORDERS(2,1,10,1,2,2,1,12,11,2,1,5,3,13,5,1,4,4,5,1,4,6,4,1,4,8,2,1,7,10,1,1,8,11,1,1,9,12,1,1,10,11,1,1,11,10,1,1,12,9,1,1,13,8,1,1);
    /**
     * Unmodifiable list built once in the constructor; an argument count that is not a multiple of
     * four makes the constructor throw an index error.
     */
    private final List<Rect> rectangles;
    // Coordinates come in groups of four: x, y, width, height.
    DemandIcon(int... v){List<Rect> r=new ArrayList<>();for(int i=0;i<v.length;i+=4)r.add(new Rect(v[i],v[i+1],v[i+2],v[i+3]));rectangles=List.copyOf(r);}
    public List<Rect> rectangles(){return rectangles;}
    /**
     * Selection 1 gives STORED and 2 gives CRAFTABLE; every other value, including 0 and
     * negatives, falls back to CRAFTABLE_FIRST.
     */
    public static DemandIcon view(int selection) {
        return switch (selection) {
            case 1 -> STORED;
            case 2 -> CRAFTABLE;
            default -> CRAFTABLE_FIRST;
        };
    }

    /**
     * Covers both Mode constants, so the switch needs no default.
     */
    public static DemandIcon mode(DemandEngine.Mode mode) {
        return switch (mode) {
            case STOCK -> MAINTAIN_STOCK;
            case ORDERS -> ACCEPT_ORDERS;
        };
    }
    public record Rect(int x,int y,int width,int height){}
}
