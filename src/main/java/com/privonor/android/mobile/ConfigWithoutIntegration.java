/*
 * Holds an immutable configuration in three sections, Common, Payments and Analytics, each
 * starting from a shared default instance and changed through with-methods that return new
 * objects. Most with-methods go through a private copyWith, which copies every field into a
 * mutable ProxyState, lets a lambda overwrite one field, and builds a fresh instance from that
 * state, so the receiver keeps its values. Payments nests further value types built the same way
 * (Theme, Activity, CloseButton, EventListeners, DomainOverrideConfig), and Activity and Image
 * offer fold methods that dispatch on the concrete subclass. The toString methods pass labelled
 * entries and a separator to ListUtils.reduceToString, and the outer toString passes deeper
 * separators so nested sections print indented under their headings.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Groups the three sections into one value; the constructor is package-private, so outside code
 * reads a configuration through the getters but cannot build one directly.
 */
public class ConfigWithoutIntegration {
    /**
     * The section fields are final and protected, so subclasses and same-package code read them
     * directly, and the references cannot be replaced after construction.
     */
    protected final Common common;
    protected final Payments payments;
    protected final Analytics analytics;

    /**
     * Stores the three references exactly as given, with no null check or default substitution; a
     * null section surfaces later, when a getter returns it or toString reaches it.
     */
    ConfigWithoutIntegration(Common common, Payments payments, Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    public Common getCommon() {
        return common;
    }

    public Payments getPayments() {
        return payments;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    @Override
    public String toString() {
        // Payments must be non-null here because its two-argument toString is called on it
        // directly, while Common and Analytics are joined by string concatenation, which prints
        // "null" for a null reference. The separator "\n  -> " with indent "  " makes the payment
        // entries line up under the "Payments:" heading, and the nested theme entries get a deeper
        // prefix.
        return "Common:\n"
                + "  -> " + common + "\n"
                + "Payments:\n"
                + "  -> " + payments.toString("\n  -> ", "  ") + "\n"
                + "Analytics:\n"
                + "  -> " + analytics;
    }

    /**
     * General library switches held as immutable fields; instances come from getDefault, the
     * public constructor or the with-methods, and every with-method returns a new Common.
     */
    public static final class Common {
        private final boolean sandboxEnabled;
        private final LogLevel logLevel;
        private final boolean skipNonExistentProductsOnQuery;
        private final boolean fetchPersonalizedProductsOnly;
        private final boolean deferredAuthenticationEnabled;
        private final boolean debugEnabled;
        private final LocaleInfo localeOverride;
        private final boolean fallbackToDeviceLocale;
        private final boolean useGeoLocaleOnProductQuery;
        private final RetryPolicies retryPolicies;

        /**
         * Default values: sandbox off, log level ERROR, skipping non-existent products,
         * personalized-only fetching and deferred authentication on, debug off, no locale
         * override, no device-locale fallback, no geo locale, and no retry policies (null). Only
         * the default holder calls this constructor.
         */
        Common() {
            this(
                    false,
                    LogLevel.ERROR,
                    true,
                    true,
                    true,
                    false,
                    null,
                    false,
                    false,
                    null
            );
        }

        /**
         * Takes all ten fields in a fixed positional order that ProxyState.toCommon relies on;
         * adding a field means changing this signature, the no-argument constructor, the
         * ProxyState constructor and toCommon together, or copyWith silently drops the new field.
         */
        public Common(
                boolean sandboxEnabled,
                LogLevel logLevel,
                boolean skipNonExistentProductsOnQuery,
                boolean fetchPersonalizedProductsOnly,
                boolean deferredAuthenticationEnabled,
                boolean debugEnabled,
                LocaleInfo localeOverride,
                boolean fallbackToDeviceLocale,
                boolean useGeoLocaleOnProductQuery,
                RetryPolicies retryPolicies
        ) {
            this.sandboxEnabled = sandboxEnabled;
            this.logLevel = logLevel;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.fetchPersonalizedProductsOnly = fetchPersonalizedProductsOnly;
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            this.debugEnabled = debugEnabled;
            this.localeOverride = localeOverride;
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
            this.useGeoLocaleOnProductQuery = useGeoLocaleOnProductQuery;
            this.retryPolicies = retryPolicies;
        }

        /**
         * Implements every with-method: the lambda mutates a throwaway ProxyState, never this
         * instance, so a Common already handed out keeps its values. Example:
         * getDefault().withDebugEnabled(true) returns a new Common with debug true, while
         * getDefault().isDebugEnabled() stays false.
         */
        private Common copyWith(Consumer<ProxyState> body) {
            // Snapshot all current fields first so fields the lambda does not touch carry over
            // unchanged.
            final ProxyState state = new ProxyState(this);
            body.accept(state);
            // The edited state is turned back into a new Common through the public constructor, so
            // the result always has all ten fields set.
            return state.toCommon();
        }

        /**
         * Returns instance with all of its fields set to presets default values.
         *
         * @return an instance with all of its fields set to their corresponding default values
         */
        public static Common getDefault() {
            // The holder class is initialized by the JVM only on first access, so one shared
            // default Common is created lazily and reused by each caller.
            return DefaultInstanceHolder.INSTANCE;
        }

        /**
         * The override is stored as a nullable field; this wraps it so callers get an empty
         * Optional when no override was set, including after withLocaleOverride(null).
         */
        public Optional<LocaleInfo> getLocaleOverride() {
            return Optional.ofNullable(this.localeOverride);
        }

        /**
         * @return library's logging level
         */
        public LogLevel getLogLevel() {
            return this.logLevel;
        }

        /**
         * @return library's retry policies
         */
        public RetryPolicies getRetryPolicies() {
            // Can return null, which is the default value; toString prints such a null as
            // "<default>".
            return this.retryPolicies;
        }

        /**
         * @return state of sandbox environment
         */
        public boolean isSandboxEnabled() {
            return this.sandboxEnabled;
        }

        public boolean isSkipNonExistentProductsOnQuery() {
            return this.skipNonExistentProductsOnQuery;
        }

        public boolean isFetchPersonalizedProductsOnly() {
            return this.fetchPersonalizedProductsOnly;
        }

        public boolean isDeferredAuthenticationEnabled() {
            return this.deferredAuthenticationEnabled;
        }

        public boolean isDebugEnabled() {
            return this.debugEnabled;
        }

        public boolean isFallbackToDeviceLocale() {
            return this.fallbackToDeviceLocale;
        }

        public boolean isUseGeoLocaleOnProductQuery() {
            return this.useGeoLocaleOnProductQuery;
        }

        @Override
        public String toString() {
            // Default rendering puts each entry after a newline and arrow, which is also what the
            // outer configuration toString relies on when it concatenates this object.
            return toString("\n  -> ");
        }

        public String toString(String separator) {
            return ListUtils.reduceToString(
                    List.of(
                        "Sandbox: " + this.sandboxEnabled,
                        "LogLevel: " + this.logLevel,
                        "SkipNonExistentProductsOnQuery: " + this.skipNonExistentProductsOnQuery,
                        "FetchPersonalizedProductsOnly:" + this.fetchPersonalizedProductsOnly,
                        "DeferredAuthentication: " + this.deferredAuthenticationEnabled,
                        "Debug: " + this.debugEnabled,
                        "LocaleOverride: " + Optional.ofNullable(this.localeOverride)
                                .map(LocaleInfo::toString)
                                .orElse("<none>"),
                        "FallbackToDeviceLocale: " + this.fallbackToDeviceLocale,
                        "UseGeoLocaleOnProductQuery: " + this.useGeoLocaleOnProductQuery,
                        "RetryPolicies: " + (this.retryPolicies != null ? this.retryPolicies : "<default>")
                    ),
                    separator
            );
        }

        /**
         * Sets the current debug state of library.
         *
         * @param enabled state of debug
         * @return new instance of this class with updated options.
         */
        public Common withDebugEnabled(boolean enabled) {
            // Like each with-method below, assigns one field of the copied state inside the
            // lambda; the lambda's parameter is the copy, so this Common is left unchanged.
            return this.copyWith(state -> state.debugEnabled = enabled);
        }

        /**
         * Sets the current deferredAuthentication state of the library.
         *
         * @param enabled state of deferredAuthentication
         * @return new instance of this class with updated options.
         */
        public Common withDeferredAuthenticationEnabled(boolean enabled) {
            return this.copyWith(state -> state.deferredAuthenticationEnabled = enabled);
        }

        /**
         * Sets a rule for handling device's default locale.
         *
         * @param enabled whether to fallback to device's locale if locale override isn't set explicitly
         * @return new instance of this class with updated options
         * @see #withLocaleOverride(LocaleInfo)
         */
        public Common withFallbackToDeviceLocale(boolean enabled) {
            return this.copyWith(state -> state.fallbackToDeviceLocale = enabled);
        }

        /**
         * Sets a rule for fetching personalized products.
         *
         * @param enabled state of fetchPersonalizedProductsOnly.
         * A value of <code>true</code> means that only
         * personalized for the user products will be fetched from the API;
         * a value of <code>false</code> means that all products will be fetched from the API
         * @return new instance of this class with updated options
         */
        public Common withFetchPersonalizedProductsOnly(boolean enabled) {
            return this.copyWith(state -> state.fetchPersonalizedProductsOnly = enabled);
        }

        /**
         * Sets the locale override.
         *
         * @param localeOverride the locale override or <code>null</code>
         * @return new instance of this class with updated options
         */
        public Common withLocaleOverride(LocaleInfo localeOverride) {
            // Null is accepted and stored, which clears any previous override; getLocaleOverride
            // then reports an empty Optional.
            return this.copyWith(state -> state.localeOverride = localeOverride);
        }

        /**
         * Sets a logging level of library.
         *
         * @param logLevel log level
         * @return new instance of this class with updated options.
         * @see LogLevel
         */
        public Common withLogLevel(LogLevel logLevel) {
            // The given level is stored without a null check, so withLogLevel(null) yields a
            // Common whose getLogLevel returns null.
            return this.copyWith(state -> state.logLevel = logLevel);
        }

        /**
         * Sets retry policies for network requests.
         *
         * @param retryPolicies instance of {@link RetryPolicies}.
         * If <code>null</code> the default instance is set.
         * @return new instance of this class with updated options.
         */
        public Common withRetryPolicies(RetryPolicies retryPolicies) {
            // Stores the argument as given, null included; a null field is what toString labels
            // "<default>".
            return this.copyWith(state -> state.retryPolicies = retryPolicies);
        }

        /**
         * Sets the usage of sandbox environment.
         *
         * @param enabled state of sandbox
         * @return new instance of this class with updated options
         */
        public Common withSandboxEnabled(boolean enabled) {
            return this.copyWith(state -> state.sandboxEnabled = enabled);
        }

        /**
         * @param enabled state of  skipNonExistentProductsOnQuery.
         * A value of <code>true</code> means that non-existent products
         * will be skipped on query.
         * @return new instance of this class with updated options.
         */
        public Common withSkipNonExistentProductsOnQuery(boolean enabled) {
            return this.copyWith(state -> state.skipNonExistentProductsOnQuery = enabled);
        }

        /**
         * Sets a rule for fetching geo-localized products.
         *
         * @param enabled whether returned products are geo-localized instead of using the locale override
         * @return new instance of this class with updated options
         */
        public Common withUseGeoLocaleOnProductQuery(boolean enabled) {
            return this.copyWith(state -> state.useGeoLocaleOnProductQuery = enabled);
        }

        /**
         * Mutable mirror of every Common field, used only inside copyWith so that a single field
         * can be changed before a new immutable Common is built.
         */
        private static final class ProxyState {
            public boolean sandboxEnabled;
            public LogLevel logLevel;
            public boolean skipNonExistentProductsOnQuery;
            public boolean fetchPersonalizedProductsOnly;
            public boolean deferredAuthenticationEnabled;
            public boolean debugEnabled;
            public LocaleInfo localeOverride;
            public boolean fallbackToDeviceLocale;
            public boolean useGeoLocaleOnProductQuery;
            public RetryPolicies retryPolicies;

            /**
             * Copies all ten fields from the source; any field missing here would come out of
             * toCommon with its Java default instead of the source value.
             */
            public ProxyState(Common common) {
                this.sandboxEnabled = common.sandboxEnabled;
                this.logLevel = common.logLevel;
                this.skipNonExistentProductsOnQuery = common.skipNonExistentProductsOnQuery;
                this.fetchPersonalizedProductsOnly = common.fetchPersonalizedProductsOnly;
                this.deferredAuthenticationEnabled = common.deferredAuthenticationEnabled;
                this.debugEnabled = common.debugEnabled;
                this.localeOverride = common.localeOverride;
                this.fallbackToDeviceLocale = common.fallbackToDeviceLocale;
                this.useGeoLocaleOnProductQuery = common.useGeoLocaleOnProductQuery;
                this.retryPolicies = common.retryPolicies;
            }

            /**
             * Passes the fields in the exact positional order of the public Common constructor;
             * swapping two booleans here would still compile but would mix up their settings.
             */
            public Common toCommon() {
                return new Common(
                        this.sandboxEnabled,
                        this.logLevel,
                        this.skipNonExistentProductsOnQuery,
                        this.fetchPersonalizedProductsOnly,
                        this.deferredAuthenticationEnabled,
                        this.debugEnabled,
                        this.localeOverride,
                        this.fallbackToDeviceLocale,
                        this.useGeoLocaleOnProductQuery,
                        this.retryPolicies
                );
            }
        }

        /**
         * Lazy holder for the default Common, created by the no-argument constructor the first
         * time getDefault runs.
         */
        private static final class DefaultInstanceHolder {
            public static final Common INSTANCE = new Common();
        }
    }

    /**
     * Analytics fields are two nullable strings; with-methods build new instances directly because
     * there are only two fields.
     */
    public static final class Analytics {
        private final String gameEngine;
        private final String gameEngineVersion;

        /**
         * Package-private, so outside code gets instances only through getDefault and the
         * with-methods.
         */
        Analytics(String gameEngine, String gameEngineVersion) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        /**
         * Returns default values of {@link Analytics} fields.
         *
         * @return instance with all of its fields set as <code>null</code>
         */
        public static Analytics getDefault() {
            // Returns the shared instance with both fields null, created on first use by the
            // holder class.
            return DefaultHolder.INSTANCE;
        }

        public String getGameEngine() {
            return this.gameEngine;
        }

        public String getGameEngineVersion() {
            return this.gameEngineVersion;
        }

        @Override
        public String toString() {
            return toString("\n  -> ");
        }

        /**
         * Null fields are concatenated as the text "null", so the default instance prints
         * "GameEngine: null" and "GameEngineVersion: null".
         */
        public String toString(String separator) {
            return ListUtils.reduceToString(
                    List.of(
                        "GameEngine: " + this.gameEngine,
                        "GameEngineVersion: " + this.gameEngineVersion
                    ),
                    separator
            );
        }

        /**
         * Replaces only the engine and carries the current version over, so chained calls such as
         * withGameEngine(a).withGameEngineVersion(b) keep both values.
         */
        public Analytics withGameEngine(String engine) {
            return new Analytics(engine, this.gameEngineVersion);
        }

        public Analytics withGameEngineVersion(String version) {
            return new Analytics(this.gameEngine, version);
        }

        /**
         * Lazy holder for the all-null default Analytics.
         */
        private static final class DefaultHolder {
            public static final Analytics INSTANCE = new Analytics(null, null);
        }
    }

    public static final class Payments {
        /**
         * Redirect condition codes 0 to 3, translated to text by redirectConditionToString; any
         * other integer translates to an empty string.
         */
        public static final int REDIRECT_CONDITION_DISABLED = 0;
        public static final int REDIRECT_CONDITION_SUCCESS = 1;
        public static final int REDIRECT_CONDITION_SUCCESS_OR_CANCELED = 2;
        public static final int REDIRECT_CONDITION_ANY = 3;
        /**
         * Orientation codes 0 and 1 share numbers with the redirect codes, so a redirect constant
         * passed where an orientation is expected still compiles and is read as an orientation.
         */
        public static final int ACTIVITY_ORIENTATION_LOCK_PORTRAIT = 0;
        public static final int ACTIVITY_ORIENTATION_LOCK_LANDSCAPE = 1;

        /**
         * Source-retained marker annotations: they are dropped at compile time and nothing in this
         * code checks that an argument is one of the listed constants.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface RedirectCondition {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface ActivityOrientationLock {}

        /**
         * Kept as an Android Uri; getRedirectUrl exposes it as a string and getRedirectUri as the
         * Uri itself.
         */
        private final Uri redirectUrl;
        /**
         * Boxed so that null can mean "not set"; toString prints a set value as, for example, "30
         * sec(s)" and null as "<external>".
         */
        private final Integer redirectTimeoutSecs;
        private final String redirectButtonText;
        private final Integer redirectCondition;
        private final Theme theme;
        private final CloseButton closeButton;
        /**
         * Boxed Boolean, so the setting has three states: true, false, or null for not set.
         */
        private final Boolean showLogoEnabled;
        private final Activity activity;
        private final Integer activityOrientationLock;
        private final String customUserId;
        /**
         * Primitive flags cannot be null and default to false in the no-argument constructor.
         */
        private final boolean buyButtonSolutionEnabled;
        private final boolean invokePurchasesUpdatedIfOrderIdMissing;
        private final boolean emailCollectionConsentOptInEnabled;
        private final EventListeners eventListeners;
        private final DomainOverrideConfig domainOverrideConfig;
        private final boolean queryCancellationReasonEnabled;
        private final boolean redirectAppRelaunch;

        /**
         * Default values: every nullable field null except theme, which is the shared default
         * Theme, and every boolean false.
         */
        Payments() {
            this(
                    null,
                    null,
                    null,
                    null,
                    Theme.getDefault(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false,
                    false,
                    null,
                    null,
                    false,
                    false
            );
        }

        /**
         * Takes all seventeen fields positionally; ProxyState.toPayments and the no-argument
         * constructor depend on this exact order, so a new field must be added in all three places
         * and in the ProxyState constructor.
         */
        public Payments(
                Uri redirectUrl,
                Integer redirectTimeoutSecs,
                String redirectButtonText,
                Integer redirectCondition,
                Theme theme,
                CloseButton closeButton,
                Boolean showLogoEnabled,
                Activity activity,
                Integer activityOrientationLock,
                String customUserId,
                boolean buyButtonSolutionEnabled,
                boolean invokePurchasesUpdatedIfOrderIdMissing,
                boolean emailCollectionConsentOptInEnabled,
                EventListeners eventListeners,
                DomainOverrideConfig domainOverrideConfig,
                boolean queryCancellationReasonEnabled,
                boolean redirectAppRelaunch
        ) {
            this.redirectUrl = redirectUrl;
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            this.redirectButtonText = redirectButtonText;
            this.redirectCondition = redirectCondition;
            this.theme = theme;
            this.closeButton = closeButton;
            this.showLogoEnabled = showLogoEnabled;
            this.activity = activity;
            this.activityOrientationLock = activityOrientationLock;
            this.customUserId = customUserId;
            this.buyButtonSolutionEnabled = buyButtonSolutionEnabled;
            this.invokePurchasesUpdatedIfOrderIdMissing = invokePurchasesUpdatedIfOrderIdMissing;
            this.emailCollectionConsentOptInEnabled = emailCollectionConsentOptInEnabled;
            this.eventListeners = eventListeners;
            this.domainOverrideConfig = domainOverrideConfig;
            this.queryCancellationReasonEnabled = queryCancellationReasonEnabled;
            this.redirectAppRelaunch = redirectAppRelaunch;
        }

        /**
         * Helper method used for the means of functional "immutable state" pattern.
         *
         * @param body state modification lambda function
         * @return copy of current object that incorporates mutations from the lambda function
         */
        private Payments copyWith(Consumer<ProxyState> body) {
            // Copies all fields into a ProxyState, lets the lambda change one, and builds a new
            // Payments, leaving this instance unchanged.
            final ProxyState state = new ProxyState(this);
            body.accept(state);
            return state.toPayments();
        }

        /**
         * Returns instance with all of its fields set to presets default values.
         *
         * @return an instance with all of its fields set to their corresponding default values
         */
        public static Payments getDefault() {
            // Returns the lazily created shared default instance; callers derive custom settings
            // from it through the with-methods.
            return DefaultInstanceHolder.INSTANCE;
        }

        /**
         * Maps a redirect condition code to its text form; for example 2 gives
         * "successful_or_canceled".
         */
        static String redirectConditionToString(int condition) {
            switch (condition) {
                case REDIRECT_CONDITION_DISABLED: return "none";
                case REDIRECT_CONDITION_SUCCESS: return "successful";
                case REDIRECT_CONDITION_SUCCESS_OR_CANCELED: return "successful_or_canceled";
                case REDIRECT_CONDITION_ANY: return "any";
            }
            // Reached for any code outside 0 to 3, so an unknown value such as 7 prints as an
            // empty label rather than failing.
            return "";
        }

        public Activity getActivity() {
            return this.activity;
        }

        public Integer getActivityOrientationLock() {
            return this.activityOrientationLock;
        }

        public CloseButton getCloseButton() {
            return this.closeButton;
        }

        public String getCustomUserId() {
            return this.customUserId;
        }

        public DomainOverrideConfig getDomainOverrideConfig() {
            return this.domainOverrideConfig;
        }

        public EventListeners getEventListeners() {
            return this.eventListeners;
        }

        public String getRedirectButtonText() {
            return this.redirectButtonText;
        }

        public Integer getRedirectCondition() {
            return this.redirectCondition;
        }

        public Integer getRedirectTimeoutSecs() {
            return this.redirectTimeoutSecs;
        }

        /**
         * Package-private accessor for the raw Uri, next to the public string form below.
         */
        Uri getRedirectUri() {
            return this.redirectUrl;
        }

        public String getRedirectUrl() {
            // Converts the Uri to a string on each call and passes null through when no redirect
            // URL is set.
            return (this.redirectUrl != null) ? this.redirectUrl.toString() : null;
        }

        public Theme getTheme() {
            return this.theme;
        }

        /**
         * Returns <code>true</code> if {@link #getActivityOrientationLock()} is not <code>null</code>
         * and is equal to <code>lock</code>.
         *
         * @param lock value to check orientation against
         * @return whether orientation is locked to the given value
         */
        public boolean isActivityOrientationLock(int lock) {
            // The null check runs first because comparing the Integer with an int unboxes it,
            // which would throw on null. Example: lock 1 with a stored 1 gives true; a stored null
            // gives false for any lock.
            return this.activityOrientationLock != null
                    && this.activityOrientationLock == lock;
        }

        public boolean isBuyButtonSolutionEnabled() {
            return this.buyButtonSolutionEnabled;
        }

        public boolean isEmailCollectionConsentOptInEnabled() {
            return this.emailCollectionConsentOptInEnabled;
        }

        public boolean isInvokePurchasesUpdatedIfOrderIdMissing() {
            return this.invokePurchasesUpdatedIfOrderIdMissing;
        }

        public boolean isQueryCancellationReasonEnabled() {
            return this.queryCancellationReasonEnabled;
        }

        public boolean isRedirectAppRelaunchEnabled() {
            return this.redirectAppRelaunch;
        }

        /**
         * Returns the boxed value, so callers must handle null as well as true and false.
         */
        public Boolean isShowLogoEnabled() {
            return this.showLogoEnabled;
        }

        @Override
        public String toString() {
            // Single-line form with ", " between entries and no indent; the theme entry still
            // begins on a new line because its label includes a newline.
            return toString(", ", "");
        }

        public String toString(String separator, String indent) {
            // Renders each field with its own fallback text; the indent is used only for the
            // nested theme entries. With indent "  ", the theme entries are separated by "\n    ->
            // ", two more spaces than the outer entries.
            return ListUtils.reduceToString(
                    List.of(
                        "RedirectUrl: " + OptionalUtils.fold(
                                Optional.ofNullable(this.redirectUrl),
                                Uri::toString,
                                () -> "app://xpayment.<application_id>"
                        ),
                        "RedirectTimeout: " + (this.redirectTimeoutSecs != null ? this.redirectTimeoutSecs + " sec(s)" : "<external>"),
                        "RedirectButtonText: " + (this.redirectButtonText != null ? "'" + this.redirectButtonText + "'" : "<external>"),
                        "RedirectCondition: " + Optional.ofNullable(this.redirectCondition)
                                .map(Payments::redirectConditionToString)
                                .orElse("<external>"),
                        "Theme:\n"
                            + indent + "  -> " + Optional.ofNullable(this.theme).orElseGet(Theme::getDefault).toString("\n" + indent + "  -> "),
                        "CloseButton: " + Optional.ofNullable(this.closeButton)
                                .map(Object::getClass)
                                .map(Class::getSimpleName)
                                .orElse("<default>"),
                        "Activity: " + Optional.ofNullable(this.activity)
                                .map(Object::getClass)
                                .map(Class::getSimpleName)
                                .orElse("<default>"),
                        "ActivityOrientationLock: " + Optional.ofNullable(this.activityOrientationLock)
                                .flatMap(activityOrientationLock -> {
                                    // The Integer is unboxed for the switch; Optional.ofNullable
                                    // has already filtered out null, so only non-null values get
                                    // here.
                                    switch (activityOrientationLock) {
                                        case ACTIVITY_ORIENTATION_LOCK_PORTRAIT:
                                            return Optional.of("Portrait");
                                        case ACTIVITY_ORIENTATION_LOCK_LANDSCAPE:
                                            return Optional.of("Landscape");
                                    }
                                    return Optional.empty();
                                })
                                .orElse("<none>"),
                        "CustomUserId: " + Optional.ofNullable(this.customUserId).orElse("<none>"),
                        "UseBuyButtonSolution: " + this.buyButtonSolutionEnabled,
                        "InvokePurchasesUpdatedIfOrderIdMissing: " + this.invokePurchasesUpdatedIfOrderIdMissing,
                        "EmailCollectionConsentOptInEnabled: " + this.emailCollectionConsentOptInEnabled,
                        "EventListeners: " + this.eventListeners,
                        "DomainOverrideConfig: " + Optional.ofNullable(this.domainOverrideConfig)
                                .map(domainOverrideConfig -> StringUtils.format(
                                    "   \nProductionDomain: %s\n   SandboxDomain: %s",
                                    Optional.ofNullable(domainOverrideConfig.productionDomain).orElse("<none>"),
                                    Optional.ofNullable(domainOverrideConfig.sandboxDomain).orElse("<none>")
                                ))
                                .orElse("<none>"),
                        "QueryCancellationReason: " + this.queryCancellationReasonEnabled,
                        "RedirectAppRelaunch: " + this.redirectAppRelaunch
                    ),
                    separator
            );
        }

        /**
         * Stores any Activity variant, null included; the payments toString prints only its class
         * simple name, for example "TrustedWebActivity".
         */
        public Payments withActivity(Activity view) {
            return this.copyWith(state -> state.activity = view);
        }

        public Payments withActivityOrientationLock(
                @ActivityOrientationLock Integer activityOrientationLock
        ) {
            // Any Integer is accepted despite the annotation; isActivityOrientationLock and
            // toString tolerate codes other than 0 and 1.
            return this.copyWith(state -> state.activityOrientationLock = activityOrientationLock);
        }

        public Payments withBuyButtonSolutionEnabled(boolean enabled) {
            return this.copyWith(state -> state.buyButtonSolutionEnabled = enabled);
        }

        public Payments withCloseButton(CloseButton button) {
            // Stores the button as given, including null, which toString shows as "<default>".
            return this.copyWith(state -> state.closeButton = button);

        }

        public Payments withCustomUserId(String customUserId) {
            return this.copyWith(state -> state.customUserId = customUserId);
        }

        public Payments withDomainOverrideConfig(DomainOverrideConfig domainOverrideConfig) {
            return this.copyWith(state -> state.domainOverrideConfig = domainOverrideConfig);
        }

        public Payments withEmailCollectionConsentOptInEnabled(boolean enabled) {
            return this.copyWith(state -> state.emailCollectionConsentOptInEnabled = enabled);
        }

        public Payments withEventListeners(EventListeners eventListeners) {
            return this.copyWith(state -> state.eventListeners = eventListeners);
        }

        /**
         * The method name differs from the field it sets, invokePurchasesUpdatedIfOrderIdMissing,
         * and from the matching getter name.
         */
        public Payments withInvokePurchasesUpdatedForMissingOrderId(boolean enabled) {
            return this.copyWith(state -> state.invokePurchasesUpdatedIfOrderIdMissing = enabled);
        }

        public Payments withQueryCancellationReasonEnabled(boolean enabled) {
            return this.copyWith(state -> state.queryCancellationReasonEnabled = enabled);
        }

        public Payments withRedirectAppRelaunch(boolean enabled) {
            return this.copyWith(state -> state.redirectAppRelaunch = enabled);
        }

        public Payments withRedirectButtonText(String redirectButtonText) {
            return this.copyWith(state -> state.redirectButtonText = redirectButtonText);
        }

        /**
         * Any Integer is accepted; a code outside 0 to 3 later prints as an empty condition label.
         */
        public Payments withRedirectCondition(@RedirectCondition Integer redirectCondition) {
            return this.copyWith(state -> state.redirectCondition = redirectCondition);
        }

        /**
         * Null clears the timeout; no range check is made, so zero or negative seconds are stored
         * as given.
         */
        public Payments withRedirectTimeoutSecs(Integer redirectTimeoutSecs) {
            return this.copyWith(state -> state.redirectTimeoutSecs = redirectTimeoutSecs);
        }

        public Payments withRedirectUrl(Uri redirectUrl) {
            return this.copyWith(state -> state.redirectUrl = redirectUrl);
        }

        /**
         * Sets url for redirection after a payment operation.
         *
         * <p>An URL that can't be parsed is logged and replaced with <code>null</code>.
         *
         * @param redirectUrl
         * - new url or
         * null if default url should be used
         * @return new instance of this class with updated options
         */
        public Payments withRedirectUrl(URL redirectUrl) {
            // Starts as null so both a null argument and a parse failure fall through to storing
            // no redirect URL.
            Uri uri = null;
            if (redirectUrl != null) {
                try {
                    // Parses the URL's string form into an Android Uri.
                    uri = Uri.parse(redirectUrl.toString());
                } catch (Exception e) {
                    // The failure is logged with the offending URL and swallowed; the result then
                    // has no redirect URL instead of an exception reaching the caller.
                    Logger.error(e, "Tried to assign an invalid URL as redirect URL: %s", redirectUrl.toString());
                }
            }
            // Because uri is declared as Uri, this calls the Uri overload rather than this method
            // again, so there is no recursion.
            return withRedirectUrl(uri);
        }

        public Payments withShowLogoEnabled(Boolean enabled) {
            // Accepts null, which returns the setting to its unset state.
            return this.copyWith(state -> state.showLogoEnabled = enabled);
        }

        public Payments withTheme(Theme theme) {
            return this.copyWith(state -> state.theme = theme);
        }

        public Payments withTheme(Function<Theme, Theme> update) {
            // Passes the current theme, which can be null when Payments was built through the
            // public constructor, to the update function, then stores whatever it returns.
            return withTheme(update.apply(this.theme));
        }

        /**
         * Two-state choice for the close button; each state is a single shared instance reached
         * through show() and hide().
         */
        public abstract static class CloseButton {
            public abstract boolean isVisible();

            /**
             * Always returns the same Show instance, so comparing two results with == holds.
             */
            public static CloseButton show() {
                return Show.INSTANCE;
            }

            public static CloseButton hide() {
                return Hide.INSTANCE;
            }

            /**
             * The private constructor limits Show to its one static instance.
             */
            public static final class Show extends CloseButton {
                static final Show INSTANCE = new Show();

                private Show() {
                }

                @Override
                public boolean isVisible() {
                    return true;
                }
            }

            public static final class Hide extends CloseButton {
                static final Hide INSTANCE = new Hide();

                private Hide() {
                }

                @Override
                public boolean isVisible() {
                    return false;
                }
            }
        }

        /**
         * Selects how the payment page is displayed; the is-methods and fold dispatch on the
         * concrete subclass with instanceof checks.
         */
        public abstract static class Activity {
            public boolean isCustomTabs() {
                return this instanceof CustomTabs;
            }

            public boolean isSystem() {
                // Inside Activity the name System refers to the nested class below, not
                // java.lang.System, so the platform class needs its full name here.
                return this instanceof System;
            }

            public boolean isTrustedWebActivity() {
                return this instanceof TrustedWebActivity;
            }

            public boolean isWebView() {
                return this instanceof WebView;
            }

            public static CustomTabs forCustomTabs() {
                // Creates a new CustomTabs on each call, with the EmbeddedBrowser defaults, unlike
                // the shared System and WebView instances.
                return new CustomTabs();
            }

            public static System forSystem() {
                // System and WebView carry no state, so each returns one lazily created shared
                // instance.
                return System.InstanceHolder.INSTANCE;
            }

            public static TrustedWebActivity forTrustedWebActivity() {
                // A TrustedWebActivity created here has no image; getImage returns null.
                return new TrustedWebActivity(null);
            }

            public static TrustedWebActivity forTrustedWebActivityWithImage(
                    TrustedWebActivity.Image image
            ) {
                return new TrustedWebActivity(image);
            }

            public static WebView forWebView() {
                return WebView.InstanceHolder.INSTANCE;
            }

            /**
             * Picks one callback by subclass, checked in the order System, WebView, CustomTabs;
             * only the trusted web activity callback receives the instance itself.
             */
            public <T> T fold(
                    Supplier<T> onSystem,
                    Supplier<T> onWebView,
                    Supplier<T> onCustomTabs,
                    Function<TrustedWebActivity, T> onTrustedWebActivity
            ) {
                if (isSystem()) {
                    return onSystem.get();
                } else if (isWebView()) {
                    return onWebView.get();
                } else if (isCustomTabs()) {
                    return onCustomTabs.get();
                }
                // Any instance that is none of the first three kinds is cast to
                // TrustedWebActivity, so a subclass other than the four shown would throw
                // ClassCastException here.
                return onTrustedWebActivity.apply((TrustedWebActivity) this);
            }

            public <T> T mapIfTrustedWebActivity(Function<TrustedWebActivity, T> map) {
                // Returns the mapped value for a TrustedWebActivity and null for the other three
                // kinds.
                return fold(
                        () -> null,
                        () -> null,
                        () -> null,
                        map
                );
            }

            @Override
            public String toString() {
                // Prints the kind's simple class name; a TrustedWebActivity with a Filepath image
                // prints "TrustedWebActivity(Filepath)". Each non-TWA branch calls its factory to
                // get the class, and forCustomTabs builds a new object each time.
                return fold(
                        () -> forSystem().getClass().getSimpleName(),
                        () -> forWebView().getClass().getSimpleName(),
                        () -> forCustomTabs().getClass().getSimpleName(),
                        twa -> twa.getClass().getSimpleName()
                        + Optional
                            .ofNullable(twa.getImage())
                            .map(image -> "(" + image.getClass().getSimpleName() + ")")
                            .orElse("")
                );
            }

            /**
             * Stateless marker subclass; only its single holder instance is created here.
             */
            public static final class WebView extends Activity {
                private static final class InstanceHolder {
                    public static final WebView INSTANCE = new WebView();
                }
            }

            public static final class System extends Activity {
                private static final class InstanceHolder {
                    public static final System INSTANCE = new System();
                }
            }

            /**
             * Shared base for CustomTabs and TrustedWebActivity, holding browser provider settings
             * that subclasses copy through ProxyState.
             */
            public abstract static class EmbeddedBrowser extends Activity {
                /**
                 * Package names of excluded providers, with a flag for also adding the internal
                 * list; null means no explicit list.
                 */
                protected final Set<String> blacklistedProviders;
                protected final boolean internalProviderBlacklistEnabled;

                protected final Set<String> blacklistedTWAProviders;
                protected final boolean internalTWAProviderBlacklistEnabled;

                /**
                 * Weights for available browser providers.
                 */
                protected final Map<String, Float> providerWeights;

                /**
                 * Defaults to true in the no-argument constructor.
                 */
                protected final boolean fallbackToFirstAvailableTWAProvider;

                /**
                 * Defaults: no explicit blacklists or weights (null), both internal blacklists
                 * enabled, and fallback to the first available trusted web activity provider
                 * enabled.
                 */
                protected EmbeddedBrowser() {
                    this(
                            null,
                            true,
                            null,
                            true,
                            null,
                            true
                    );
                }

                /**
                 * Rebuilds a browser from an edited ProxyState; the with-methods in both
                 * subclasses create their results through this constructor.
                 */
                protected EmbeddedBrowser(EmbeddedBrowser.ProxyState state) {
                    this(
                            state.blacklistedProviders,
                            state.internalProviderBlacklistEnabled,
                            state.blacklistedTWAProviders,
                            state.internalTWAProviderBlacklistEnabled,
                            state.providerWeights,
                            state.fallbackToFirstAvailableTWAProvider
                    );
                }

                @SuppressWarnings("SameParameterValue")
                protected EmbeddedBrowser(
                        Set<String> blacklistedProviders,
                        boolean internalProviderBlacklistEnabled,
                        Set<String> blacklistedTWAProviders,
                        boolean internalTWAProviderBlacklistEnabled,
                        Map<String, Float> providerWeights,
                        boolean fallbackToFirstAvailableTWAProvider
                ) {
                    // Stores the set and map references as given; nothing here copies them, so
                    // later changes to the caller's collection show through this object.
                    this.blacklistedProviders = blacklistedProviders;
                    this.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled;
                    this.blacklistedTWAProviders = blacklistedTWAProviders;
                    this.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled;
                    this.providerWeights = providerWeights;
                    this.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider;
                }

                /**
                 * @return a set of blacklisted browser provider package names that are used for
                 * custom tabs
                 */
                public Set<String> getBlacklistedProviders() {
                    return this.blacklistedProviders;
                }

                /**
                 * @return a set of blacklisted browser provider package names that are used for
                 * TWAs
                 */
                public Set<String> getBlacklistedTWAProviders() {
                    return this.blacklistedTWAProviders;
                }

                public Map<String, Float> getProviderWeights() {
                    return this.providerWeights;
                }

                /**
                 * @return whether to fallback to first available TWA provider
                 */
                public boolean isFallbackToFirstAvailableTWAProvider() {
                    return this.fallbackToFirstAvailableTWAProvider;
                }

                /**
                 * @return whether to add a toolkit's internal custom tabs provider blacklist
                 */
                public boolean isInternalProviderBlacklistEnabled() {
                    return this.internalProviderBlacklistEnabled;
                }

                /**
                 * @return whether to add a toolkit's internal TWA provider blacklist
                 */
                public boolean isInternalTWAProviderBlacklistEnabled() {
                    return this.internalTWAProviderBlacklistEnabled;
                }

                /**
                 * Mutable mirror of the six EmbeddedBrowser fields; it is protected so that both
                 * subclasses can build and edit it in their copyWith methods.
                 */
                protected static final class ProxyState {
                    public Set<String> blacklistedProviders;
                    public boolean internalProviderBlacklistEnabled;
                    public Set<String> blacklistedTWAProviders;
                    public boolean internalTWAProviderBlacklistEnabled;
                    public Map<String, Float> providerWeights;
                    public boolean fallbackToFirstAvailableTWAProvider;

                    /**
                     * Copies every field from the source browser, so fields the lambda leaves
                     * alone carry over.
                     */
                    public ProxyState(EmbeddedBrowser activity) {
                        this.blacklistedProviders = activity.blacklistedProviders;
                        this.internalProviderBlacklistEnabled = activity.internalProviderBlacklistEnabled;
                        this.blacklistedTWAProviders = activity.blacklistedTWAProviders;
                        this.internalTWAProviderBlacklistEnabled = activity.internalTWAProviderBlacklistEnabled;
                        this.providerWeights = activity.providerWeights;
                        this.fallbackToFirstAvailableTWAProvider = activity.fallbackToFirstAvailableTWAProvider;
                    }
                }
            }

            /**
             * Custom tabs variant that adds no fields of its own; its with-methods each return a
             * new CustomTabs.
             */
            public static final class CustomTabs extends EmbeddedBrowser {

                /**
                 * Private, so new instances come only from Activity.forCustomTabs and copyWith;
                 * the implicit super() call applies the EmbeddedBrowser defaults.
                 */
                private CustomTabs() {
                }

                private CustomTabs(EmbeddedBrowser.ProxyState state) {
                    super(state);
                }

                /**
                 * Helper method used for the means of functional "immutable state" pattern.
                 *
                 * @param body state modification lambda function
                 * @return copy of current object that incorporates mutations from the lambda function
                 */
                private CustomTabs copyWith(Consumer<EmbeddedBrowser.ProxyState> body) {
                    // Snapshots this browser's settings before the lambda changes one of them.
                    final EmbeddedBrowser.ProxyState state = new EmbeddedBrowser.ProxyState(this);
                    body.accept(state);
                    // The result is a new CustomTabs, so the with-methods keep the variant type
                    // instead of falling back to EmbeddedBrowser.
                    return new CustomTabs(state);
                }

                public CustomTabs withBlacklistedProviders(Set<String> blacklistedProviders) {
                    return copyWith(state -> state.blacklistedProviders = blacklistedProviders);
                }

                public CustomTabs withBlacklistedTWAProviders(Set<String> blacklistedTWAProviders) {
                    return copyWith(state -> state.blacklistedTWAProviders = blacklistedTWAProviders);
                }

                public CustomTabs withFallbackToFirstAvailableTWAProvider(boolean fallbackToFirstAvailableTWAProvider) {
                    return copyWith(state -> state.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider);
                }

                public CustomTabs withInternalProviderBlacklistEnabled(boolean internalProviderBlacklistEnabled) {
                    return copyWith(state -> state.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled);
                }

                public CustomTabs withInternalTWAProviderBlacklistEnabled(boolean internalTWAProviderBlacklistEnabled) {
                    return copyWith(state -> state.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled);
                }

                public CustomTabs withProviderWeights(Map<String, Float> providerWeights) {
                    return copyWith(state -> state.providerWeights = providerWeights);
                }
            }

            /**
             * Trusted web activity variant with an optional image on top of the shared browser
             * settings.
             */
            public static final class TrustedWebActivity extends EmbeddedBrowser {
                /**
                 * Set only at creation; no with-method changes it, so the image chosen in the
                 * factory stays through every copy.
                 */
                private final Image image;

                private TrustedWebActivity(
                        Image image
                ) {
                    // Starts from the EmbeddedBrowser defaults; used by the two factory methods.
                    super();
                    this.image = image;
                }

                private TrustedWebActivity(
                        Image image,
                        EmbeddedBrowser.ProxyState state
                ) {
                    super(state);
                    this.image = image;
                }

                /**
                 * Helper method used for the means of functional "immutable state" pattern.
                 *
                 * @param body state modification lambda function
                 * @return copy of current object that incorporates mutations from the lambda function
                 */
                private TrustedWebActivity copyWith(Consumer<EmbeddedBrowser.ProxyState> body) {
                    final EmbeddedBrowser.ProxyState state = new EmbeddedBrowser.ProxyState(this);
                    body.accept(state);
                    // Carries the existing image into the copy, because the shared ProxyState only
                    // holds the browser fields.
                    return new TrustedWebActivity(this.image, state);
                }

                public Image getImage() {
                    return image;
                }

                public TrustedWebActivity withBlacklistedProviders(Set<String> blacklistedProviders) {
                    return copyWith(state -> state.blacklistedProviders = blacklistedProviders);
                }

                public TrustedWebActivity withBlacklistedTWAProviders(Set<String> blacklistedTWAProviders) {
                    return copyWith(state -> state.blacklistedTWAProviders = blacklistedTWAProviders);
                }

                public TrustedWebActivity withFallbackToFirstAvailableTWAProvider(boolean fallbackToFirstAvailableTWAProvider) {
                    return copyWith(state -> state.fallbackToFirstAvailableTWAProvider = fallbackToFirstAvailableTWAProvider);
                }

                public TrustedWebActivity withInternalProviderBlacklistEnabled(boolean internalProviderBlacklistEnabled) {
                    return copyWith(state -> state.internalProviderBlacklistEnabled = internalProviderBlacklistEnabled);
                }

                public TrustedWebActivity withInternalTWAProviderBlacklistEnabled(boolean internalTWAProviderBlacklistEnabled) {
                    return copyWith(state -> state.internalTWAProviderBlacklistEnabled = internalTWAProviderBlacklistEnabled);
                }

                public TrustedWebActivity withProviderWeights(Map<String, Float> providerWeights) {
                    return copyWith(state -> state.providerWeights = providerWeights);
                }

                /**
                 * Image source for a trusted web activity, with three variants selected through
                 * fold.
                 */
                public abstract static class Image {
                    public <T> T fold(
                            Function<DrawableId, T> onDrawableId,
                            Function<Filepath, T> onFilepath,
                            Supplier<T> onDefault
                    ) {
                        // Dispatches on the concrete image type in the order DrawableId, Filepath,
                        // Default.
                        if (this instanceof DrawableId) {
                            return onDrawableId.apply((DrawableId) this);
                        } else if (this instanceof Filepath) {
                            return onFilepath.apply((Filepath) this);
                        } else if (this instanceof Default) {
                            return onDefault.get();
                        }

                        // Reached only by a subclass other than the three shown; the error is
                        // logged with that class name.
                        Logger.error(Error.of(
                                "Unsupported activity type '%s'",
                                this.getClass().getSimpleName()
                        ));
                        // Callers of fold get null for such an unsupported subclass instead of an
                        // exception.
                        return null;
                    }

                    /**
                     * Stores the path without checking it; a new Filepath is created on each call.
                     */
                    public static Filepath forFilepath(String filepath) {
                        return new Filepath(filepath);
                    }

                    /**
                     * Stores the integer id as given, without validation.
                     */
                    public static DrawableId forDrawableId(int id) {
                        return new DrawableId(id);
                    }

                    /**
                     * Shared single instance of Default, created lazily by its holder.
                     */
                    public static Default forDefault() {
                        return Default.InstanceHolder.INSTANCE;
                    }

                    public static final class Filepath extends Image {
                        private final String path;

                        Filepath(String path) {
                            this.path = path;
                        }

                        public String getPath() {
                            return this.path;
                        }
                    }

                    public static final class DrawableId extends Image {
                        private final int id;

                        DrawableId(int id) {
                            this.id = id;
                        }

                        public int getId() {
                            return this.id;
                        }
                    }

                    public static final class Default extends Image {
                        private Default() {
                        }

                        static final class InstanceHolder {
                            static final Default INSTANCE = new Default();
                        }
                    }
                }
            }
        }

        /**
         * Visual settings for the payment screen: an optional size code and an optional style,
         * both null in the default instance.
         */
        public static final class Theme {
            /**
             * Size codes 0 to 2, rendered by sizeToString; any other value renders as an empty
             * string.
             */
            public static final int SIZE_SMALL = 0;
            public static final int SIZE_MEDIUM = 1;
            public static final int SIZE_LARGE = 2;

            @Retention(RetentionPolicy.SOURCE)
            public @interface Size {}

            private final Integer size;
            private final Style style;

            /**
             * Both fields null; used only by the default holder.
             */
            Theme() {
                this(null, null);
            }

            public Theme(Integer size, Style style) {
                this.size = size;
                this.style = style;
            }

            /**
             * Shared default theme, also used by Payments as its default and as its toString
             * fallback for a null theme.
             */
            public static Theme getDefault() {
                return Theme.DefaultHolder.instance;
            }

            /**
             * Example: 1 returns "medium"; an out-of-range code such as 5 returns "".
             */
            static String sizeToString(int size) {
                switch (size) {
                    case SIZE_SMALL: return "small";
                    case SIZE_MEDIUM: return "medium";
                    case SIZE_LARGE: return "large";
                }
                return "";
            }

            public Integer getSize() {
                return this.size;
            }

            public Style getStyle() {
                return this.style;
            }

            @Override
            public String toString() {
                return toString(", ");
            }

            /**
             * Example: new Theme(2, Style.forCustom("abc")) renders as "Size: large" and "Style:
             * Custom (id=abc)"; unset fields show "<default>".
             */
            public String toString(String separator) {
                return ListUtils.reduceToString(
                        List.of(
                            "Size: " + Optional.ofNullable(this.size)
                                    .map(Theme::sizeToString)
                                    .orElse("<default>"),
                            "Style: " + Optional.ofNullable(this.style)
                                    .map(style -> style.getClass().getSimpleName() + " (id=" + style.getId() + ")")
                                    .orElse("<default>")
                        ),
                        separator
                );
            }

            /**
             * Builds a new Theme directly, keeping the current style; no ProxyState is needed for
             * two fields.
             */
            public Theme withSize(Integer size) {
                return new Theme(size, this.style);
            }

            public Theme withStyle(Style style) {
                return new Theme(this.size, style);
            }

            /**
             * Theme style identified by an id string; Light and Dark are shared instances with
             * fixed ids, Custom takes any id.
             */
            public abstract static class Style {
                private final String id;

                protected Style(String id) {
                    this.id = id;
                }

                public String getId() {
                    return id;
                }

                /**
                 * Returns the single shared Dark instance on each call.
                 */
                public static Style forDark() {
                    return Dark.instance;
                }

                public static Style forLight() {
                    return Light.instance;
                }

                /**
                 * Creates a new Custom on each call; the id is not validated and may be null.
                 */
                public static Style forCustom(String id) {
                    return new Custom(id);
                }

                @Override
                public String toString() {
                    // Returns the raw id, so a Custom built with a null id has a null string form.
                    return getId();
                }

                public static final class Light extends Style {
                    static final Light instance = new Light();

                    Light() {
                        // Fixed id for the light style; the same value is used wherever this
                        // shared instance goes.
                        super("63295a9a2e47fab76f7708e1");
                    }
                }

                public static final class Dark extends Style {
                    static final Dark instance = new Dark();

                    Dark() {
                        super("63295aab2e47fab76f7708e3");
                    }
                }

                /**
                 * User-supplied style whose id comes entirely from forCustom.
                 */
                @SuppressWarnings("SameParameterValue")
                public static final class Custom extends Style {
                    Custom(String id) {
                        super(id);
                    }
                }
            }

            private static final class DefaultHolder {
                public static final Theme instance = new Theme();
            }
        }

        /**
         * Optional callbacks for payment screen events; each is null until set, and every
         * with-method returns a new EventListeners.
         */
        public static final class EventListeners {
            private final IOpenedListener openedListener;
            private final ILoadedListener loadedListener;
            private final ICompletedListener completedListener;
            private final ICancelledListener cancelledListener;

            /**
             * Private, so instances come only from getDefault and the with-methods, which always
             * start from the all-null default.
             */
            private EventListeners(
                    IOpenedListener openedListener,
                    ILoadedListener loadedListener,
                    ICompletedListener completedListener,
                    ICancelledListener cancelledListener
            ) {
                this.openedListener = openedListener;
                this.loadedListener = loadedListener;
                this.completedListener = completedListener;
                this.cancelledListener = cancelledListener;
            }

            /**
             * Helper method used for the means of functional "immutable state" pattern.
             *
             * @param body state modification lambda function
             * @return copy of current object that incorporates mutations from the lambda function
             */
            private EventListeners copyWith(Consumer<ProxyState> body) {
                // Copies the four listeners, lets the lambda replace one, and builds a new
                // instance from the copy.
                final ProxyState state = new ProxyState(this);
                body.accept(state);
                return state.toEventListeners();
            }

            /**
             * Returns instance with all of its fields set to presets default values.
             *
             * @return an instance with all of its fields set to their corresponding default values
             */
            public static EventListeners getDefault() {
                // Shared instance with all four listeners null; callers must null-check a listener
                // before invoking it.
                return DefaultInstanceHolder.INSTANCE;
            }

            public ICancelledListener getCancelledListener() {
                return cancelledListener;
            }

            public ICompletedListener getCompletedListener() {
                return completedListener;
            }

            public ILoadedListener getLoadedListener() {
                return loadedListener;
            }

            public IOpenedListener getOpenedListener() {
                return openedListener;
            }

            public EventListeners withCancelledListener(ICancelledListener cancelledListener) {
                return copyWith(state -> state.cancelledListener = cancelledListener);
            }

            public EventListeners withCompletedListener(ICompletedListener completedListener) {
                return copyWith(state -> state.completedListener = completedListener);
            }

            public EventListeners withLoadedListener(ILoadedListener loadedListener) {
                return copyWith(state -> state.loadedListener = loadedListener);
            }

            public EventListeners withOpenedListener(IOpenedListener openedListener) {
                return copyWith(state -> state.openedListener = openedListener);
            }

            /**
             * Each listener interface has one abstract method, so a lambda or method reference can
             * be passed to the matching with-method.
             */
            public interface IOpenedListener {
                void onOpened();
            }

            public interface ILoadedListener {
                void onLoaded();
            }

            public interface ICompletedListener {
                void onCompleted();
            }

            public interface ICancelledListener {
                void onCancelled();
            }

            /**
             * Mutable mirror of the four listener fields, used only by copyWith.
             */
            private static final class ProxyState {
                public IOpenedListener openedListener;
                public ILoadedListener loadedListener;
                public ICompletedListener completedListener;
                public ICancelledListener cancelledListener;

                public ProxyState(EventListeners eventListeners) {
                    this.openedListener = eventListeners.openedListener;
                    this.loadedListener = eventListeners.loadedListener;
                    this.completedListener = eventListeners.completedListener;
                    this.cancelledListener = eventListeners.cancelledListener;
                }

                public EventListeners toEventListeners() {
                    return new EventListeners(
                            this.openedListener,
                            this.loadedListener,
                            this.completedListener,
                            this.cancelledListener
                    );
                }
            }

            private static final class DefaultInstanceHolder {
                public static final EventListeners INSTANCE = new EventListeners(
                        null,
                        null,
                        null,
                        null
                );
            }
        }

        /**
         * Optional replacement domains for production and sandbox; both are null by default.
         */
        public static final class DomainOverrideConfig {
            private final String productionDomain;
            private final String sandboxDomain;

            /**
             * Private, so outside code starts from getDefault and the with-methods;
             * Payments.toString still reads the fields directly because it is inside the same
             * top-level class.
             */
            private DomainOverrideConfig(String productionDomain, String sandboxDomain) {
                this.productionDomain = productionDomain;
                this.sandboxDomain = sandboxDomain;
            }

            /**
             * Helper method used for the means of functional "immutable state" pattern.
             *
             * @param body state modification lambda function
             * @return copy of current object that incorporates mutations from the lambda function
             */
            private DomainOverrideConfig copyWith(Consumer<ProxyState> body) {
                // Same copy-then-edit pattern as the other ProxyState types, limited to the two
                // domain strings.
                final ProxyState state = new ProxyState(this);
                body.accept(state);
                return state.toConfig();
            }

            /**
             * Returns instance with all of its fields set to default values.
             *
             * @return an instance with all of its fields set to their corresponding default values
             */
            public static DomainOverrideConfig getDefault() {
                // Returns the shared instance with both domains null, created lazily by its
                // holder.
                return DefaultHolder.INSTANCE;
            }

            public String getProductionDomain() {
                return productionDomain;
            }

            public String getSandboxDomain() {
                return sandboxDomain;
            }

            public DomainOverrideConfig withProductionDomain(String productionDomain) {
                return copyWith(state -> state.productionDomain = productionDomain);
            }

            public DomainOverrideConfig withSandboxDomain(String sandboxDomain) {
                return copyWith(state -> state.sandboxDomain = sandboxDomain);
            }

            /**
             * Mutable mirror of the two domain strings, used only by copyWith.
             */
            private static final class ProxyState {
                public String productionDomain;
                public String sandboxDomain;

                public ProxyState(DomainOverrideConfig config) {
                    this.productionDomain = config.productionDomain;
                    this.sandboxDomain = config.sandboxDomain;
                }

                public DomainOverrideConfig toConfig() {
                    return new DomainOverrideConfig(this.productionDomain, this.sandboxDomain);
                }
            }

            private static final class DefaultHolder {
                public static final DomainOverrideConfig INSTANCE = new DomainOverrideConfig(null, null);
            }
        }

        /**
         * Lazy holder for the default Payments; creating it also loads Theme, because the
         * no-argument constructor calls Theme.getDefault.
         */
        private static final class DefaultInstanceHolder {
            public static final Payments INSTANCE = new Payments();
        }

        /**
         * Mutable mirror of all seventeen Payments fields, used only inside copyWith.
         */
        private static final class ProxyState {
            public Uri redirectUrl;
            public Integer redirectTimeoutSecs;
            public String redirectButtonText;
            public Integer redirectCondition;
            public Theme theme;
            public CloseButton closeButton;
            public Boolean showLogoEnabled;
            public Activity activity;
            public Integer activityOrientationLock;
            public String customUserId;
            public boolean buyButtonSolutionEnabled;
            public boolean invokePurchasesUpdatedIfOrderIdMissing;
            public boolean emailCollectionConsentOptInEnabled;
            public EventListeners eventListeners;
            public DomainOverrideConfig domainOverrideConfig;
            public boolean queryCancellationReasonEnabled;
            public boolean redirectAppRelaunch;

            /**
             * Copies every field, so a with-method changes only the field its lambda assigns.
             */
            public ProxyState(Payments payments) {
                this.redirectUrl = payments.redirectUrl;
                this.redirectTimeoutSecs = payments.redirectTimeoutSecs;
                this.redirectButtonText = payments.redirectButtonText;
                this.redirectCondition = payments.redirectCondition;
                this.theme = payments.theme;
                this.closeButton = payments.closeButton;
                this.showLogoEnabled = payments.showLogoEnabled;
                this.activity = payments.activity;
                this.activityOrientationLock = payments.activityOrientationLock;
                this.customUserId = payments.customUserId;
                this.buyButtonSolutionEnabled = payments.buyButtonSolutionEnabled;
                this.invokePurchasesUpdatedIfOrderIdMissing = payments.invokePurchasesUpdatedIfOrderIdMissing;
                this.emailCollectionConsentOptInEnabled = payments.emailCollectionConsentOptInEnabled;
                this.eventListeners = payments.eventListeners;
                this.domainOverrideConfig = payments.domainOverrideConfig;
                this.queryCancellationReasonEnabled = payments.queryCancellationReasonEnabled;
                this.redirectAppRelaunch = payments.redirectAppRelaunch;
            }

            /**
             * Passes the fields in the exact order of the public Payments constructor; several
             * neighbouring parameters share a type, so a wrong order would still compile.
             */
            public Payments toPayments() {
                return new Payments(
                        this.redirectUrl,
                        this.redirectTimeoutSecs,
                        this.redirectButtonText,
                        this.redirectCondition,
                        this.theme,
                        this.closeButton,
                        this.showLogoEnabled,
                        this.activity,
                        this.activityOrientationLock,
                        this.customUserId,
                        this.buyButtonSolutionEnabled,
                        this.invokePurchasesUpdatedIfOrderIdMissing,
                        this.emailCollectionConsentOptInEnabled,
                        this.eventListeners,
                        this.domainOverrideConfig,
                        this.queryCancellationReasonEnabled,
                        this.redirectAppRelaunch
                );
            }
        }
    }
}
