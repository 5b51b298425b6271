package com.solreto.api;

import com.solreto.models.ApiWrapper;
import com.solreto.models.User;

import f.q.a_2;
import f.q.f_2;
import f.q.n;

public interface UserApi {
    @f_2("/api/v4/user.json")
    f.b_2<User> getUser();

    /**
     * Same path as getUser, with a different annotation and a wrapped body.
     */
    @n("/api/v4/user.json")
    f.b_2<User> updateUser(@a_2 ApiWrapper data);
}
