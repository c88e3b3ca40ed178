/*
 * Holds an immutable configuration that adds a billing Integration to the common, payments and
 * analytics sections kept by ConfigWithoutIntegration. Every with method builds a new Config
 * through the four-argument constructor, and each Function overload applies its mapper to the
 * current section, then delegates to the overload that takes a value. Integration has three kinds:
 * Auto, Privonor, and an abstract GooglePlay with two final variants. Each kind level offers fold,
 * which dispatches to one mapper per variant. Privonor carries an Authentication, which has six
 * variants told apart by Optional-returning as methods, plus optional Events settings made through
 * a Builder.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * The common, payments and analytics fields are read from ConfigWithoutIntegration; only the
 * integration is stored in this class.
 */
public final class Config extends ConfigWithoutIntegration {
    /**
     * The constructor does not check this for null, but toString dereferences it, so a Config
     * built with a null integration throws NullPointerException when printed.
     */
    private final Integration integration;

    public Config(Common common,
                  Integration integration,
                  Payments payments,
                  Analytics analytics) {
        super(common, payments, analytics);

        this.integration = integration;
    }

    public Integration getIntegration() {
        return this.integration;
    }

    @Override
    public String toString() {
        // Prints only the simple class name of the integration. A nested GooglePlay variant shows
        // as "Integration: WithUserChoice" and Privonor as "Integration: Privonor", so
        // authentication and events details never appear in this text.
        return super.toString() +
               "\n" +
               "Integration: " + this.integration.getClass().getSimpleName();
    }

    public Config withAnalytics(Analytics newAnalytics) {
        // Only the analytics reference changes; the other three section objects are shared by
        // reference between this Config and the returned one, and this Config is left untouched.
        return new Config(this.common, this.integration, this.payments, newAnalytics);
    }

    public Config withAnalytics(Function<Analytics, Analytics> analyticsMapper) {
        // The mapper receives the current analytics and its result goes through
        // withAnalytics(Analytics). For example, withAnalytics(a -> other) gives a Config equal to
        // this one except that analytics is other.
        return withAnalytics(analyticsMapper.apply(this.analytics));
    }

    public Config withCommon(Common newCommon) {
        // Replaces only the common section and keeps the integration, payments and analytics
        // references of this Config.
        return new Config(newCommon, this.integration, this.payments, this.analytics);
    }

    public Config withCommon(Function<Common, Common> commonMapper) {
        // The mapper sees the current common section; a mapper that returns its argument unchanged
        // still produces a new Config instance.
        return withCommon(commonMapper.apply(this.common));
    }

    public Config withIntegration(Integration newIntegration) {
        // Any Integration variant is accepted here, including an Auto whose allowed list holds
        // other integrations.
        return new Config(this.common, newIntegration, this.payments, this.analytics);
    }

    public Config withIntegration(Function<Integration, Integration> integrationMapper) {
        // The mapper receives the current integration, so it can wrap it, for example by passing
        // it as the alternative of a GooglePlay variant.
        return withIntegration(integrationMapper.apply(this.integration));
    }

    public Config withPayments(Payments newPayments) {
        // Replaces only the payments section; like the other with methods, it never changes this
        // instance.
        return new Config(this.common, this.integration, newPayments, this.analytics);
    }

    public Config withPayments(Function<Payments, Payments> paymentsMapper) {
        // Applies the mapper to the current payments section before delegating to
        // withPayments(Payments).
        return withPayments(paymentsMapper.apply(this.payments));
    }

    /**
     * Integration variants are Auto, Privonor and the GooglePlay family. fold treats every subclass
     * that is not Auto or Privonor as GooglePlay.
     */
    public static abstract class Integration {
        public static Auto forAuto() {
            // Starts with an empty allowed list; entries are added one at a time through
            // Auto.withAllowedIntegration, and each call returns a new Auto.
            return new Auto();
        }

