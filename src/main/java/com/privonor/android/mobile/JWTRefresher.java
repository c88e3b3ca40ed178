/*
 * Passes each JWT given to update into a cached sink that package code reads through getSink.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

public final class JWTRefresher {
    private final CachedSinkWithPayload<JWT> sink = new CachedSinkWithPayload<>();

    @NonNull
    CachedSinkWithPayload<JWT> getSink() {
        return sink;
    }

    public void update(@NonNull final JWT jwt) {
        sink.submit(jwt);
    }
}
