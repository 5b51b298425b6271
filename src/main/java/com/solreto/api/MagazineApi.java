package com.solreto.api;

import com.solreto.models.Magazine;

import f.q.f_2;
import f.q.s;
import f.q.t;

import java.util.ArrayList;

public interface MagazineApi {
    @f_2("/api/v4/magazines/{id}.json")
    f.b_2<Magazine> getMagazine(@s("id") int id);

    /**
     * Paged listing for one publication. page, per_page and padding are all sent as query values.
     */
    @f_2("/api/v4/publications/{id}/magazines.json")
    f.b_2<ArrayList<Magazine>> getPublicationMagazines(@s("id") int id, @t("page") int page, @t("per_page") int perPage, @t("padding") int padding);

    /**
     * Archive lookup by publication, year and month, plus a free-text query.
     */
    @f_2("/api/v4/archive.json")
    f.b_2<ArrayList<Magazine>> searchArchive(@t("publication_id") int id, @t("year") int year, @t("month") int month, @t("q") String query);
}
