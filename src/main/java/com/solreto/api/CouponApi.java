package com.solreto.api;

import com.solreto.models.Coupon;

import f.q.f_2;
import f.q.s;

import java.util.List;

/**
 * Coupons are listed all at once or fetched one by one by numeric id.
 */
public interface CouponApi {
    @f_2("/api/v4/coupons.json")
    f.b_2<List<Coupon>> getCoupons();

    @f_2("/api/v4/coupons/{id}.json")
    f.b_2<Coupon> getCoupon(@s("id") int id);
}
