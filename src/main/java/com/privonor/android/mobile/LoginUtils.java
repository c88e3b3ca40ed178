package com.privonor.android.mobile;

/**
 * Types of Privonor Login used by the authentication settings.
 */
public final class LoginUtils {
    private LoginUtils() {
    }

    /**
     * The social network whose access token signs the end-user in.
     */
    public enum SocialProvider {
        GOOGLE,
        FACEBOOK,
        APPLE,
        TWITTER,
    }
}
