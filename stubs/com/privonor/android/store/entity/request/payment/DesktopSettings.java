/*
 * Stand-in for the maker's store module: the desktop part of the payment page settings of a
 * create-order request. The stand-in store reads none of it, so nothing is kept.
 */
package com.privonor.android.store.entity.request.payment;

public final class DesktopSettings {

    public DesktopSettings(UiDesktopProjectSettingHeader header) {
    }
}
