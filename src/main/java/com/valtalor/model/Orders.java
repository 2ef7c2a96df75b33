/*
 * Holds one order as built from the order_history response: id, order number, creation date, final
 * amount, items summary and a status code, all kept as strings. Only status can change, so the
 * adapter can mark an order cancelled by setting it to "2" without rebuilding the list.
 */
package com.valtalor.model;

import java.io.Serializable;

public class Orders implements Serializable {
    private final String id;
    private final String order_no;
    private final String created_dt;
    private final String final_amount;
    private final String items;

    private       String status;

    public Orders(String id, String order_no, String created_dt, String final_amount, String items, String status) {

        this.id = id;
        this.order_no = order_no;
        this.created_dt = created_dt;
        this.final_amount = final_amount;
        this.items = items;
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getCreated_dt() {
        return created_dt;
    }

    public String getFinal_amount() {
        return final_amount;
    }

    public String getItems() {
        return items;
    }
}
