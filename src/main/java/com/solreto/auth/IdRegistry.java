/*
 * Records integer ids in a process-wide, in-memory list and tests membership; nothing survives the
 * process.
 */
package com.solreto.auth;

import java.util.ArrayList;

public class IdRegistry {
    private static final IdRegistry instance = new IdRegistry();
    private ArrayList<Integer> ids = new ArrayList<>();

    private IdRegistry() {}

    public static IdRegistry getInstance() {
        return instance;
    }

    public boolean contains(int id) {
        return ids.contains(id);
    }

    public void addId(int id) {
        // Appends even when the id is present, so duplicates accumulate.
        ids.add(id);
    }
}
