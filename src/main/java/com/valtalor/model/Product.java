/*
 * Holds one product's fields as received: all strings except cart_quantity, which is also the only
 * field that can change after construction.
 */
package com.valtalor.model;

/**
 * One product of a category, as products_by_category sends it; cart_quantity is this user's
 * quantity in the cart.
 */
public class Product {
    private final String id;
    private final String name;
    private final String description;
    private final String price;
    private final String weight;
    private final String unit;
    private final String image;
    /**
     * The one mutable field, set through setCart_quantity. It is an int while available_qty stays
     * a string, so comparing the two needs parsing.
     */
    private       int    cart_quantity;
    private final String available_qty;

    /**
     * Price, weight and stock are stored exactly as passed; no parsing or checks are done here.
     */
    public Product(String id, String name, String description, String price, String weight, String unit, String image, int cart_quantity, String available_qty) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.weight = weight;
        this.unit = unit;
        this.image = image;
        this.cart_quantity = cart_quantity;
        this.available_qty = available_qty;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getWeight() {
        return weight;
    }

    public String getUnit() {
        return unit;
    }

    public String getImage() {
        return image;
    }

    public int getCart_quantity() {
        return cart_quantity;
    }

    public void setCart_quantity(int cart_quantity) {
        this.cart_quantity = cart_quantity;
    }

    public String getAvailable_qty() {
        return available_qty;
    }
}
