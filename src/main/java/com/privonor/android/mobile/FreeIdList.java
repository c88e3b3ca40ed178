package com.privonor.android.mobile;

/**
 * Hands out the ids 1..capacity, each to one holder at a time. Used from the main thread only.
 */
final class FreeIdList {
    private final boolean[] used;

    FreeIdList(int capacity) {
        this.used = new boolean[capacity];
    }

    /**
     * @return the lowest free id (above 0), or 0 when all are taken
     */
    int alloc() {
        for (int i = 0; i < used.length; ++i) {
            if (!used[i]) {
                used[i] = true;
                return i + 1;
            }
        }
        return 0;
    }

    void free(int id) {
        used[id - 1] = false;
    }
}
