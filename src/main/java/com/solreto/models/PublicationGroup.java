/*
 * Named group of publications with a display scale, plus Collection, the JSON wrapper whose data
 * array holds the groups and whose meta object holds an optional message with an optional action
 * link.
 */
package com.solreto.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PublicationGroup implements Identifiable, Serializable {
    private int id;
    private String name;
    private ArrayList<Publication> publications;
    private float scale = 1.0f;

    public static class Collection {
        @SerializedName("data")
        private ArrayList<PublicationGroup> groups;
        @SerializedName("meta")
        private Message message;

        public static class Message implements Serializable {
            private String label;
            private String text;
            private String url;

            public String getLabel() {
                return this.label;
            }

            public String getText() {
                return this.text;
            }

            public String getUrl() {
                return this.url;
            }

            /**
             * An action needs both a url and a label, each non-null and non-empty, so a set url
             * with an empty label gives false.
             */
            public boolean hasAction() {
                return this.url != null && this.label != null && !this.url.isEmpty() && !this.label.isEmpty();
            }
        }

        public Message getMessage() {
            // A message without text counts as none: a null message, null text and empty text all
            // give null, so a non-null result always has non-empty text.
            if (this.message == null || this.message.getText() == null || this.message.getText().isEmpty()) {
                return null;
            }
            return this.message;
        }

        public ArrayList<PublicationGroup> getPublicationGroups() {
            return this.groups;
        }
    }

    public PublicationGroup(int id, String name, ArrayList<Publication> publications) {
        this.id = id;
        this.name = name;
        this.publications = publications;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<Publication> getPublications() {
        return this.publications;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
