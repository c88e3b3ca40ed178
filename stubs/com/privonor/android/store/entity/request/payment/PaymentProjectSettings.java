/*
 * Stand-in for the maker's store module: the payment page settings of a create-order request.
 */
package com.privonor.android.store.entity.request.payment;

public final class PaymentProjectSettings {
    private final UiProjectSetting ui;
    private final Integer paymentMethodId;
    private final String returnUrl;
    private final SettingsRedirectPolicy redirectPolicy;
    private final String externalTransactionId;
    private final Solution solution;
    private final SDKTokenSettings sdkTokenSettings;
    private final boolean emailCollectionConsentOptIn;

    public PaymentProjectSettings(UiProjectSetting ui, Integer paymentMethodId, String returnUrl,
                                  SettingsRedirectPolicy redirectPolicy, String externalTransactionId,
                                  Solution solution, SDKTokenSettings sdkTokenSettings,
                                  boolean emailCollectionConsentOptIn) {
        this.ui = ui;
        this.paymentMethodId = paymentMethodId;
        this.returnUrl = returnUrl;
        this.redirectPolicy = redirectPolicy;
        this.externalTransactionId = externalTransactionId;
        this.solution = solution;
        this.sdkTokenSettings = sdkTokenSettings;
        this.emailCollectionConsentOptIn = emailCollectionConsentOptIn;
    }
}