        static GooglePlay.WithAlternativeOnly forGooglePlayWithAlternativeOnly(Integration alternativeIntegration) {
            // Package-private, so only code in this package can create GooglePlay variants. The
            // result has lazy alternative integration on and product query mirroring off, taken
            // from the one-argument GooglePlay constructor.
            return new GooglePlay.WithAlternativeOnly(alternativeIntegration);
        }

        static GooglePlay.WithUserChoice forGooglePlayWithChoice(Integration alternativeIntegration) {
            // Same defaults as forGooglePlayWithAlternativeOnly (lazy on, mirroring off); only the
            // variant type differs, and that type decides which mapper GooglePlay.fold calls.
            return new GooglePlay.WithUserChoice(alternativeIntegration);
        }

        public static Privonor forPrivonor(Privonor.Authentication authentication) {
            // Events stay null here; add them with withEvents on the returned Privonor.
            return new Privonor(authentication);
        }

        /**
         * @param autoMapper       Mapper for {@link Auto}.
         * @param privonorMapper     Mapper for {@link Privonor}.
         * @param googlePlayMapper Mapper for {@link GooglePlay}.
         * @param <T>              Return type of the mappers.
         * @return Result of whichever mapper that appropriate gets invoked.
         */
        <T> T fold(Function<Auto, T> autoMapper,
                   Function<Privonor, T> privonorMapper,
                   Function<GooglePlay, T> googlePlayMapper) {
            // Any subclass other than Auto or Privonor reaches the GooglePlay cast, and it throws
            // ClassCastException unless it extends GooglePlay.
            if (this instanceof Auto) {
                // Auto and Privonor are both final, so no instance can pass both instanceof tests,
                // and the order of the first two checks does not change the result.
                return autoMapper.apply((Auto) this);
            } else if (this instanceof Privonor) {
                return privonorMapper.apply((Privonor) this);
            } else {
                return googlePlayMapper.apply((GooglePlay) this);
            }
        }

        /**
         * The list given to the public constructor is stored as is, not copied, so a caller that
         * keeps and mutates that list also changes what getAllowedIntegrations returns.
         */
        public static final class Auto extends Integration {
            private final List<Integration> allowedIntegrations;

            public Auto() {
                // Collections.emptyList is immutable, which is fine here because
                // withAllowedIntegration never mutates the current list and always builds a new
                // ArrayList.
                this(Collections.emptyList());
            }

            public Auto(List<Integration> allowedIntegrations) {
                this.allowedIntegrations = allowedIntegrations;
            }

            public List<Integration> getAllowedIntegrations() {
                return this.allowedIntegrations;
            }

            public Auto withAllowedIntegration(Integration newAllowedIntegration) {
                // Duplicates are judged by identity, not equals. Adding the same instance again
                // returns this unchanged, but two separately built Privonor integrations with the
                // same settings are both kept.
                if (this.allowedIntegrations.stream().anyMatch(alreadyAllowedIntegration -> alreadyAllowedIntegration == newAllowedIntegration)) {
                    return this;
                }

                // The capacity is the old size plus one, exactly enough for the copy and the new
                // entry. Order is kept and the new entry goes last, so allowing C on an Auto with
                // [A, B] gives [A, B, C].
                final List<Integration> allowedIntegrations = new ArrayList<>(this.allowedIntegrations.size() + 1);
                allowedIntegrations.addAll(this.allowedIntegrations);
                allowedIntegrations.add(newAllowedIntegration);
                return new Auto(allowedIntegrations);
            }

        }

        /**
         * Holds the alternative Integration and two flags shared by both variants. The flags can
         * only be changed through the variants' with methods, which build new instances.
         */
        abstract static class GooglePlay extends Integration {

            private final Integration alternativeIntegration;
            private final boolean lazyAlternativeIntegration;
            private final boolean mirrorProductQueryingForAlternativeIntegration;

            protected GooglePlay(Integration alternativeIntegration) {
                // The defaults are lazy alternative integration true and product query mirroring
                // false; the public constructors of both variants and both factory methods in
                // Integration end up here.
                this(alternativeIntegration, true, false);
            }

