package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The class providing access to the Privonor Login widget used for authenticating the end-user
 * and for refreshing the current login token.
 *
 */
@SuppressWarnings("unused")
public final class LoginPrivonorWidget {
    // region InnerTypes
    /**
     * Represents a set of parameters to be used for the Privonor Login widget.
     *
     */
    public static final class Args {
        private final LoginUuid loginUuid;

        private final OAuth2ClientId oauth2ClientId;

        private final LocaleInfo locale;

        private final OpenMode openMode;

        /**
         * Shortcut constructor for creating an instance containing information necessary for
         * opening the widget.
         *
         * Uses:
         *  locale   := null
         *  openMode := OpenMode.SilentWithInteractiveFallback
         *
         * @param loginUuid     the unique identifier of Privonor Login.
         * @param oauth2ClientId the unique identifier of OAuth2 client.
         */
        public Args(@NonNull LoginUuid loginUuid,
                    @NonNull OAuth2ClientId oauth2ClientId) {
            this(loginUuid, oauth2ClientId, null, OpenMode.SilentWithInteractiveFallback);
        }

        /**
         * The canonical constructor for creating an instance containing information necessary for
         * opening the widget.
         *
         * @param loginUuid     the unique identifier of Privonor Login.
         * @param oauth2ClientId the unique identifier of OAuth2 client.
         * @param locale        the locale to open the widget with. For more information, please, visit {@link LocaleInfo}.
         * @param openMode      the mode specifying the condition of starting an activity (silently, interactively or silently but falling back to interactively).
         */
        public Args(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId,
                    @Nullable LocaleInfo locale, @NonNull OpenMode openMode) {
            this.loginUuid = loginUuid;
            this.oauth2ClientId = oauth2ClientId;
            this.locale = locale;
            this.openMode = openMode;
        }

        /**
         * The locale to open the widget with.
         *
         * For more information, please, visit {@link LocaleInfo}.
         *
         * @return              the locale.
         */
        @Nullable
        public LocaleInfo getLocale() {
            return locale;
        }

        /**
         * The unique identifier of Privonor Login.
         *
         * @return              the unique identifier of Privonor Login.
         */
        @NonNull
        public LoginUuid getLoginUuid() {
            return loginUuid;
        }

        /**
         * The unique identifier of OAuth2 client.
         *
         * @return              the unique identifier of OAuth2 client.
         */
        @NonNull
        public OAuth2ClientId getOAuth2ClientId() {
            return oauth2ClientId;
        }

        /**
         * The mode specifying the condition of starting an activity (silently, interactively or
         * silently but falling back to interactively).
         *
         * For more information, please, visit {@link OpenMode}.
         *
         * @return              the open mode.
         */
        @NonNull
        public OpenMode getOpenMode() {
            return openMode;
        }

        /*package*/ LoginConfig toLoginConfig() {
            // Only the login UUID and client ID reach the XLogin config. Locale and open mode are
            // applied separately in startInternal.
            return AuthUtilsPrivonor.makeLoginConfig(loginUuid, oauth2ClientId);
        }

        /**
         * Replaces the locale value.
         *
         * @param locale the new locale value.
         * @return       the new instance.
         */
        @NonNull
        public Args withLocale(@Nullable LocaleInfo locale) {
            // Each with* method returns a new Args and leaves the receiver unchanged.
            return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
        }

        /**
         * Replaces the login UUID value.
         *
         * @param loginUuid the new login UUID value.
         * @return          the new instance.
         */
        @NonNull
        public Args withLoginUuid(@NonNull LoginUuid loginUuid) {
            return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
        }

        /**
         * Replaces the OAuth2 client ID value.
         *
         * @param oauth2ClientId the new OAuth2 client ID value.
         * @return               the new instance.
         */
        @NonNull
        public Args withOAuth2ClientId(@NonNull OAuth2ClientId oauth2ClientId) {
            return new Args(getLoginUuid(), oauth2ClientId, getLocale(), getOpenMode());
        }

