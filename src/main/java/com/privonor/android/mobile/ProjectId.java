/*
 * Wraps a project's identifier string in a type of its own; instances are made only through of, as
 * the constructor is private.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The identifier of a Privonor project.
 */
public final class ProjectId {
    @NonNull
    public final String value;

    private ProjectId(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public static ProjectId of(@NonNull String value) {
        return new ProjectId(value);
    }
}