            protected GooglePlay(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                this.alternativeIntegration = alternativeIntegration;
                this.lazyAlternativeIntegration = lazyAlternativeIntegration;
                this.mirrorProductQueryingForAlternativeIntegration = mirrorProductQueryingForAlternativeIntegration;
            }

            /**
             * @param userChoiceMapper        Mapper for {@link GooglePlay.WithUserChoice}.
             * @param alternativeOnlyMapper   Mapper for {@link GooglePlay.WithAlternativeOnly}.
             * @param <T>                     Return type of the mappers.
             * @return Result of whichever mapper that appropriate gets invoked.
             */
            <T> T fold(Function<WithUserChoice, ? extends T> userChoiceMapper,
                       Function<WithAlternativeOnly, ? extends T> alternativeOnlyMapper) {
                // Only WithUserChoice is tested for; any other GooglePlay instance is cast to
                // WithAlternativeOnly, and a subclass that is neither would throw
                // ClassCastException.
                return ((this instanceof WithUserChoice)
                        ? userChoiceMapper.apply((WithUserChoice) this)
                        : alternativeOnlyMapper.apply((WithAlternativeOnly) this));
            }

            public Integration getAlternativeIntegration() {
                return this.alternativeIntegration;
            }

            public boolean isLazyAlternativeIntegration() {
                return lazyAlternativeIntegration;
            }

            public boolean isMirroringProductQueriesForAlternativeIntegration() {
                return mirrorProductQueryingForAlternativeIntegration;
            }

            /**
             * Its fold branch is alternativeOnlyMapper. Its fields and flags are the same as
             * WithUserChoice; only the type differs.
             */
            public static final class WithAlternativeOnly extends GooglePlay {
                public WithAlternativeOnly(Integration alternativeIntegration) {
                    super(alternativeIntegration);
                }

                /**
                 * The private full constructor means non-default flag values can only come from
                 * the with methods below.
                 */
                private WithAlternativeOnly(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }

                public WithAlternativeOnly withLazyAlternativeIntegration(boolean newLazyAlternativeIntegration) {
                    // Copies the alternative integration and the mirroring flag and changes only
                    // laziness. For example, withLazyAlternativeIntegration(false) then
                    // withMirrorProductQueriesForAlternativeIntegration(true) gives lazy false and
                    // mirroring true, with the same alternative.
                    return new WithAlternativeOnly(getAlternativeIntegration(), newLazyAlternativeIntegration, isMirroringProductQueriesForAlternativeIntegration());
                }

                public WithAlternativeOnly withMirrorProductQueriesForAlternativeIntegration(boolean newMirrorProductQueriesForAlternativeIntegration) {
                    // Keeps the current laziness flag, so calling the two with methods in either
                    // order gives the same final flags.
                    return new WithAlternativeOnly(getAlternativeIntegration(), isLazyAlternativeIntegration(), newMirrorProductQueriesForAlternativeIntegration);
                }
            }

            /**
             * Its fold branch is userChoiceMapper. Apart from the type that selects that branch,
             * it behaves exactly like WithAlternativeOnly.
             */
            public static final class WithUserChoice extends GooglePlay {
                public WithUserChoice(Integration alternativeIntegration) {
                    super(alternativeIntegration);
                }

                private WithUserChoice(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }

                public WithUserChoice withLazyAlternativeIntegration(boolean newLazyAlternativeIntegration) {
                    // Returns a WithUserChoice rather than the base type, so calls can be chained
                    // without a cast.
                    return new WithUserChoice(getAlternativeIntegration(), newLazyAlternativeIntegration, isMirroringProductQueriesForAlternativeIntegration());
                }

