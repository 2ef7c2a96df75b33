/*
 * Holds one cart line: a product's id, name, price and available quantity, fixed at construction,
 * plus a quantity that setQuantity can change. Every value stays a string as given. Being
 * Serializable, an instance can be put into a Bundle or Intent.
 */
package com.valtalor.model;

import java.io.Serializable;

public class Cart implements Serializable {
    private final String product_id;
    private final String product_name;
    /**
     * The only mutable field; callers must parse it before doing any arithmetic.
     */
    private       String quantity;
    private final String price;
    private final String available_qty;

    public Cart(String product_id, String product_name, String quantity, String price, String available_qty) {
        this.product_name = product_name;
        this.quantity = quantity;
        this.price = price;
        this.product_id = product_id;
        this.available_qty = available_qty;
    }

    public String getAvailable_qty() {
        return available_qty;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getPrice() {
        return price;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
