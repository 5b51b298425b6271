package com.solreto.api;

import com.solreto.models.ApiWrapper;

import f.q.a_2;
import f.q.o;

public interface VoucherApi {
    /**
     * Void response: callers learn only whether the voucher request succeeded.
     */
    @o("/api/v4/vouchers.json")
    f.b_2<Void> createVoucher(@a_2 ApiWrapper data);
}