                public WithUserChoice withMirrorProductQueriesForAlternativeIntegration(boolean newMirrorProductQueriesForAlternativeIntegration) {
                    // Keeps the alternative integration and laziness of this instance; only the
                    // mirroring flag takes the new value.
                    return new WithUserChoice(getAlternativeIntegration(), isLazyAlternativeIntegration(), newMirrorProductQueriesForAlternativeIntegration);
                }
            }
        }

        /**
         * Immutable: both with methods return a new Privonor and share the unchanged field with
         * this one.
         */
        public static final class Privonor extends Integration {
            private final Authentication authentication;
            private final Events events;

            public Privonor(Authentication authentication) {
                // Events default to null, so callers of getEvents must handle a missing Events
                // object.
                this(authentication, null);
            }

            public Privonor(Authentication authentication, Events events) {
                this.authentication = authentication;
                this.events = events;
            }

            public Authentication getAuthentication() {
                return this.authentication;
            }

            public Events getEvents() {
                return this.events;
            }

            public Privonor withAuthentication(Authentication newAuthentication) {
                // Keeps the current events reference, which may be null.
                return new Privonor(newAuthentication, this.events);
            }

            public Privonor withEvents(Events newEvents) {
                // Passing null removes the events settings, which gives the same state as the
                // one-argument constructor.
                return new Privonor(this.authentication, newEvents);
            }

            /**
             * The constructor is private, so instances come only from Builder.build, which settles
             * the query period there.
             */
            public static final class Events {
                private final IPrivonorEventListener eventListener;
                private final EventQueryPeriod defaultQueryPeriod;
                private final EventQueryProfile queryProfileIfExpectingPurchases;
                private final boolean externalFreePurchaseHandlingEnabled;

                private Events(IPrivonorEventListener eventListener,
                               EventQueryPeriod defaultQueryPeriod,
                               EventQueryProfile queryProfileIfExpectingPurchases,
                               boolean externalFreePurchaseHandlingEnabled) {
                    this.eventListener = eventListener;
                    this.defaultQueryPeriod = defaultQueryPeriod;
                    this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                    this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                }

                public static Builder newBuilder() {
                    return new Builder();
                }

                public EventQueryPeriod getDefaultQueryPeriod() {
                    return this.defaultQueryPeriod;
                }

                public IPrivonorEventListener getEventListener() {
                    return this.eventListener;
                }

                public EventQueryProfile getQueryProfileIfExpectingPurchases() {
                    return this.queryProfileIfExpectingPurchases;
                }

                public boolean isExternalFreePurchaseHandlingEnabled() {
                    return this.externalFreePurchaseHandlingEnabled;
                }

                public static final class Builder {
                    /**
                     * Used both as the initial period and as the replacement for any non-positive
                     * value passed to withDefaultQueryPeriodMillis.
                     */
                    public static final long DEFAULT_QUERY_PERIOD_MILLIS = 5000;

                    private IPrivonorEventListener eventListener = null;
                    /**
                     * Boxed Long so null can be set; a null period makes build leave
                     * defaultQueryPeriod null rather than using the default.
                     */
                    private Long defaultQueryPeriodMillis = DEFAULT_QUERY_PERIOD_MILLIS;
                    private EventQueryProfile queryProfileIfExpectingPurchases = null;
                    private boolean externalFreePurchaseHandlingEnabled = false;

                    private Builder() {
                    }

                    public Events build() {
                        // Maps the stored millis to an EventQueryPeriod. For example, null gives
                        // null, 0 or -3 give 5000 from the default constant, and 2000 gives 2000.
                        // The listener and query profile pass through unchanged and may be null.
                        return new Events(
                                this.eventListener,
                                Optional.ofNullable(this.defaultQueryPeriodMillis).map(defaultQueryPeriodMillis -> new EventQueryPeriod(this.defaultQueryPeriodMillis > 0 ? this.defaultQueryPeriodMillis : DEFAULT_QUERY_PERIOD_MILLIS)).orElse(null),
                                this.queryProfileIfExpectingPurchases,
                                this.externalFreePurchaseHandlingEnabled
                        );
                    }

