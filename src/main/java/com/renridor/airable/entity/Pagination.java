package com.renridor.airable.entity;

/**
 * Links to the neighbouring pages of a listing; null or "" means there is none.
 */
public class Pagination {
    private String next;
    private String prev;
    private String current;

    public Pagination(String next, String prev, String current) {
        this.next = next;
        this.prev = prev;
        this.current = current;
    }

    public String getNext() {
        return next;
    }

    public String getPrev() {
        return prev;
    }

    public String getCurrent() {
        return current;
    }
}
