package com.solreto.api;

import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.PrintAboSession;

import f.q.a_2;
import f.q.o;

public interface AuthApi {
    /**
     * Same path as createAuthToken below, but this call takes no request data.
     */
    @o("/api/v4/auth_tokens.json")
    f.b_2<AuthToken> fetchAuthToken();

    @o("/api/v4/auth_tokens.json")
    f.b_2<AuthToken> createAuthToken(@a_2 ApiWrapper data);

    @o("/api/v4/print_abo_sessions.json")
    f.b_2<PrintAboSession> createPrintAboSession(@a_2 ApiWrapper params);
}
