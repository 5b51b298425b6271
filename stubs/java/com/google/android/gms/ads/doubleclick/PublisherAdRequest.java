// Stand-in for Google Mobile Ads 19 PublisherAdRequest: an ad service that can't be had here.
package com.google.android.gms.ads.doubleclick;

/**
 * A request for an ad; the stand-in asks nothing.
 */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
