package com.pririto.custom.model;

/**
 * The seller of a cart group or an order, as the server sends it.
 */
public class Seller {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
