package com.privonor.android.mobile;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device a JWT is requested for (see {@link Server#requestJWTAsync}).
 */
final class RequestJWTIdentity {
    final String deviceId;

    private RequestJWTIdentity(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * A new random UUID stands for the device.
     */
    static Either<Error, RequestJWTIdentity> withUuid() {
        return Either.right(new RequestJWTIdentity(UUID.randomUUID().toString()));
    }

    /**
     * The device's own ID (Settings.Secure.ANDROID_ID). Left when the device gives none.
     */
    static Either<Error, RequestJWTIdentity> withDeviceId(Context context) {
        return Either.<Error, String>ofNullable(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                () -> Error.forMessage("The device ID is not available"))
                .mapRight(RequestJWTIdentity::new);
    }
}
