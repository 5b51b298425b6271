package com.solreto.api;

import com.solreto.models.ApiWrapper;

import f.q.a_2;
import f.q.o;

public interface PasswordResetApi {
    /**
     * Unlike the other paths here, this one has no .json suffix.
     */
    @o("/api/v4/password_reset")
    f.b_2<Void> resetPassword(@a_2 ApiWrapper params);
}
