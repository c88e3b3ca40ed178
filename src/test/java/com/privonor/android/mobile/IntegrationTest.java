/*
 * Robolectric tests of how the library chooses and checks a billing integration: which integration
 * types IntegrationUtils reports as supported, how its installer and store queries read the
 * package manager, and which entry an Auto integration settles on. All tests share one Application
 * and its ShadowPackageManager. installStore and setInstallerPackageName change that state partway
 * through a test, so assertions before those calls see a device without the store and assertions
 * after them see it installed. build and authenticationResult turn the async create and token
 * callbacks into return values by waiting in TestSupport.await, which idles the main looper until
 * a reference is set.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The device's locale is de_DE, so Google Play answers the country code DE. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "de-rDE")
public class IntegrationTest {
    /**
     * Package name that the tests install and set as this app's installer; the assertions after
     * installStore show that IntegrationUtils treats it as the Google Play Store.
     */
    private static final String STORE = "com.android.vending";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same package manager that the library reads through the context, so packages
     * installed here are visible to IntegrationUtils.
     */
    private final ShadowPackageManager packageManager = shadowOf(context.getPackageManager());

    /**
     * Only registers the store package and leaves the app's installer unset, so a test can have
     * the store present without the app having been installed from it.
     */
    private void installStore() {
        final PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        packageManager.installPackage(store);
    }

    /**
     * A Privonor integration authenticated by the JWT of a fresh user, so no state is shared with
     * other tests' users.
     */
    private Config.Integration privonor() {
        return Config.Integration.forPrivonor(
                Config.Integration.Privonor.Authentication.forJWT(TestSupport.PROJECT, TestSupport.newUserJwt()));
    }

    /** Builds a client for the integration: the created client, or the failure. */
    private Pair<BillingClient, BillingResult> build(Config.Integration integration) {
        // Exactly one callback fills this: success gives (client, null) and failure gives (null,
        // result). The Pair is never null once set, which is what await waits for.
        final AtomicReference<Pair<BillingClient, BillingResult>> built = new AtomicReference<>();
        BillingClient.newBuilder(context).setListener((result, purchases) -> { })
                .setConfig(TestSupport.config(ConfigWithoutIntegration.Common.getDefault(), integration))
                .buildAsync(new IBillingClientCreateListener() {
                    @Override
                    public void onBillingClientCreated(BillingClient billingClient) {
                        built.set(Pair.create(billingClient, null));
                    }

                    @Override
                    public void onBillingClientCreateFailed(BillingResult billingResult) {
                        built.set(Pair.create(null, billingResult));
                    }
                });
        // Idles the main looper until one of the two callbacks has run, and fails after
        // TestSupport's 30 second deadline.
        return await(built);
    }

    /**
     * Only the response code is kept; the token passed to the callback is ignored.
     */
    private static BillingResult authenticationResult(BillingClient client) {
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        client.getAuthenticationToken((billingResult, token) -> result.set(billingResult));
        return await(result);
    }

    @Test
    public void onlyIntegrationType0IsSupported() {
        // Each callback stores the type and the flag joined by a space, for example "0 true", so a
        // single string assertion checks both the echoed type and the answer.
        final AtomicReference<String> type0 = new AtomicReference<>();
        final AtomicReference<String> type1 = new AtomicReference<>();
        IntegrationUtils.isSupportedAsync(context, 0, (type, supported) -> type0.set(type + " " + supported));
        IntegrationUtils.isSupportedAsync(context, 1, (type, supported) -> type1.set(type + " " + supported));
        assertEquals("0 true", await(type0));
        assertEquals("1 false", await(type1));
    }

    @Test
    public void installerQueriesAnswerFromThePackageManager() {
        assertEquals("", IntegrationUtils.getInstallerPackageName(context).getRight());
        assertFalse(IntegrationUtils.isGooglePlayStoreInstalled(context));
        assertFalse(IntegrationUtils.isInstalledFromGooglePlayStore(context));

        installStore();
        // Marks this app as installed by the store; the installer queries below read this value.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), STORE);
        assertEquals(STORE, IntegrationUtils.getInstallerPackageName(context).getRight());
        assertTrue(IntegrationUtils.isGooglePlayStoreInstalled(context));
        assertTrue(IntegrationUtils.isInstallerPackageName(context, STORE));
    }

    @Test
    public void countryCodeComesFromGooglePlayOnTheMainThread() {
        final AtomicReference<Either<Error, String>> withoutStore = new AtomicReference<>();
        // With the store not installed, the callback gets a Left whose message says so.
        IntegrationUtils.queryGooglePlayCountryCodeAsync(context, withoutStore::set);
        assertEquals("Google Play Store is not installed on the device", await(withoutStore).getLeft().message);

        installStore();
        final AtomicReference<Either<Error, String>> country = new AtomicReference<>();
        final AtomicReference<Looper> looper = new AtomicReference<>();
        // The callback records the looper it runs on, so the test can check that the answer is
        // delivered on the main thread.
        IntegrationUtils.queryGooglePlayCountryCodeAsync(context, result -> {
            looper.set(Looper.myLooper());
            country.set(result);
        });
        // "DE" follows from the de-rDE qualifier set on the class.
        assertEquals("DE", await(country).getRight());
        assertSame(Looper.getMainLooper(), looper.get());
    }

    @Test
    public void autoClientWithAPrivonorEntryConnectsAndAuthenticates() {
        // An Auto integration that allows a Privonor entry builds successfully; .first is the
        // created client.
        final BillingClient client = build(Config.Integration.forAuto().withAllowedIntegration(privonor())).first;
        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        client.startConnection(setup::set);
        assertEquals(BillingClient.BillingResponseCode.OK, await(setup).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.OK, authenticationResult(client).getResponseCode());
        client.endConnection();

        // Auto with no allowed integrations fails to build with DEVELOPER_ERROR, carried in
        // .second.
        final BillingResult empty = build(Config.Integration.forAuto()).second;
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, empty.getResponseCode());
    }

    @Test
    public void autoTakesGooglePlayOnlyForAnAppInstalledFromThePlayStore() {
        final Config.Integration.Auto auto = new Config.Integration.Auto(List.of(
                Config.Integration.forGooglePlayWithChoice(privonor()), privonor()));
        // Without the store the Privonor entry is taken (only it issues a token)
        final BillingClient privonorClient = build(auto).first;
        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        privonorClient.startConnection(setup::set);
        assertEquals(BillingClient.BillingResponseCode.OK, await(setup).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.OK, authenticationResult(privonorClient).getResponseCode());
        privonorClient.endConnection();

        // With the store installed and set as installer, the same Auto list picks its Google Play
        // entry, whose token request answers with the shared NOT_SUPPORTED instance.
        installStore();
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), STORE);
        final BillingClient googlePlayClient = build(auto).first;
        assertNotNull(googlePlayClient);
        assertSame(BillingResultHelper.NOT_SUPPORTED, authenticationResult(googlePlayClient));
    }
}
