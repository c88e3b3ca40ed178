/*
 * Stand-in for the maker's store module: the payment page settings of a create-order request. The
 * stand-in store reads none of them, so nothing is kept.
 */
package com.privonor.android.store.entity.request.payment;

public final class PaymentProjectSettings {

    public PaymentProjectSettings(UiProjectSetting ui, Integer paymentMethodId, String returnUrl,
                                  SettingsRedirectPolicy redirectPolicy, String externalTransactionId,
                                  Solution solution, SDKTokenSettings sdkTokenSettings,
                                  boolean emailCollectionConsentOptIn) {
    }
}
