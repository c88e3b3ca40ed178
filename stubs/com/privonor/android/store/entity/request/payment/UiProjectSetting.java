/*
 * Stand-in for the maker's store module: the look of the payment page, sent with a create-order
 * request. Unset values (null) leave the store's defaults in place.
 */
package com.privonor.android.store.entity.request.payment;

public final class UiProjectSetting {
    private final String size;
    private final String theme;
    private final String version;
    private final DesktopSettings desktop;
    private final String licenseUrl;
    private final String mode;
    private final String userAccount;
    private final Boolean gpQuickPaymentButton;

    public UiProjectSetting() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * This stub drops the mobile argument and offers no getter for it, unlike the store module's
     * class, which keeps it as a property.
     */
    public UiProjectSetting(String size, String theme, String version, DesktopSettings desktop,
                            MobileSettings mobile, String licenseUrl, String mode, String userAccount,
                            Boolean gpQuickPaymentButton) {
        this.size = size;
        this.theme = theme;
        this.version = version;
        this.desktop = desktop;
        this.licenseUrl = licenseUrl;
        this.mode = mode;
        this.userAccount = userAccount;
        this.gpQuickPaymentButton = gpQuickPaymentButton;
    }

    public String getSize() {
        return size;
    }

    public String getTheme() {
        return theme;
    }

    public String getVersion() {
        return version;
    }

    public DesktopSettings getDesktop() {
        return desktop;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getMode() {
        return mode;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public Boolean getGpQuickPaymentButton() {
        return gpQuickPaymentButton;
    }
}
