package com.renridor.airable.entity;

/**
 * Links to the neighbouring pages of a listing; null or "" means there is none. Only the next
 * page is ever followed.
 */
public class Pagination {
    private String next;

    public Pagination(String next, String prev, String current) {
        this.next = next;
    }

    public String getNext() {
        return next;
    }
}