        /**
         * Replaces the open mode value.
         *
         * @param openMode the new open mode value.
         * @return         the new instance.
         */
        @NonNull
        public Args withOpenMode(@NonNull OpenMode openMode) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
        }
    }

    /**
     * Defines the condition of starting an activity (silently, interactively or silently but
     * falling back to interactively).
     *
     */
    @RequiresApi(26)
    public enum OpenMode {
        /**
         * Means only the current login information is used. If none is present, the operation
         * ends with a failure.
         */
        Silent,

        /**
         * Means the current login information is used. If none is present, the widget will be
         * opened.
         */
        SilentWithInteractiveFallback,

        /**
         * Means the widget will always be opened.
         */
        Interactive,
    }
    // endregion

    @NonNull
    private static Either<Error, LoginInfo> makeResultForCurrentToken() {
        // This is Left when XLogin holds no current token. The refresh token is included only if
        // XLogin says it can refresh. XLogin's expiry is in seconds and Date needs milliseconds,
        // for example 90 becomes 90000. With no expiry the date is null.
        return AuthUtilsPrivonor.getCurrentAuthToken()
                .mapRight(token -> new LoginInfo(token,
                        XLogin.canRefreshToken() ? XLogin.getRefreshToken() : null,
                        Optional.ofNullable(XLogin.getTokenExpireTime())
                                .map(time -> new Date(time * 1000))
                                .orElse(null)));
    }

    /**
     * Makes an attempt to perform a refresh of the current session's auth token.
     *
     * If the refresh fails, the implementation uses the value of the {@code startOnFailure}
     * parameter to decide which to choose - start the widget or end with failure.
     *
     * If a refresh attempt was indeed made and succeeded, the updated auth token will be returned
     * in the {@link LoginInfo} wrapped into the {@link Either} result value on the right side.
     *
     * <b>Note:</b> the operation fails without a refresh attempt if the passed login information
     * holds no refresh token.
     *
     * <b>Note:</b> the passed consumer will be invoked on the main thread.
     *
     * @param loginInfo            the login information holding a token and other data.
     * @param activityContext      the activity context to be used for the widget to potentially start in.
     * @param widgetArgs           the widget startup parameters.
     * @param startOnFailure       {@code true} to open the widget in case a refresh was unsuccessful. {@code false} otherwise.
     * @param onResult             the consumer of the operation's result.
     */
    public static void refreshToken(@NonNull LoginInfo loginInfo,
                                    @NonNull Context activityContext,
                                    @NonNull LoginPrivonorWidget.Args widgetArgs,
                                    boolean startOnFailure,
                                    @NonNull final Consumer<Either<Error, LoginInfo>> onResult) {
        // This future is completed either on the main thread inside the scheduled block or by the
        // XLogin callbacks.
        var future = new CompletableFuture<Either<Error, LoginInfo>>();

        // All XLogin calls below run on the main thread.
        MainThreadScheduler.schedule(() -> {
            var refreshToken = loginInfo.getRefreshToken();
            if (refreshToken.isPresent()) {
                var watch = new StartStopWatch();
                try {
                    // XLogin is initialised from widgetArgs before the passed token data is
                    // written into it and refreshed.
                    XLogin.init(activityContext, widgetArgs.toLoginConfig());
                    watch.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);

                    // A missing expiry is sent as the current time. Dividing by 1000 truncates to
                    // whole seconds, for example 1500 ms becomes 1.
                    final Date expiryTime = loginInfo.getTokenExpiryTime().orElseGet(Date::new);
                    Logger.debug(String.format(Locale.getDefault(), "[RefreshToken] Updating token data (expiryTime=%s)", expiryTime));
                    XLogin.setTokenData(loginInfo.getToken().getToken(),
                            refreshToken.get(),
                            expiryTime.getTime() / 1000L);

                    // This is checked after the token data is written. If it returns false, the
                    // future fails without contacting Privonor.
                    if (XLogin.canRefreshToken()) {
                        XLogin.refreshToken(new RefreshTokenCallback() {
                            @Override
                            public void onError(Throwable throwable, String errorMessage) {
                                var privonorFailure = Error.forThrowable(
                                    String.format(Locale.getDefault(),
                                        "Received a failure callback from Privonor:\n%s",
                                        errorMessage
                                    ),
                                    throwable
                                );

                                Logger.error(privonorFailure.withPrefix("[RefreshToken]"));
                                FutureUtils.completeAsLeft(future, privonorFailure);
                            }

                            @Override
                            public void onSuccess() {
                                Logger.debug("[RefreshToken] Received a success callback from Privonor");
                                // The result is read back from XLogin, so it carries the refreshed
                                // token rather than the one passed in.
                                future.complete(makeResultForCurrentToken());
                            }
                        });
                    } else {
                        FutureUtils.completeAsError(future, "The login token cannot be refreshed due to the invalid refresh data");
                    }
                } catch (Exception exception) {
                    Logger.errorD("Failed to refresh the login token", exception);
                    FutureUtils.completeAsError(future, "Failed to refresh the login token", exception);
                }
            } else {
                FutureUtils.completeAsError(future, "A valid refresh token is required to be able to refresh the login token");
            }
        });

        // Any Left outcome triggers the fallback: a missing refresh token, a refresh that is not
        // possible, an Privonor error or an exception. startInternal still honours widgetArgs' open
        // mode. In the silent modes it first returns XLogin's current token, if one exists, before
        // opening the widget.
        final var result = FutureUtils.flatMapLeft(future, failure -> {
            if (startOnFailure) {
                return startInternal(activityContext, widgetArgs);
            } else {
                return FutureUtils.completedAsLeft(failure);
            }
        });

        // The consumer always runs on the main thread, whichever thread completed the result.
        FutureUtils.ifCompleted(result, either -> MainThreadScheduler.schedule(() -> onResult.accept(either)));
    }

    /**
     * Starts the Privonor Login widget and returns its result via the consumer wrapped into an
     * {@link com.privonor.android.mobile.Either} instance.
     *
     * <b>Note:</b> the passed consumer will be invoked on the main thread.
     *
     * @param activityContext the activity context to be used as the widget's launcher.
     * @param widgetArgs      the widget startup parameters.
     * @param onResult        the consumer of the operation's result.
     */
    public static void start(@NonNull Context activityContext,
        @NonNull LoginPrivonorWidget.Args widgetArgs,
        @NonNull final Consumer<Either<Error, LoginInfo>> onResult) {
        FutureUtils.ifCompleted(startInternal(activityContext, widgetArgs), either ->
            MainThreadScheduler.schedule(() -> onResult.accept(either)));
    }

    @NonNull
    /*package*/
    static CompletableFuture<Either<Error, LoginInfo>> startInternal(
        @NonNull Context activityContext,
        @NonNull LoginPrivonorWidget.Args widgetArgs) {
        // CompletableFuture keeps only its first completion. If several callbacks below fire, the
        // first outcome wins.
        final CompletableFuture<Either<Error, LoginInfo>> future = new CompletableFuture<>();

        MainThreadScheduler.schedule(() -> {
            // One watch is stopped at each stage, so each log line reports the time from the start
            // of this block.
            final StartStopWatch watch = new StartStopWatch();
            // ProxyActivity.open needs an Activity. Any other context fails here without opening
            // anything.
            if (activityContext instanceof Activity) {
                try {
                    final Activity activity = (Activity) activityContext;

                    XLogin.init(activityContext, widgetArgs.toLoginConfig());
                    watch.stop(false, "Initialized XLogin", Logger::debug);

                    var openWidget = true;
                    // Silent and SilentWithInteractiveFallback first try XLogin's current token.
                    // If a token is found, the widget is skipped. If none is found, Silent fails
                    // and SilentWithInteractiveFallback opens the widget. Interactive always opens
                    // it.
                    if (widgetArgs.getOpenMode() == LoginPrivonorWidget.OpenMode.Silent || widgetArgs.getOpenMode() == LoginPrivonorWidget.OpenMode.SilentWithInteractiveFallback) {
                        final Optional<LoginInfo> loginInfo = makeResultForCurrentToken().asRight();
                        if (loginInfo.isPresent()) {
                            openWidget = false;
                            FutureUtils.completeAsRight(future, loginInfo.get());
                        } else if (widgetArgs.getOpenMode() != LoginPrivonorWidget.OpenMode.SilentWithInteractiveFallback) {
                            openWidget = false;
                            FutureUtils.completeAsError(future, "Were unable to login silently as no valid login information was present");
                        }
                    }

                    if (openWidget) {
                        ProxyActivity.open(activity, new ProxyActivity.IListener() {
                            @Override
                            public void onProxyActivityClosed(ProxyActivity.Result result) {
                                watch.stop(false, "Closed the authentication widget's proxy activity", Logger::debug);

                                // A null result means the proxy activity closed without a result
                                // to pass to XLogin.
                                if (result != null) {
                                    XLogin.finishAuthWithPrivonorWidget(activity,
                                            result.getRequestCode(),
                                            result.getCode(),
                                            result.getData(),
                                            new FinishPrivonorWidgetAuthCallback() {
                                                @Override
                                                public void onAuthCancelled() {
                                                    Logger.verbose("Authentication via the widget has been canceled.");

                                                    watch.stop(false, "Authentication widget cancelled", Logger::debug);

                                                    FutureUtils.completeAsError(future, "Authentication using the widget has been canceled.");
                                                }

                                                @Override
                                                public void onAuthError(Throwable throwable, String message) {
                                                    watch.stop(false, "Authentication widget failed", Logger::debug);

                                                    FutureUtils.completeAsError(future, String.format(Locale.getDefault(), "Authentication using the widget has failed (%s).", message), throwable);
                                                }

                                                @Override
                                                public void onAuthSuccess() {
                                                    Logger.verbose("Authentication using the widget has been successful.");

                                                    watch.stop(false, "Authentication widget succeeded", Logger::debug);

                                                    future.complete(makeResultForCurrentToken());
                                                }
                                            });
                                } else {
                                    FutureUtils.completeAsError(future, "Privonor Login activity closed unexpectedly.");
                                }
                            }

                            @Override
                            public void onProxyActivityOpened(Activity proxyActivity) {
                                watch.stop(false, "Opened a proxy activity for authentication widget", Logger::debug);

                                // This is null when Args has no locale. Otherwise the LocaleInfo's
                                // toString form is passed to XLogin.
                                @Nullable
                                final var locale = Optional.ofNullable(widgetArgs.getLocale())
                                    .map(LocaleInfo::toString)
                                    .orElse(null);

                                // The widget is started from the proxy activity, not the caller's
                                // activity. Its outcome returns through onProxyActivityClosed,
                                // which finishes the authentication.
                                XLogin.startAuthWithPrivonorWidget(proxyActivity, new StartPrivonorWidgetAuthCallback() {
                                    @Override
                                    public void onAuthStarted() {
                                        // Opening does not complete the future. Completion waits
                                        // for the proxy activity to close.
                                        Logger.verbose("Authentication widget has been successfully opened.");

                                        watch.stop(false, "Opened an authentication widget", Logger::debug);
                                    }
    
                                    @Override
                                    public void onError(Throwable throwable, String message) {
                                        // This completes the future early. A later close of the
                                        // proxy activity cannot change the outcome.
                                        FutureUtils.completeAsError(future, String.format(Locale.getDefault(), "Failed to open authentication widget (%s)", message), throwable);
                                    }
                                }, locale);
                            }
                        });
                    }
                } catch (Exception exception) {
                    // Only failures raised synchronously in this block land here. Failures inside
                    // the proxy or XLogin callbacks do not.
                    Logger.errorD("Failed to start a proxy activity for the authentication widget.", exception);
                    FutureUtils.completeAsError(future, "Failed to start a proxy activity for the authentication widget.", exception);
                }
            } else {
                Logger.errorD("Failed to open the authentication widget due to the passed context not being a valid activity.");
                FutureUtils.completeAsError(future, "Failed to open the authentication widget due to the passed context not being a valid activity.");
            }
        });

        return future;
    }
}
