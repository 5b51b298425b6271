package com.solreto.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class News implements Identifiable, Serializable {
    private String adId;
    private int id;
    private String imageDescription;
    private String imageUrl;
    private String link;
    private String shortText;
    private String text;
    private String title;
    private Type type;

    public enum Type {
        
        @SerializedName("default") DEFAULT,
        
        @SerializedName("link") LINK,
        
        @SerializedName("ad") AD,
        
        @SerializedName("preview") PREVIEW,
        
        @SerializedName("joke") JOKE
    }

    public String getAdId() {
        return this.adId;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public String getImageDescription() {
        return this.imageDescription;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLink() {
        return this.link;
    }

    public String getShortText() {
        return this.shortText;
    }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    public Type getType() {
        return this.type;
    }
}
