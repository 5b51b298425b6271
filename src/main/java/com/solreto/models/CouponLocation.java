package com.solreto.models;

public class CouponLocation {
    private int id;
    private double latitude;
    private double longitude;
    /**
     * Set by the app ("couponId/locationId"), never read from or written to JSON.
     */
    private transient String referenceId;

    public int getId() {
        return this.id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getReferenceId() {
        return this.referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }
}
