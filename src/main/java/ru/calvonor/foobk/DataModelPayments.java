/*
 * Builds a payment record from one JSON object by reading ten keys as strings and returns them
 * through getters. It implements Serializable, so instances can go through Java serialization.
 */
package ru.calvonor.foobk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelPayments implements Serializable {

    String id_user;
    String id_payment;
    String money;
    String money_type;
    String r_purse;
    String date_pay;
    String notify;
    String currency;
    String method;
    String status;
    String icon;

    public DataModelPayments(JSONObject json) {

        // Reading stops at the first missing key because the JSONException is swallowed. Keys are
        // read in a different order from the field list, so a missing "status" leaves status,
        // currency and icon null while every field read earlier is set.
        try {
            this.id_user = json.getString("id_user");
            this.id_payment = json.getString("id_payment");
            this.money = json.getString("money");
            this.r_purse = json.getString("r_purse");
            this.date_pay = json.getString("date_pay");
            this.notify = json.getString("notify");
            this.method = json.getString("method");
            this.status = json.getString("status");
            this.currency = json.getString("currency");
            this.icon = json.getString("icon");
        } catch (JSONException e) {

        }
    }

    public String getId_payment() {
        return id_payment;
    }

    public String getId_user() {
        return id_user;
    }

    public String getMoney() {
        return money;
    }

    public String getMoney_type() {
        return money_type;
    }

    public String getR_purse() {
        return r_purse;
    }

    public String getDate_pay() {
        return date_pay;
    }

    public String getNotify() {
        return notify;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMethod() {
        return method;
    }

    public String getStatus() {
        return status;
    }

    public String getIcon() {
        return icon;
    }
}
