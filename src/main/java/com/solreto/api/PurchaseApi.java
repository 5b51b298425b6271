package com.solreto.api;

import com.solreto.models.Subscription;

import f.q.c_2;
import f.q.e_2;
import f.q.f_2;
import f.q.o;

import java.util.ArrayList;

public interface PurchaseApi {
    @f_2("/api/v4/in_app_subscriptions.json")
    f.b_2<ArrayList<Subscription>> getInAppSubscriptions();

    /**
     * All fields use the data[...] naming. The magazine id is a String here but a nullable Integer
     * in createInAppPurchase.
     */
    @o("/api/v4/google_purchases.json")
    @e_2
    f.b_2<Void> createGooglePurchase(@c_2("data[magazine_id]") String magazineId, @c_2("data[purchase]") String purchase, @c_2("data[signature]") String signature);

    @o("/api/v4/in_app_purchases.json")
    @e_2
    f.b_2<Void> createInAppPurchase(@c_2("data[sku]") String sku, @c_2("data[purchase_token]") String purchaseToken, @c_2("data[package_name]") String packageName, @c_2("data[magazine_id]") Integer magazineId);
}
