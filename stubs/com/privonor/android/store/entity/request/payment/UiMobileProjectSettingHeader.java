/*
 * Stand-in for the maker's store module: the header of the mobile payment page, sent with a
 * create-order request.
 */
package com.privonor.android.store.entity.request.payment;

public final class UiMobileProjectSettingHeader {
    private final String closeButtonIcon;

    public UiMobileProjectSettingHeader(boolean closeButton, String closeButtonIcon) {
        this.closeButtonIcon = closeButtonIcon;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