                    public Builder withDefaultQueryPeriodMillis(Long defaultQueryPeriodMillis) {
                        // Takes effect only at build; a later call overwrites an earlier one.
                        this.defaultQueryPeriodMillis = defaultQueryPeriodMillis;
                        return this;
                    }

                    public Builder withEventListener(IPrivonorEventListener eventListener) {
                        // May stay null; build passes it through without checking.
                        this.eventListener = eventListener;
                        return this;
                    }

                    public Builder withExternalFreePurchaseHandlingEnabled(boolean externalFreePurchaseHandlingEnabled) {
                        // Defaults to false when never called.
                        this.externalFreePurchaseHandlingEnabled = externalFreePurchaseHandlingEnabled;
                        return this;
                    }

                    public Builder withQueryProfileIfExpectingPurchases(EventQueryProfile queryProfileIfExpectingPurchases) {
                        // Left null unless set; build does not replace null with a default.
                        this.queryProfileIfExpectingPurchases = queryProfileIfExpectingPurchases;
                        return this;
                    }
                }
            }

            /**
             * Every variant carries the project id through this base constructor. For each
             * variant, exactly one as method returns Optional.of(this) and the rest return empty,
             * and fold relies on that.
             */
            public static abstract class Authentication implements IAuthentication {
                private final ProjectId projectId;

                protected Authentication(ProjectId projectId) {
                    this.projectId = projectId;
                }

                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid) {
                    // Uses NATIVE_DEVICE_ID and does not force logout of existing JWTs; use the
                    // four-argument overload to change either.
                    return forAutoJWT(projectId, loginUuid, ForAutoJWT.DeviceIdGenerationMethod.NATIVE_DEVICE_ID, false);
                }

                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid, ForAutoJWT.DeviceIdGenerationMethod deviceIdGenerationMethod, boolean forceLogoutExistingJWTs) {
                    return new ForAutoJWT(projectId, loginUuid, deviceIdGenerationMethod, forceLogoutExistingJWTs);
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt) {
                    // Passes a null refresher, which ForJWT stores and getRefresher returns as is.
                    return forJWT(projectId, jwt, null);
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt, JWTRefresher refresher) {
                    return new ForJWT(projectId, jwt, refresher);
                }

                public static ForOAuth2 forOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    // The result is a plain ForOAuth2, the only variant whose asForOAuth2 is
                    // non-empty.
                    return new ForOAuth2(projectId, loginUuid, oauth2ClientId);
                }

                public static ForSocialWithOAuth2 forSocial(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId clientId, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                    // Differs from the four-argument forSocial by the client id: with it the
                    // result is ForSocialWithOAuth2, a ForOAuth2 subclass; without it the result
                    // is ForSocial, a direct Authentication subclass.
                    return new ForSocialWithOAuth2(projectId, loginUuid, clientId, socialProvider, socialAccessToken);
                }

                public static ForSocial forSocial(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                    return new ForSocial(projectId, loginUuid, socialProvider, socialAccessToken);
                }

