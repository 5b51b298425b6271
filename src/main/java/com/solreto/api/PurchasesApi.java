package com.solreto.api;

import com.solreto.models.Magazine;

import f.q.f_2;
import f.q.t;

import java.util.ArrayList;

public interface PurchasesApi {
    /**
     * No leading slash on this path. Each call returns one page of purchased magazines.
     */
    @f_2("api/v4/purchases.json")
    f.b_2<ArrayList<Magazine>> getPurchases(@t("page") int page);
}
