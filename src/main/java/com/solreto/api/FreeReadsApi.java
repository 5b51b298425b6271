package com.solreto.api;

import com.solreto.models.ApiWrapper;

import f.q.a_2;
import f.q.o;

public interface FreeReadsApi {
    /**
     * The response is typed Void, so callers see only success or failure.
     */
    @o("/api/v4/free_reads.json")
    f.b_2<Void> createFreeRead(@a_2 ApiWrapper data);
}
