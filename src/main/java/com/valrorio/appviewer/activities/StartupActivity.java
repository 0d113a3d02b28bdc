/*
 * Starts the app behind a splash screen and decides where the user goes. It runs in two EventBus
 * phases keyed by StartupEvent.finishedLogin. The login phase may leave through a browser OAuth
 * code flow, which finishes this activity; the result comes back as a new launch whose onStart
 * hands the intent to handleAuthResponse. The ssoInfo and authService fields carry login state
 * between these steps, and dataUri carries the filtered deep link into app search and
 * shared-location loading. Every error path ends in a non-cancelable dialog that finishes the
 * activity.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.LoginRequest;
import com.valrorio.appviewer.events.SharedLocationLoader;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.requests.NearbyAppsQuery;
import com.valrorio.appviewer.requests.SsoInfoRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.LocationFinder;
import com.valrorio.appviewer.utils.LocationServiceUtil;
import com.valrorio.appviewer.utils.SessionHelper;
import com.valrorio.appviewer.utils.UrlParams;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.StatusBarHelper;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.gms.location.LocationResult;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.squareup.leakcanary.RefWatcher;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launch screen that drives startup in order. onStart checks location permission, proceedToApp
 * posts StartupEvent(false), onStartupEvent runs SSO login, and a successful login posts
 * StartupEvent(true), which routes to an app or location. Events reach this activity only between
 * onStart and onStop.
 */
public class StartupActivity extends Activity implements LocationFinder.LocationFinderListener {
    
    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("StartupActivity");

    /**
     * Shared fallback location at latitude and longitude 0, used when permission is missing or no
     * fix arrives. loadNearbyApps compares against this exact instance by reference to tell a real
     * fix from the fallback.
     */
    private static final Location DEFAULT_LOCATION = new Location(LocationManager.GPS_PROVIDER);
    static {
        DEFAULT_LOCATION.setLongitude(0.0);
        DEFAULT_LOCATION.setLatitude(0.0);
    }

    private CircleProgressBar progressBar;

    /**
     * Runs the 3-second fallback queued by startLocationSearch. loadNearbyApps clears all of its
     * pending callbacks so the fallback cannot start a second query.
     */
    private Handler handler = new Handler();
    /**
     * Deep link from the launching intent, set in onStartupEvent and nulled there when its scheme
     * is not the app's own. loadNearbyApps and openSharedLocation read it later.
     */
    private Uri dataUri;
    private LocationFinder locationFinder;

    /**
     * Created in startSsoLogin, loginWithSso or handleAuthResponse; disposed in onDestroy.
     */
    private AuthorizationService authService;
    /**
     * Set by loginWithSso. A launch that only handles the browser result may reach
     * handleAuthResponse with this still null, so that method reads the stored copy instead.
     */
    private SsoInfo ssoInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // One fixed black value colors both the background and the progress spinner.
        int splashColor = Color.parseColor("#000000");

        View bgView = findViewById(R.id.startup_background);
        bgView.setBackgroundColor(splashColor);

        progressBar = findViewById(R.id.startup_progress);
        progressBar.setColorSchemeColors(splashColor);

