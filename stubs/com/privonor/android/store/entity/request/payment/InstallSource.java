/*
 * Stand-in for the maker's store module: the store that installed the app, sent with a
 * create-order request. Detected from the package manager's installer record.
 */
package com.privonor.android.store.entity.request.payment;

import android.content.Context;

public final class InstallSource {
    private final String installerPackageName;

    private InstallSource(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    /** The installer of the app, or null when none is recorded or it cannot be read. */
    public static InstallSource detect(Context context) {
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null && !installer.isEmpty() ? new InstallSource(installer) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return installerPackageName;
    }
}
