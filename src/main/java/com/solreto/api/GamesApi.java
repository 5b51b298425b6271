package com.solreto.api;

import com.solreto.models.Games;

import f.q.f_2;

public interface GamesApi {
    /**
     * Returns one Games object rather than a list.
     */
    @f_2("/api/v4/games.json")
    f.b_2<Games> getGames();
}
