/*
 * Builds a friend record from one JSON object by reading nine keys as strings and returns them
 * through getters. It implements Serializable, so instances can go through Java serialization. The
 * photo getter swaps an empty value for a fixed non-empty string.
 */
package ru.calvonor.foobk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelFriends implements Serializable {

    String id_user;
    String name_first;
    String photo;
    String date_reg;
    String balance;
    String ip_country;
    String ip_city;
    String currency;
    String balance_you;

    public DataModelFriends(JSONObject json) {

        // Keys are read in field order and a JSONException is swallowed, so a missing key leaves
        // that field and every later one null. For example, a missing "balance" also leaves
        // ip_country, ip_city, currency and balance_you null.
        try {
            this.id_user = json.getString("id_user");
            this.name_first = json.getString("name_first");
            this.photo = json.getString("photo");
            this.date_reg = json.getString("date_reg");
            this.balance = json.getString("balance");
            this.ip_country = json.getString("ip_country");
            this.ip_city = json.getString("ip_city");
            this.currency = json.getString("currency");
            this.balance_you = json.getString("balance_you");
        } catch (JSONException e) {

        }
    }

    public String getId_user() {
        return id_user;
    }

    public String getName_first() {
        return name_first;
    }

    public String getPhoto() {
        // A missing or empty photo is replaced with a non-empty string because Picasso rejects an
        // empty path. The load then fails and the error placeholder shows.
        if(photo == null || photo.length() == 0) {
            // The replacement is written back into the field, so later calls and serialization see
            // it too.
            photo = "hello";
        }
        return photo;
    }

    public String getDate_reg() {
        return date_reg;
    }

    public String getBalance() {
        return balance;
    }

    public String getIp_country() {
        return ip_country;
    }

    public String getIp_city() {
        return ip_city;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBalance_you() {
        return balance_you;
    }
}
