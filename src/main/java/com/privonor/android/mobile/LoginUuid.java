package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The unique identifier of a Privonor Login project.
 */
public final class LoginUuid {
    final String value;

    private LoginUuid(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public static LoginUuid of(@NonNull String value) {
        return new LoginUuid(value);
    }
}
