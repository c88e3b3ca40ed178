/*
 * Stand-in for the maker's store module: the header of the desktop payment page, sent with a
 * create-order request.
 */
package com.privonor.android.store.entity.request.payment;

public final class UiDesktopProjectSettingHeader {
    private final boolean isVisible;
    private final boolean visibleName;
    private final boolean visiblePurchase;
    private final String type;
    private final boolean closeButton;
    private final String closeButtonIcon;

    /**
     * This stub drops visibleLogo and offers no getter for it, unlike the store module's class,
     * which keeps it.
     */
    public UiDesktopProjectSettingHeader(boolean isVisible, boolean visibleLogo, boolean visibleName,
                                         boolean visiblePurchase, String type, boolean closeButton,
                                         String closeButtonIcon) {
        this.isVisible = isVisible;
        this.visibleName = visibleName;
        this.visiblePurchase = visiblePurchase;
        this.type = type;
        this.closeButton = closeButton;
        this.closeButtonIcon = closeButtonIcon;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean getVisibleName() {
        return visibleName;
    }

    public boolean getVisiblePurchase() {
        return visiblePurchase;
    }

    public String getType() {
        return type;
    }

    public boolean getCloseButton() {
        return closeButton;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }
}
