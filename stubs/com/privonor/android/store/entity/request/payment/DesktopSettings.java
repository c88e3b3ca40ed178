/*
 * Stand-in for the maker's store module: the desktop part of the payment page settings of a
 * create-order request.
 */
package com.privonor.android.store.entity.request.payment;

public final class DesktopSettings {
    private final UiDesktopProjectSettingHeader header;

    public DesktopSettings(UiDesktopProjectSettingHeader header) {
        this.header = header;
    }
}