        ImageView splashView = findViewById(R.id.startup_splash);
        splashView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.splash));
        
        // Lets content draw behind the status bar; together with the transparent status bar color
        // set next, the splash fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        StatusBarHelper.setStatusBarColor(StartupActivity.this,
                ContextCompat.getColor(getApplicationContext(), R.color.transparent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(authService != null){
            authService.dispose();
        }
        // The application may return no watcher, hence the check. When one is present, it watches
        // this destroyed activity so it can be reported if it is not collected.
        RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    private void showLocationPicker() {
        // Passes the launch intent's raw data, not the scheme-filtered dataUri.
        Intent locationPickerIntent = new Intent(this, StartupShowLocationsActivity.class);
        locationPickerIntent.setData(getIntent().getData());
        startActivity(locationPickerIntent);
    }

    /**
     * Handles both startup phases. With finishedLogin false it starts login and returns. With true
     * it routes by priming state and app type. The deep link is re-read from the intent on every
     * call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartupEvent(StartupEvent startupEvent) {

        dataUri = getIntent().getData();
        LOG.info("Trying to open link: %s", dataUri != null ? dataUri.toString() : "null");

        // Only links using the app's own url_scheme survive. A link with an empty scheme is also
        // kept, while any other scheme is dropped so routing ignores it.
        if (dataUri != null && !Strings.isNullOrEmpty(dataUri.getScheme()) && !dataUri.getScheme().equals(getString(R.string.url_scheme))) {
            LOG.info("Trying to open a link with a wrong scheme (%s)", dataUri.getScheme());
            dataUri = null;
        }

        // Login phase. For example, SsoInfo saved 9 minutes ago gives an age of 540,000 ms, which
        // is within the 600,000 ms limit and is reused. One saved 11 minutes ago gives 660,000 ms
        // and triggers loadSsoConfig.
        if(!startupEvent.finishedLogin) {
            SsoInfo info = WhitelabelPrefsManager.getInstance().getSsoInfo();
            if(info != null &&
                    !Strings.isNullOrEmpty(info.getAuthorizationEndpoint()) &&
                    !Strings.isNullOrEmpty(info.getTokenEndpoint()) &&
                    !Strings.isNullOrEmpty(info.getClientId()) &&
                    info.getSavedAt() != null &&
                    (new Date().getTime() - info.getSavedAt().getTime() <= (1000 * 60 * 10))) {
                    // cached SSO info is reused for up to 10 minutes
                loginWithSso(info);
            } else {
                loadSsoConfig();
            }
            // Returning here makes routing wait for the second event, which is posted only after a
            // successful login.
            return;
        }

        if (WhitelabelPrefsManager.getInstance().isPrimed()) {
            // primed app! jump to callback activity w/ returned data if applicable
            if (getIntent() != null) {
                // Clearing the action and data stops a later onStart or onStartupEvent from
                // reprocessing an auth action or deep link. The link already copied into dataUri
                // goes to MobilePrimingActivity instead.
                getIntent().setAction(null);
                getIntent().setData(null);
            }
            Intent primingIntent = new Intent(StartupActivity.this, MobilePrimingActivity.class);
            primingIntent.setData(dataUri);
            startActivity(primingIntent);
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            // Single-location apps skip the search and open the configured editor key directly.
            openSharedLocation(MeridianApplication.getAppEditorKey());
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // Multi-location apps search for nearby apps, with or without a real position fix.
            if (ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // without location permission, search around the default location
                loadNearbyApps(DEFAULT_LOCATION);
            } else {
                startLocationSearch();
            }
        } else {
            // must not be configured properly!
            LOG.error("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 201:
                // Only the first entry, fine location, is checked. On Android 10 and later the
                // array also holds background location, whose answer is not considered. Empty
                // results from a cancelled request count as a denial.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    checkLocationPermission();
                    // The break stops proceedToApp from running twice, since
                    // checkLocationPermission already calls it once permission is granted.
                    break;
                }
                // On denial, startup continues without permission; onStartupEvent later searches
                // around DEFAULT_LOCATION.
                proceedToApp();
                break;
        }

        if(requestCode == 3){
            checkLocationPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers before anything below can post, so the first StartupEvent is received. The
        // check avoids a double registration when onStart runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Intent intent = getIntent();
        if(intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Successful browser result. It is handled only once per intent, marked by the
                    // USED_INTENT extra, so the code is not redeemed again when the same intent
                    // sees onStart after returning to the screen. Returning early skips session
                    // init and the permission check.
                    case "com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE":
                        if (!intent.hasExtra("USED_INTENT")) {
                            handleAuthResponse(intent);
                            intent.putExtra("USED_INTENT", true);
                        }
                        return;
                    // A cancelled or failed authorization simply closes the launch screen.
                    case "com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE":
                        progressBar.setVisibility(View.GONE);
                        finish();
                        return;
                }
            }
            Uri uri = getIntent().getData();
            // A launch that carries the OAuth redirect scheme directly is not a normal startup and
            // just finishes.
            if (uri != null && !Strings.isNullOrEmpty(uri.getScheme()) &&
                    uri.getScheme().equalsIgnoreCase(Uri.parse("com.valrorio.meridiantest://redirect_oauth").getScheme())) {
                LOG.info("Got intent with redirect (%s)", uri.getScheme());
                finish();
                return;
            }
        }
        // Normal launch: logs the analytics event, starts the session helper, then runs the
        // permission check, which leads on to proceedToApp.
        MeridianAnalytics.event("Application", "Launch");
        SessionHelper.initSession(getApplicationContext());
        checkLocationPermission();
    }

    private void proceedToApp(){
        // When the location service is already on, startup moves straight to the login phase.
        // Otherwise the spinner is hidden while the user is asked to enable it, and startup
        // continues only if the request succeeds. A refusal posts nothing, so the screen stays as
        // it is.
        if(LocationServiceUtil.isLocationServiceRunning(this)){
            StartupEvent.of(false).post();
        }
        else{
            progressBar.setVisibility(View.GONE);
            LocationServiceUtil.requestLocationService(this, new LocationServiceUtil.ServiceCallback() {
                @Override
                public void onServiceChecked(boolean locationRequestSucceeded) {
                    if(locationRequestSucceeded){
                        progressBar.setVisibility(View.VISIBLE);
                        // Cancels the outstanding service request before moving on; onStop does
                        // the same if the screen is left first.
                        LocationServiceUtil.cancelLocationRequest(StartupActivity.this);
                        StartupEvent.of(false).post();
                    }
                }
            });
        }
    }


    /**
     * Fetches SSO settings for the org-level app id in multi-location apps, or the editor key id
     * otherwise, and passes the multi-location flag to the request. All pages are collected, but
     * only the first entry is used.
     */
    private void loadSsoConfig() {
        String appId;
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            appId = MeridianApplication.getAppId();
        } else {
            appId = MeridianApplication.getAppEditorKey().getId();
        }

        SsoInfoRequest.SsoRequest request = new SsoInfoRequest.SsoRequest();
        request.configure(appId, MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION);
        request.setListener(new MeridianRequest.PageListener<List<SsoInfo>>() {
            // Pages arrive through onResponse and are merged here; onComplete runs once the last
            // page has been received.
            List<SsoInfo> results = new ArrayList<SsoInfo>();

            @Override
            public void onResponse(List<SsoInfo> response) {
                results.addAll(response);
            }

            @Override
            public void onComplete() {
                // No results, or a first result without a client id, means SSO is unavailable and
                // ends startup through the error dialog. isFinishing prevents showing a dialog on
                // a closing activity.
                if (results.size() == 0 || Strings.isNullOrEmpty(results.get(0).getClientId())) {
                    LOG.warn("Looking for SSO but none available");
                    if (!isFinishing()) {
                        showErrorDialog(getString(R.string.wl_error_generic));
                    }
                } else {
                    SsoInfo ssoInfo = results.get(0);
                    LOG.info("Using sso %s", ssoInfo);
                    // Stored so onStartupEvent can reuse it on a later launch and
                    // handleAuthResponse can read it back in a new instance.
                    WhitelabelPrefsManager.getInstance().setSsoInfo(ssoInfo);
                    loginWithSso(ssoInfo);
                }
            }
        });
        request.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                LOG.warn("Error getting SSO information", throwable);
                // Only the spinner is hidden; no dialog appears and the activity stays open.
                progressBar.setVisibility(View.GONE);
            }
        });
        request.build().sendRequest();
    }

    /**
     * Builds an authorization-code request to the SsoInfo endpoints with the fixed redirect URI
     * and opens it in a browser through AppAuth. The outcome returns as one of two custom actions
     * on a new launch of this activity.
     */
    private void startSsoLogin(final SsoInfo ssoInfo) {

        // No registration endpoint is supplied; only the authorization and token endpoints are
        // used.
        AuthorizationServiceConfiguration authServiceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(ssoInfo.getAuthorizationEndpoint()),
                Uri.parse(ssoInfo.getTokenEndpoint()), null);
        String clientId = ssoInfo.getClientId();
        Uri uri = Uri.parse("com.valrorio.meridiantest://redirect_oauth");
        AuthorizationRequest authRequest;

        // A malformed URI or a builder validation error lands in the catch below. The user then
        // sees a dialog whose OK button finishes the activity.
        try {

            AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                    authServiceConfig, clientId, "code", uri);

            authRequestBuilder.setScopes(new String[]{"openid profile email"});
            // A saved login hint, when present, is sent so the authorization server can prefill
            // the account.
            String loginHint = WhitelabelPrefsManager.getInstance().getLoginHint();
            if (loginHint != null) {
                authRequestBuilder.setLoginHint(loginHint);
            }
            authRequest = authRequestBuilder.build();

        } catch (Exception ex) {
            LOG.warn("Error starting SSO", ex);
            // show alert
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setCancelable(false);
            errorDialog.setTitle(getString(R.string.account_error));
            errorDialog.setMessage(getString(R.string.account_no_SSO_config));
            errorDialog.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog alertDialog = errorDialog.create();
            alertDialog.show();
            return;
        }

        // Any earlier service is disposed before the replacement is created, so only one is held
        // at a time.
        if (authService != null) {
            authService.dispose();
        }
        authService = new AuthorizationService(this);
        Intent authIntent = new Intent(this, StartupActivity.class);
        authIntent.setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
        // The deep link rides along on the completion intent, so it survives the browser round
        // trip into handleAuthResponse's launch.
        authIntent.setData(getIntent().getData());

        // Both pending intents target this activity and are told apart by their action when they
        // fire.
        PendingIntent completionIntent = PendingIntent.getActivity(
                this,
                authRequest.hashCode(),
                authIntent,
                0);
        Intent cancelIntent = new Intent(this, StartupActivity.class);
        cancelIntent.setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE");
        PendingIntent failedIntent = PendingIntent.getActivity(
                this,
                authRequest.hashCode(),
                cancelIntent,
                0);
        try {
            authService.performAuthorizationRequest(
                    authRequest,
                    completionIntent,
                    failedIntent);
            // Finishing here means the browser result arrives through the completion intent as a
            // new launch, not to this instance.
            finish();
        } catch (ActivityNotFoundException ex) {
            LOG.warn("No suitable browser is available", ex);
            showErrorDialog(getString(R.string.no_browsers_for_SSO_login_error));
        }
    }

    /**
     * Exchanges the authorization code for tokens and saves the AuthState. It then starts a
     * backend session, either through the exchange URL or from the id token. Once the session is
     * ready it posts the logged-in StartupEvent. Each failure shows a dialog that finishes the
     * activity.
     */
    private void handleAuthResponse(Intent intent) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        // The AuthState combines the response and the exception, so the stored state records
        // either outcome.
        final AuthState authState = new AuthState(response, ex);
        if (response != null) {
            if (authService == null) {
                authService = new AuthorizationService(this);
            }
            if (ssoInfo == null) {
                ssoInfo = WhitelabelPrefsManager.getInstance().getSsoInfo();
            }
            // Final copy of the service for use inside the callback.
            final AuthorizationService service = authService;
            AuthorizationService.TokenResponseCallback callback = new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse,
                              AuthorizationException authException) {
                    authState.update(tokenResponse, authException);
                    // The state is saved before errors are checked, so the stored copy also
                    // reflects a failed exchange; loginWithSso reads it on a later launch.
                    WhitelabelPrefsManager.getInstance().setAuthState(authState);
                    if (authException != null) {
                        LOG.error("Token Exchange failed", authException);
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(StartupActivity.this);
                        errorDialog.setCancelable(false);
                        errorDialog.setTitle(getString(R.string.account_error));
                        errorDialog.setMessage(getString(R.string.account_error_logging_in) +
                                "(" + authException.getLocalizedMessage() + ")");
                        errorDialog.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        AlertDialog alertDialog = errorDialog.create();
                        alertDialog.show();
                    } else {
                        if (tokenResponse != null) {
                            LOG.debug("Token response: refresh token %s",
                                    Strings.isNullOrEmpty(tokenResponse.refreshToken) ? "none" : "received");
                            UserSession userSession = UserSession.fromAuthState(tokenResponse);
                            MeridianApplication.setAuthInfo(userSession);
                            if(!Strings.isNullOrEmpty(tokenResponse.refreshToken)){
                                // Milliseconds until the access token expires. AuthState's expiry
                                // is preferred, then the response's own; with neither, the value
                                // stays 0. For example, an expiry of now + 3,600,000 gives
                                // 3,600,000.
                                long timeToExpires = 0;
                                if(authState.getAccessTokenExpirationTime() == null) {
                                    if (tokenResponse.accessTokenExpirationTime != null) {
                                        timeToExpires = tokenResponse.accessTokenExpirationTime - System.currentTimeMillis();
                                    }
                                } else {
                                    timeToExpires = authState.getAccessTokenExpirationTime() - System.currentTimeMillis();
                                }
                                // Expiry is scheduled only when a refresh token was received.
                                SessionHelper.scheduleSessionExpiry(getApplicationContext(), timeToExpires);
                            }

                            SessionHelper.SessionReadyCallback callback = new SessionHelper.SessionReadyCallback() {
                                @Override
                                public void onSessionReady(UserInfo userInfo) {
                                    // Null user info ends the flow with no event and no dialog.
                                    if(userInfo != null) {
                                        SsoInfo ssoInfo = WhitelabelPrefsManager.getInstance().getSsoInfo();
                                        SessionHelper.saveSession(authState.getAccessToken(), userInfo.getEmail(), ssoInfo == null ? null : ssoInfo.getSessionTag());
                                        MeridianApplication.setUserInfo(userInfo);
                                        WhitelabelPrefsManager.getInstance().setPendingLink(null);
                                        // Starts the routing phase; this activity receives it
                                        // because it registered in onStart.
                                        StartupEvent.of(true).post();
                                        MeridianAnalytics.logLifeCycleEvent("application_login", "Application Login");
                                    }
                                }

                                @Override
                                public void onSessionFailed() {
                                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(StartupActivity.this);
                                    errorDialog.setCancelable(false);
                                    errorDialog.setTitle(getString(R.string.account_error));
                                    errorDialog.setMessage(getString(R.string.account_error_logging_in));
                                    errorDialog.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                    AlertDialog alertDialog = errorDialog.create();
                                    alertDialog.show();
                                }
                            };
                            String idToken = tokenResponse.idToken;
                            // A configured exchange URL takes priority and uses the whole
                            // AuthState. Otherwise the id token is exchanged. If neither is
                            // available, an error dialog ends startup.
                            if (!Strings.isNullOrEmpty(ssoInfo.getExchangeUrl())) {
                                SessionHelper.exchangeToken(authState, service, ssoInfo, callback);
                            } else {
                                if (idToken != null) {
                                    SessionHelper.exchangeCode(idToken, ssoInfo, callback);
                                } else {
                                    if (!isFinishing()){
                                        showErrorDialog(getString(R.string.account_error_logging_in));
                                    }
                                }
                            }
                        }
                    }
                }
            };
            String clientSecret = "";
            if (!Strings.isNullOrEmpty(clientSecret)) {
                ClientSecretBasic clientAuthentication = new ClientSecretBasic(clientSecret);
                service.performTokenRequest(response.createTokenExchangeRequest(), clientAuthentication, callback);
            } else {
                service.performTokenRequest(response.createTokenExchangeRequest(), callback);
            }

        } else {
            // With no response, the intent carried only an authorization error, which is logged
            // before the dialog.
            LOG.debug("Login failed", ex);
            showErrorDialog(getString(R.string.account_error_logging_in));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters so events posted while stopped are not delivered here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Location work stops whenever the screen is not visible; it is restarted only by a new
        // StartupEvent.
        LocationServiceUtil.cancelLocationRequest(this);
        stopLocationFinder();
    }

    private void checkLocationPermission() {
        // An unprimed app without fine location permission asks for it with request code 201,
        // adding background location on Android 10 (Q) and later. The answer returns through
        // onRequestPermissionsResult. In every other case startup proceeds at once.
        if (!WhitelabelPrefsManager.getInstance().isPrimed()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] foregroundPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION} : foregroundPermissions, 201);
            } else {
                proceedToApp();
            }
        } else {
            // primed apps skip the permission request
            proceedToApp();
        }
    }

    private void stopLocationFinder() {
        // Does nothing when no search has been started.
        if (locationFinder != null) {
            locationFinder.stop();
        }
    }

    private void startLocationSearch() {
        // Fixes arrive through onLocationResult. If none is accepted within 3000 ms, the delayed
        // runnable loads apps with a null location, which loadNearbyApps replaces with
        // DEFAULT_LOCATION. The fallback runs only while permission is still granted.
        try {
            // start location search
            locationFinder = new LocationFinder();
            locationFinder.start(getApplicationContext(), this);
    
            // if this doesn't call back within 3 seconds, just use null and try to load
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        refreshLocationAndLoad(null);
                    }
                }
            }, 3000);
        } catch (SecurityException se) {
            // Starting location updates can throw when permission has been withdrawn; the search
            // is then simply not started.
            LOG.error("Got unexpected security exception", se);
        }
    }

    /**
     * Queries apps near the location and rebuilds the global app list from all pages. It then
     * routes to one of these: a sharing link's locations, an app matching the link host, the first
     * result for a real fix, an error when empty, the only app, or the picker.
     */
    private void loadNearbyApps(final Location location) {
        stopLocationFinder();
        // Drops the pending 3-second fallback so a later timer cannot start a second query.
        handler.removeCallbacksAndMessages(null);
    
        NearbyAppsQuery.NearbyAppsRequest request = new NearbyAppsQuery.NearbyAppsRequest();
        request.setAppId(MeridianApplication.getAppId());
        request.setContext(this);
        request.setLocation(location != null ? location : DEFAULT_LOCATION);
        request.setListener(new MeridianRequest.PageListener<List<AppEntry>>() {
            
            List<AppEntry> results = new ArrayList<AppEntry>();
    
            @Override
            public void onResponse(List<AppEntry> response) {
                results.addAll(response);
            }
    
            @Override
            public void onComplete() {

                // The global list is cleared before refilling, so it holds only this query's
                // results.
                MeridianApplication.clearApps();
                EditorKey linkedAppEditorKey = null;

                for (AppEntry app : results) {
                    MeridianApplication.addApp(app);
                    if (dataUri != null) {
                        // A link host matches an app by location slug or editor key id; when
                        // several match, the last one wins.
                        if (app.getLocation().getSlug().equals(dataUri.getHost()) ||
                                app.getLocation().getEditorKey().getId().equals(dataUri.getHost())) {
                            linkedAppEditorKey = app.getLocation().getEditorKey();
                        }
                    }
                }

                if (dataUri != null) {
                    // Host and path are joined. For example, a link with host meridian and path
                    // /sharing gives meridian/sharing and takes this branch.
                    String checkPath = dataUri.getHost() + dataUri.getPath();
                    if (checkPath.startsWith("meridian/sharing")) {
                        String urlLocations = UrlParams.getParam(dataUri.toString(), "locations");
                        // Opens the locations parameter unless it equals the current editor id; a
                        // missing parameter or a match falls through to the normal choice.
                        if (urlLocations != null && (MeridianApplication.getEditorIdOrEmpty(false) == null
                                || !MeridianApplication.getEditorIdOrEmpty(false).equals(urlLocations))) {
                            openSharedLocation(EditorKey.forApp(urlLocations));
                            return;
                        }
                    }
                }
                if (dataUri != null) {
                    MeridianAnalytics.setUrl(dataUri.getPath());
                }
                if (linkedAppEditorKey != null) { // dataUri specifies app key
                    openSharedLocation(linkedAppEditorKey);
                } else if (location != null && location != DEFAULT_LOCATION && results.size() > 0) { // location found
                    openSharedLocation(results.get(0).getLocation().getEditorKey());
                } else if (results.size() == 0) { // no locations
                    showErrorDialog(getString(R.string.whitelabel_error_loading_locations));
                } else if (results.size() == 1) { // single location
                    openSharedLocation(results.get(0).getLocation().getEditorKey());
                } else { // more than one location
                    showLocationPicker();
                }
            }
        });
        request.setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable throwable) {
                LOG.warn("Error searching nearby apps", throwable);
                // A failed search ends startup with the loading error, unless the activity is
                // already finishing.
                if (!isFinishing()){
                    showErrorDialog(getString(R.string.whitelabel_error_loading_locations));
                }
            }
        });
        request.build().sendRequest();
    }

    private void refreshLocationAndLoad(final Location location) {
        // Called with null by the 3-second fallback.
        stopLocationFinder();
        loadNearbyApps(location);
    }

    /**
     * Loads the location for the key and, once loaded and a user is known, starts location sharing
     * for it and posts a login. If the saved sharing user's name matches the SSO name, its
     * credentials are reused. Otherwise the old user is cleared and a new one gets a random
     * password. A load failure does nothing here.
     */
    private void openSharedLocation(final EditorKey key) {
        SharedLocationLoader locationLoader = SharedLocationLoader.load(key,
                new SharedLocationLoader.SharedLocationListener() {
                    @Override
                    public void onLoaded() {
                        UserInfo userInfo = MeridianApplication.getUserInfo();
                        if (userInfo != null) {
                            LocationSharing.initWithAppKey(key);
                            User user = MeridianApplication.getCurrentUser();
                            if (user != null && !Strings.isNullOrEmpty(
                                    user.getFullName()) && user.getFullName().equals(userInfo.getName())) {
                                LoginRequest.create(user.getFullName(), user.getPassword()).post();
                            } else {
                                LocationSharing.shared().setCurrentUser(null);
                                WhitelabelPrefsManager.getInstance().setFriendsUser(null);
                                String password = generatePassword();
                                LoginRequest.create(userInfo.getName(), password).post();
                            }
                        }
                    }
    
                    @Override
                    public void onFailed() {
                    }
                });
        locationLoader.setDataUri(dataUri);
        locationLoader.post();
    }

    private static String generatePassword() {
        // 130 random bits written in base 32 give at most 26 digits, since each digit holds 5
        // bits; leading zero bits make the string shorter.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Accepts a fix only when its accuracy is strictly between 0 and 10000. For example, 25
        // loads apps, while 0 (accuracy unknown) or 15000 is ignored, and the wait continues until
        // the 3-second fallback.
        if (locationResult != null && locationResult.getLastLocation() != null) {
            if (locationResult.getLastLocation().getAccuracy() > 0F &&
                    locationResult.getLastLocation().getAccuracy() < 10000F) {
                loadNearbyApps(locationResult.getLastLocation());
            }
        }
    }

    /**
     * Avoids the browser where it can. A full login starts when there is no saved AuthState, the
     * endpoints changed, the user email is missing, or there is no session. An unexpired session
     * with an access token is saved and posted directly. Otherwise tokens are refreshed, and any
     * refresh failure falls back to the full login.
     */
    private void loginWithSso(SsoInfo ssoInfo) {
        AuthState authState = WhitelabelPrefsManager.getInstance().getAuthState();
        // Kept in the field so handleAuthResponse and startSsoLogin's callers can use it.
        this.ssoInfo = ssoInfo;
        
        if(authState == null){
            startSsoLogin(ssoInfo);
            return;
        }
        
        AuthorizationServiceConfiguration configuration = authState.getAuthorizationServiceConfiguration();
        // A saved state without a configuration is kept as is; endpoint comparison ignores case.
        if(configuration != null &&
                (!ssoInfo.getAuthorizationEndpoint().equalsIgnoreCase(configuration.authorizationEndpoint.toString()) ||
                        !ssoInfo.getTokenEndpoint().equalsIgnoreCase(configuration.tokenEndpoint.toString()))){
            // if configuration has changed - need to redo
            WhitelabelPrefsManager.getInstance().setAuthState(null);
            startSsoLogin(ssoInfo);
            return;
        }
        UserInfo userInfo = MeridianApplication.getUserInfo();
        if (userInfo == null || Strings.isNullOrEmpty(userInfo.getEmail())) {
            LOG.info("bad user info %s", userInfo == null ? "null" : userInfo.toString());
            startSsoLogin(ssoInfo);
            return;
        }
        UserSession authInfo = MeridianApplication.getAuthInfo();
        
        if(authInfo == null){
            LOG.info("no user session");
            startSsoLogin(ssoInfo);
            return;
        }
        // The remaining time must be positive. For example, expiresAt 10 s ahead gives 10,000 ms
        // and reuses the session.
        if ((authInfo.getExpiresAt() - System.currentTimeMillis() > 0) && authState.getAccessToken() != null) {
            LOG.info("Session has not expired %d", (authInfo.getExpiresAt() - System.currentTimeMillis()));
            SessionHelper.saveSession(authState.getAccessToken(), MeridianApplication.getUserInfo().getEmail(),
                    ssoInfo.getSessionTag());
            long timeToExpires = authInfo.getExpiresIn();
            // getExpiresIn is multiplied by 1000 here, whereas after a token response the
            // millisecond difference is passed directly.
            SessionHelper.scheduleSessionExpiry(getApplicationContext(), timeToExpires * 1000);
            
            StartupEvent.of(true).post();
            
            return;
        }
        authService = new AuthorizationService(this);
        
        AuthorizationService.TokenResponseCallback callback = new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse tokenResponse,
                          AuthorizationException authException) {
                // The refreshed state is saved before checking for errors; any error or null
                // response falls back to the browser login.
                authState.update(tokenResponse, authException);
                WhitelabelPrefsManager.getInstance().setAuthState(authState);
                if (authException != null) {
                    LOG.error("Token Exchange failed", authException);
                    startSsoLogin(ssoInfo);
                } else {
                    if (tokenResponse != null) {
                        LOG.info("Token response: refresh token %s",
                                Strings.isNullOrEmpty(tokenResponse.refreshToken) ? "none" : "received");
                        UserSession userSession = UserSession.fromAuthState(tokenResponse);
                        MeridianApplication.setAuthInfo(userSession);
                        SsoInfo ssoInfo = WhitelabelPrefsManager.getInstance().getSsoInfo();
                        SessionHelper.saveSession(authState.getAccessToken(), MeridianApplication.getUserInfo().getEmail(),
                                ssoInfo == null ? null : ssoInfo.getSessionTag());
                        if(!Strings.isNullOrEmpty(tokenResponse.refreshToken)){
                            long timeToExpires = 0;
                            if(authState.getAccessTokenExpirationTime() == null) {
                                if (tokenResponse.accessTokenExpirationTime != null) {
                                    timeToExpires = tokenResponse.accessTokenExpirationTime - System.currentTimeMillis();
                                }
                            } else {
                                timeToExpires = authState.getAccessTokenExpirationTime() - System.currentTimeMillis();
                            }
                            SessionHelper.scheduleSessionExpiry(getApplicationContext(), timeToExpires);
                        }
                        StartupEvent.of(true).post();
                    } else {
                        LOG.error("Token response null");
                        startSsoLogin(ssoInfo);
                    }
                }
            }
        };
        // Exceptions while building or sending the refresh request also fall back to a full
        // browser login.
        try {
            authService.performTokenRequest(
                    authState.createTokenRefreshRequest(),
                    authState.getClientAuthentication(),
                    callback);
        } catch (Exception ex) {
            LOG.info("performTokenRequest ex %s", ex.toString());
            startSsoLogin(ssoInfo);
        }
    }
    
    /**
     * Non-cancelable dialog whose OK button hides the spinner and finishes, so every caller ends
     * startup.
     */
    private void showErrorDialog(String message){
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(StartupActivity.this);
        errorDialog.setCancelable(false);
        errorDialog.setTitle(getString(R.string.wl_error));
        errorDialog.setMessage(message);
        errorDialog.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = errorDialog.create();
        alertDialog.show();
    }

    // posted once before login and again once the user is logged in
    private static class StartupEvent extends BaseEvent {

        /**
         * False for the login phase, true once the user is logged in and routing can run.
         */
        boolean finishedLogin;

        private StartupEvent(boolean finishedLogin) {
            this.finishedLogin = finishedLogin;
        }

        static StartupEvent of(boolean finishedLogin) {
            return new StartupEvent(finishedLogin);
        }

    }
    
}
