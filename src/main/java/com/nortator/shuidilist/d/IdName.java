/*
 * Immutable event that pairs a number with the name of its receiver; both are fixed when it is
 * built.
 */
package com.nortator.shuidilist.d;

/**
 * EventBus event: an id with the name of the view it is meant for (e.g. a line count for "home").
 */
public class IdName {

    private final int id;
    private final String name;

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
