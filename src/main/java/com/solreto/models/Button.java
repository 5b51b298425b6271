/*
 * Describes an interactive button placed on a magazine page, read from JSON through the Gson names
 * on its fields and enum constants, and drawn by the PDF reader as a PageItem. The type field
 * selects what the button does and imageType selects its icon, and getImageType and
 * getAnalyticsType combine the two. The bitmap is set later through setImage and is transient, so
 * it is not kept when the object is serialized.
 */
package com.solreto.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.solreto.pdfreader.PageItem;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Button implements Serializable, PageItem {
    private boolean authRequired;
    private int color;
    private int id;
    private transient Bitmap imageBitmap;
    @SerializedName("image")
    private Type imageType;
    private ArrayList<Item> items;
    private int linkedMagazineId;
    private int pageNumber;
    private String previewText;
    private Type type;
    private String url;
    private float x;
    private float y;

    /**
     * One entry of a gallery button, with its own id, url and description.
     */
    public static class Item implements Serializable, Identifiable, Gallery {
        String description;
        int id;
        String url;

        @Override
        public String getDescription() {
            return this.description;
        }

        @Override
        public int getId() {
            return this.id;
        }

        @Override
        public String getUrl() {
            return this.url;
        }
    }

    public enum Type {
        
        @SerializedName("link") LINK,
        
        @SerializedName("gallery") GALLERY,
        
        @SerializedName("audio") AUDIO,
        
        @SerializedName("discussion") DISCUSSION,
        
        @SerializedName("document") DOCUMENT,
        
        @SerializedName("magazine") MAGAZINE,
        
        @SerializedName("mail") MAIL,
        
        @SerializedName("video") VIDEO,
        
        @SerializedName("youtube") YOUTUBE,
        
        @SerializedName("vimeo") VIMEO,
        
        @SerializedName("wikipedia") WIKIPEDIA,
        
        @SerializedName("game_letter_hunt") GAME_LETTER_HUNT,
        
        @SerializedName("game_choice") GAME_CHOICE,
        
        @SerializedName("game_lucky_call") GAME_LUCKY_CALL,
        
        @SerializedName("game_mushroom_hunt") GAME_MUSHROOM_HUNT,
        /**
         * UNKNOWN has no JSON name; getType and getAnalyticsType return it in place of a null
         * type.
         */
        UNKNOWN
    }

    public Type getAnalyticsType() {
        if (this.type == null) {
            return Type.UNKNOWN;
        }
        // A link whose image is VIDEO, YOUTUBE or VIMEO counts as VIDEO, so type LINK with image
        // youtube gives VIDEO, while type LINK with image mail stays LINK.
        if (this.type == Type.LINK) {
            if (Arrays.asList(Type.VIDEO, Type.YOUTUBE, Type.VIMEO).contains(this.imageType)) {
                return Type.VIDEO;
            }
        }
        return this.type;
    }

    @Override
    public int getColor() {
        // A colour of 0 is treated as unset and replaced by opaque red, ARGB (255, 255, 0, 0).
        return this.color != 0 ? this.color : Color.argb(255, 255, 0, 0);
    }

    public int getId() {
        return this.id;
    }

    @Override
    public Bitmap getImage() {
        return this.imageBitmap;
    }

    public Type getImageType() {
        // An image of UNKNOWN falls back to the button type; any other value, null included, is
        // returned as it is.
        return this.imageType == Type.UNKNOWN ? this.type : this.imageType;
    }

    public ArrayList<Item> getItems() {
        return this.items;
    }

    public int getMagazineId() {
        return this.linkedMagazineId;
    }

    @Override
    public int getPageNumber() {
        return this.pageNumber;
    }

    @Override
    public String getPreviewText() {
        return this.previewText;
    }

    @Override
    public RectF getRect() {
        return null;
    }

    public Type getType() {
        return this.type == null ? Type.UNKNOWN : this.type;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public float getX() {
        return this.x;
    }

    @Override
    public float getY() {
        return this.y;
    }

    public boolean isAuthRequired() {
        return this.authRequired;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setImage(Bitmap bitmap) {
        this.imageBitmap = bitmap;
    }
}