                static ForWidget forWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    // Package-private; the widget locale is always null from this factory, so
                    // getLocale on the result is empty.
                    return new ForWidget(projectId, loginUuid, oauth2ClientId, null);
                }

                /**
                 * These six methods act as type tests without instanceof; a new variant must
                 * override all six so that exactly one is non-empty.
                 */
                public abstract Optional<ForAutoJWT> asForAutoJWT();

                public abstract Optional<ForJWT> asForJWT();

                public abstract Optional<ForOAuth2> asForOAuth2();

                public abstract Optional<ForSocial> asForSocial();

                public abstract Optional<ForSocialWithOAuth2> asForSocialWithOAuth2();

                public abstract Optional<ForWidget> asForWidget();

                /**
                 * @param privonorOAuth2Mapper Mapper for {@link ForOAuth2} authentication.
                 * @param privonorJwtMapper    Mapper for {@link ForJWT} authentication.
                 * @param privonorAutoJwtMapper Mapper for {@link ForAutoJWT} authentication.
                 * @param privonorWidgetMapper Mapper for {@link ForWidget} authentication.
                 * @param socialWithOAuth2Mapper Mapper for {@link ForSocialWithOAuth2} authentication.
                 * @param socialMapper Mapper for {@link ForSocial} authentication.
                 * @param <T>                Return type of the mappers.
                 * @return Result of whichever mapper that appropriate gets invoked.
                 */
                public <T> T fold(Function<ForOAuth2, ? extends T> privonorOAuth2Mapper,
                                  Function<ForJWT, ? extends T> privonorJwtMapper,
                                  Function<ForAutoJWT, ? extends T> privonorAutoJwtMapper,
                                  Function<ForWidget, ? extends T> privonorWidgetMapper,
                                  Function<ForSocialWithOAuth2, ? extends T> socialWithOAuth2Mapper,
                                  Function<ForSocial, ? extends T> socialMapper) {
                    // Tries the variants in this order: OAuth2, JWT, auto JWT, widget, social with
                    // OAuth2, social. Each later branch is passed as a lambda. ForWidget and
                    // ForSocialWithOAuth2 extend ForOAuth2 but return empty from asForOAuth2, so
                    // they reach their own mappers, not the OAuth2 one.
                    return OptionalUtils.or(
                            OptionalUtils.or(
                                    OptionalUtils.or(
                                            OptionalUtils.or(
                                                    OptionalUtils.or(
                                                            asForOAuth2().map(privonorOAuth2Mapper),
                                                            () -> asForJWT().map(privonorJwtMapper)),
                                                    () -> asForAutoJWT().map(privonorAutoJwtMapper)),
                                            () -> asForWidget().map(privonorWidgetMapper))
                                            , () -> asForSocialWithOAuth2().map(socialWithOAuth2Mapper))
                                    , () -> asForSocial().map(socialMapper))
                            .get();
                }

                public ProjectId getProjectId() {
                    // Set once in the base constructor and shared by all variants.
                    return this.projectId;
                }

                public static final class ForJWT extends Authentication {
                    private final JWT jwt;
                    /**
                     * Может быть {@code null}.
                     */
                    private final JWTRefresher refresher;

                    /**
                     * Private, like every variant constructor, so the static factories in
                     * Authentication are the only way to build one.
                     */
                    private ForJWT(ProjectId projectId, JWT jwt, JWTRefresher refresher) {
                        super(projectId);

                        this.jwt = jwt;
                        this.refresher = refresher;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        // The only non-empty as method of ForJWT, which makes fold pick
                        // privonorJwtMapper.
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    public JWT getJwt() {
                        return this.jwt;
                    }

                    public JWTRefresher getRefresher() {
                        return this.refresher;
                    }
                }

                public static final class ForAutoJWT extends Authentication {
                    /**
                     * Chosen by the caller of the four-argument forAutoJWT; the two-argument
                     * overload always picks NATIVE_DEVICE_ID.
                     */
                    public enum DeviceIdGenerationMethod {
                        RANDOM_UUID,
                        NATIVE_DEVICE_ID
                    }

                    private final LoginUuid loginUuid;
                    private final boolean forceLogoutExistingJWTs;
                    private final DeviceIdGenerationMethod deviceIdGenerationMethod;

                    private ForAutoJWT(ProjectId projectId,
                                       LoginUuid loginUuid,
                                       DeviceIdGenerationMethod deviceIdGenerationMethod,
                                       boolean forceLogoutExistingJWTs) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.deviceIdGenerationMethod = deviceIdGenerationMethod;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        // The only non-empty as method here, so fold calls privonorAutoJwtMapper.
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    public DeviceIdGenerationMethod getDeviceIdGenerationMethod() {
                        return this.deviceIdGenerationMethod;
                    }

                    public LoginUuid getLoginUuid() {
                        return this.loginUuid;
                    }

                    /**
                     * Данный флаг отвечает за то, будут ли закрываться все ранее выданные {@link JWT}.
                     */
                    public boolean isForceLogoutExistingJWTs() {
                        return this.forceLogoutExistingJWTs;
                    }
                }

                /**
                 * Not final: ForSocialWithOAuth2 and ForWidget extend it and inherit its login id,
                 * its client id and the empty results of the as methods they do not override.
                 */
                public static class ForOAuth2 extends Authentication {
                    private final LoginUuid loginUuid;
                    private final OAuth2ClientId oauth2ClientId;

                    private ForOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId clientId) {
                        super(projectId);

                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = clientId;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        // The subclasses override this to return empty, so a non-empty result
                        // means a plain ForOAuth2, not one of its subclasses.
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    public OAuth2ClientId getOAuth2ClientId() {
                        return oauth2ClientId;
                    }
                }

                /**
                 * Adds a social provider and token to the OAuth2 fields; it inherits empty results
                 * for auto JWT, JWT, social and widget from ForOAuth2.
                 */
                public static final class ForSocialWithOAuth2 extends ForOAuth2 {
                    private final LoginUtils.SocialProvider socialProvider;
                    private final String socialAccessToken;

                    private ForSocialWithOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId clientId, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                        super(projectId, loginUuid, clientId);
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        // Overridden so fold does not send this instance to the OAuth2 mapper,
                        // which is checked before socialWithOAuth2Mapper.
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.of(this);
                    }

                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }
                }

                /**
                 * Holds its own login id instead of extending ForOAuth2, so it has no client id
                 * and no getOAuth2ClientId.
                 */
                public static final class ForSocial extends Authentication {
                    private final LoginUuid loginUuid;
                    private final LoginUtils.SocialProvider socialProvider;
                    private final String socialAccessToken;

                    private ForSocial(ProjectId projectId, LoginUuid loginUuid, LoginUtils.SocialProvider socialProvider, String socialAccessToken) {
                        super(projectId);

                        this.loginUuid = loginUuid;
                        this.socialProvider = socialProvider;
                        this.socialAccessToken = socialAccessToken;
                    }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForJWT> asForJWT() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForSocial> asForSocial() {
                        // The only non-empty as method here, so fold reaches socialMapper, the
                        // last branch.
                        return Optional.of(this);
                    }

                    @Override
                    public Optional<ForSocialWithOAuth2> asForSocialWithOAuth2() {
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.empty();
                    }

                    public LoginUuid getLoginUuid() {
                        return loginUuid;
                    }

                    public String getSocialAccessToken() {
                        return socialAccessToken;
                    }

                    public LoginUtils.SocialProvider getSocialProvider() {
                        return socialProvider;
                    }
                }

                /**
                 * Inherits the login id and client id from ForOAuth2 and inherits empty results
                 * for auto JWT, JWT, social and social with OAuth2.
                 */
                public static final class ForWidget extends ForOAuth2 {
                    /**
                     * Может быть {@code null}.
                     */
                    private final LocaleInfo locale;

                    /**
                     * Calls the ForOAuth2 constructor for the shared fields; forWidget, the only
                     * caller shown, always passes a null locale.
                     */
                    private ForWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LocaleInfo locale) {
                        super(projectId, loginUuid, oauth2ClientId);

                        this.locale = locale;
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() {
                        // Overridden for the same reason as in ForSocialWithOAuth2: fold checks
                        // OAuth2 first and must not catch widgets.
                        return Optional.empty();
                    }

                    @Override
                    public Optional<ForWidget> asForWidget() {
                        return Optional.of(this);
                    }

                    /**
                     * @return Provided non-{@code null} {@link #locale}, if any.
                     */
                    Optional<LocaleInfo> getLocale() {
                        // Wraps the nullable field so callers get an empty Optional instead of
                        // null.
                        return Optional.ofNullable(this.locale);
                    }
                }
            }
        }
    }
}
