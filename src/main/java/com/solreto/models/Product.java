/*
 * Purchasable product for a magazine, with a price, a store id and a list of actions;
 * getFreeReadAction picks out the action whose type is free_read.
 */
package com.solreto.models;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {
    private List<Action> actions;
    private String googlePlayId;
    private String imageUrl;
    private int magazineId;
    private float price;
    private String reason;
    private String title;

    public static class Action implements Serializable {
        private String label;
        private String link;
        private String text;
        private String title;
        private String type;

        public String getLabel() {
            return this.label;
        }

        public String getLink() {
            return this.link;
        }

        public String getText() {
            return this.text;
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }
    }

    public List<Action> getActions() {
        return this.actions;
    }

    public Action getFreeReadAction() {
        // A missing action list gives null, the same as a list without a match.
        if (this.actions == null) {
            return null;
        }
        // Returns the first action whose type is exactly free_read, so a later duplicate is never
        // reached. Each action checked must have a non-null type, because equals is called on it.
        for (Action next : this.actions) {
            if (next.getType().equals("free_read")) {
                return next;
            }
        }
        return null;
    }

    public String getGooglePlayId() {
        return this.googlePlayId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public int getMagazineId() {
        return this.magazineId;
    }

    public float getPrice() {
        return this.price;
    }

    public String getReason() {
        return this.reason;
    }

    public String getTitle() {
        return this.title;
    }
}
