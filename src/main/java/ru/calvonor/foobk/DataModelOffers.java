/*
 * Builds an offer record from one JSON object, reading strings, ints and one double, and returns
 * them through plain getters. The adapter uses available and is_ads to choose the availability
 * message and whether the subtitle replaces the status. id_offer and meta_id feed its stored
 * status key and its installed-package check.
 */
package ru.calvonor.foobk;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelOffers implements Serializable {

    String id_offer;
    String meta_name;
    String platform;
    String meta_id;
    String meta_icon;
    String meta_rules;
    String meta_link;
    String date_add;
    String date_valid;
    String payment;
    String currency;
    String geo;
    String limit_count;
    String completed_count;
    String active;
    String subtitle;
    /**
     * The adapter treats 0 as unavailable and any other value as available.
     */
    int available;
    /**
     * A value of 1 makes the list show the subtitle in place of the status text.
     */
    int is_ads;

    String text_warning;
    String button;
    int task_open;
    /**
     * Boxed, so it stays null when parsing stops before its key.
     */
    Double task_open_payment;
    String task_open_btn;

    HashMap<String, String> tasks;


    public String getText_warning() {
        return text_warning;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIs_ads() {
        return is_ads;
    }

    public String getPlatform() {
        return platform;
    }

    public String getMeta_id() {
        return meta_id;
    }

    public String getMeta_icon() {
        return meta_icon;
    }

    public String getMeta_rules() {
        return meta_rules;
    }

    public String getMeta_link() {
        return meta_link;
    }

    public String getDate_add() {
        return date_add;
    }

    public String getDate_valid() {
        return date_valid;
    }

    public String getPayment() {
        return payment;
    }

    public String getGeo() {
        return geo;
    }

    public String getLimit_count() {
        return limit_count;
    }

    public String getCompleted_count() {
        return completed_count;
    }

    public String getActive() {
        return active;
    }

    public String getCurrency() {
        return currency;
    }

    public int getAvailable() {
        return available;
    }

    public String getButton() {
        return button;
    }

    public String getMeta_name() {
        return meta_name;
    }

    public String getId_offer() {
        return id_offer;
    }

    public int getTask_open() {
        return task_open;
    }

    public Double getTask_open_payment() {
        return task_open_payment;
    }

    public HashMap<String, String> getTasks() {
        return tasks;
    }

    public String getTask_open_btn() {
        return task_open_btn;
    }

    /**
     * Keys are read in sequence and a JSONException is swallowed, so the first missing or
     * unconvertible key leaves its field and all later ones at their defaults: null for strings
     * and the Double, 0 for ints. Example: with no "subtitle" key, available and is_ads both stay
     * 0, so the offer reads as unavailable and not an ad.
     */
    public DataModelOffers(JSONObject json) {

        try {
            this.id_offer = json.getString("id_offer");
            this.platform = json.getString("platform");
            this.meta_name = json.getString("meta_name");
            this.meta_id = json.getString("meta_id");
            this.meta_icon = json.getString("meta_icon");
            this.meta_rules = json.getString("meta_rules");
            this.meta_link = json.getString("meta_link");
            this.date_add = json.getString("date_add");
            this.date_valid = json.getString("date_valid");
            this.payment = json.getString("payment");
            this.currency = json.getString("currency");
            this.geo = json.getString("geo");
            this.limit_count = json.getString("limit_count");
            this.completed_count = json.getString("completed_count");
            this.active = json.getString("active");
            this.subtitle = json.getString("subtitle");
            // getInt accepts a JSON number or a numeric string; any other value throws and ends
            // parsing at this field.
            this.available = json.getInt("available");
            this.is_ads = json.getInt("is_ads");
            this.text_warning = json.getString("text_warning");
            this.button = json.getString("button");
            this.task_open = json.getInt("task_open");
            this.task_open_payment = json.getDouble("task_open_payment");
            this.task_open_btn = json.getString("task_open_btn");

        } catch (JSONException e) {

        }
    }
}
