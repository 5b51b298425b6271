package com.solreto.api;

import com.solreto.models.News;

import f.q.f_2;
import f.q.s;
import f.q.t;

import java.util.ArrayList;

public interface NewsApi {
    /**
     * Paged list of posts. getNews fetches a single post by id.
     */
    @f_2("/api/v4/posts.json")
    f.b_2<ArrayList<News>> getNewsPage(@t("page") int page, @t("per_page") int perPage);

    @f_2("/api/v4/posts/{id}.json")
    f.b_2<News> getNews(@s("id") int id);

    @f_2("/api/v4/posts/{id}.json")
    f.b_2<Void> deletePost(@s("id") int id);
}
