/*
 * Holds seven strings given to the constructor and returns each one through a getter, with no
 * conversion or checks, so a null argument comes back as null.
 */
package ru.calvonor.foobk;

public class DataModel {

    String offer_name;
    String open_commission;
    String order_id;
    String order_amount;
    String date_add;
    String date_update;
    String status_approve;

    /**
     * Every value stays text, so amounts and dates keep whatever format the caller passed.
     */
    public DataModel(String offer_name, String open_commission, String order_id, String order_amount, String date_add, String date_update, String status_approve) {
        this.offer_name = offer_name;
        this.open_commission = open_commission;
        this.order_id = order_id;
        this.order_amount = order_amount;
        this.date_add = date_add;
        this.date_update = date_update;
        this.status_approve = status_approve;
    }

    public String getOffer_name() {
        return offer_name;
    }

    public String getOpen_commission() {
        return open_commission;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public String getDate_add() {
        return date_add;
    }

    public String getDate_update() {
        return date_update;
    }

    public String getStatus_approve() {
        return status_approve;
    }
}
