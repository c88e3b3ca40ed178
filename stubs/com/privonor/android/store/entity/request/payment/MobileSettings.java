/*
 * Stand-in for the maker's store module: the mobile part of the payment page settings of a
 * create-order request. Unset values (null) leave the store's defaults in place.
 */
package com.privonor.android.store.entity.request.payment;

public final class MobileSettings {
    private final String mode;
    private final String footer;

    public MobileSettings() {
        this(null, null, null);
    }

    public MobileSettings(String mode, UiMobileProjectSettingHeader header, String footer) {
        this.mode = mode;
        this.footer = footer;
    }

    public String getMode() {
        return mode;
    }

    public String getFooter() {
        return footer;
    }
}
