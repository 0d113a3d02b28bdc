/*
 * Android application class that configures the map SDK once per process and keeps process-wide
 * static state: the chosen app entry, login and session data, and named placemark maps. The static
 * getters fill their caches from values saved in WhitelabelPrefsManager, so
 * WhitelabelPrefsManager.init in onCreate must run before any of them. The @Subscribe handlers
 * react to events posted on the default EventBus, which onCreate subscribes this instance to.
 * Opening a shared location fetches an AppEntry, stores it through applyCurrentApp and then starts
 * either a login screen or MainActivity. Logging in for location sharing reuses, updates or
 * creates a location-sharing User, then posts a LoginResultEvent and uploads the profile photo.
 */
package com.valrorio.appviewer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.app.AppLocation;
import com.valrorio.appviewer.app.AppOrganization;
import com.valrorio.appviewer.events.LoggedOutEvent;
import com.valrorio.appviewer.events.LoginRequest;
import com.valrorio.appviewer.events.LoginResultEvent;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.events.SharedLocationLoader;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.requests.UserInfoRequest;
import com.valrorio.appviewer.requests.setup.RequestSetup;
import com.valrorio.appviewer.requests.setup.ResponseSetup;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.HockeyAppListener;
import com.valrorio.appviewer.utils.LocationServiceUtil;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.ex.NotImplementedException;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.campus.R;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.shamanland.fonticon.FontIconTypefaceHolder;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import net.hockeyapp.android.CrashManager;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

public final class MeridianApplication extends Application {
    
    static final WhitelabelLogger logger = WhitelabelLogger.getLogger("MeridianApplication");
    
    /**
     * Set to true only as the last step of onCreate, so it stays false in the leak analyzer
     * process, where onCreate returns early.
     */
    static boolean initialized = false;
    
	public static boolean isInitialized() {
	    return initialized;
    }
    
    /**
     * Cached copies filled from prefs the first time their getters are called; the setters write
     * both the cache and the prefs.
     */
    static MeridianUserSession userSession;
    static UserSession authInfo;
    static UserInfo userInfo;

    /**
     * Only onAppOpened sets this, and nothing in this class sets it back to false.
     */
    private static boolean appReady;
    
    /**
     * getApps hands out this same list, so callers share it and can change it.
     */
    static List<AppEntry> apps = new ArrayList<>();
    
    /**
     * Outer key is a map name; putPlacemarkMap replaces the whole inner map stored under that
     * name.
     */
    static Map<String, HashMap<String,PlacemarkHolder>> placemarkMaps =
        new HashMap<>();

    /**
     * In-memory current app; while null, loadCurrentApp tries to rebuild it from the JSON saved in
     * prefs.
     */
    static AppEntry currentApp;

    /**
     * Stays null in the analyzer process because onCreate returns before LeakCanary.install.
     */
    private RefWatcher refWatcher;
    
	/**
	 * Pairs a Placemark with an int index; the index is public and can be changed, the placemark
	 * can only be read.
	 */
	public static class PlacemarkHolder {
	    private Placemark placemark;
	    public int index;

        public PlacemarkHolder(Placemark placemark, int index) {
            this.placemark = placemark;
            this.index = index;
        }
        
        public Placemark getPlacemark() {
            return placemark;
        }
	}

    /**
     * Order matters: prefs must be initialized before any getInstance call, and Meridian.configure
     * must run before the getShared setters.
     */
    @Override
	public void onCreate() {
    	super.onCreate();

        // Skip the rest of the setup in the leak analyzer process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // Returning here leaves the SDK unconfigured, initialized false and refWatcher null.
            return;
        }
        refWatcher = LeakCanary.install(this);
        
        WhitelabelLogger.init(getApplicationContext());
        EventBus.getDefault().register(this);
        WhitelabelPrefsManager.init(getApplicationContext());
        Meridian.configure(getApplicationContext());
        
        // Default to the production environment when none is stored
        if (Strings.isNullOrEmpty(WhitelabelPrefsManager.getInstance().getStoredEnvironment())) {
            applyEnvironment("");
        }
        // The API and tags base URIs are read only after an environment has been chosen, so they
        // match it.
        Meridian.getShared().setAPIBaseUri(WhitelabelPrefsManager.getInstance().getApiBaseUri());
        Meridian.getShared().setAutoAdvanceRoutes(true);
    	Meridian.getShared().setShowCompass(true);
    	Meridian.getShared().setShowTags(false);
        Meridian.getShared().setTagsBaseUri(WhitelabelPrefsManager.getInstance().getTagsBaseUri());
        Meridian.getShared().setPickerStyle(LevelPickerControl.PickerStyle.PICKER_SEARCH);
        Meridian.getShared().setShowUnpublishedMaps(false);
        Meridian.getShared().setSystemLocationAccuracyThreshold(10f);
        Meridian.getShared().setBuildingsThreshold(20);

        MeridianAnalytics.setAppType("Whitelabel");
        MeridianAnalytics.setAppVersion("5.8.0");
        MeridianAnalytics.setNamespace("com.valrorio.campus");
        
        if (!Strings.isNullOrEmpty("00000000000000000000000000000000"))
            CrashManager.register(this, "00000000000000000000000000000000", new HockeyAppListener(getApplicationContext()));
        
        // Both objects are created and discarded; any effect they have comes from their
        // constructors.
        new RequestSetup();
        new ResponseSetup();
        
        // Initialize the icon font
        FontIconTypefaceHolder.init(getAssets(), "icons.ttf");
        
    	// Every process start marks the session inactive again.
    	WhitelabelPrefsManager.getInstance().setSessionActive(false);

        // Reads the user session from prefs, so it has to come after the prefs setup above.
        applyEditorToken();

        // Runs on every start; asking Android to create a channel that already exists does not
        // duplicate it.
        createNotificationChannel(getApplicationContext());

        initialized = true;
    }
    
    /**
     * Matches names without regard to case; null or empty selects PRODUCTION, so "EU" and
     * "Production-EU" both select PRODUCTION_EU, while an unknown name such as "qa" leaves the
     * stored environment unchanged.
     */
    private void applyEnvironment(String environment) {
        if (Strings.isNullOrEmpty(environment) || environment.equalsIgnoreCase("production") ||
                environment.equalsIgnoreCase("US")) {
            WhitelabelPrefsManager.getInstance().setEnvironment(WhitelabelPrefsManager.Environment.PRODUCTION);
        
        } else if (environment.equalsIgnoreCase("production_eu") ||
                environment.equalsIgnoreCase("production-eu") || environment.equalsIgnoreCase("EU")) {
            WhitelabelPrefsManager.getInstance().setEnvironment(WhitelabelPrefsManager.Environment.PRODUCTION_EU);
        
        } else if (environment.equalsIgnoreCase("staging")) {
            WhitelabelPrefsManager.getInstance().setEnvironment(WhitelabelPrefsManager.Environment.STAGING);
        
        } else if (environment.equalsIgnoreCase("staging_eu") || environment.equalsIgnoreCase("staging-eu")) {
            WhitelabelPrefsManager.getInstance().setEnvironment(WhitelabelPrefsManager.Environment.STAGING_EU);
        
        }
    }
    
    /**
     * True when the SDK shows the blue dot or has campaigns turned on.
     */
    public static boolean isLocationFeatureEnabled() {
        return Meridian.getShared().showBlueDot() || Meridian.getShared().campaignsEnabled();
    }

    /**
     * Returns an empty string instead of null when no app or location is loaded; with checkLogout
     * true it also posts a restart event.
     */
    public static String getEditorIdOrEmpty(boolean checkLogout) {
        EditorKey key = getEditorKey(checkLogout);
        return (key != null) ? key.getId() : "";
    }

    /**
     * Same as getEditorIdOrEmpty(true), so a missing app also posts a restart.
     */
    public static String getCurrentEditorId() {
        EditorKey key = getCurrentEditorKey();
        return (key != null) ? key.getId() : "";
    }

    public static EditorKey getCurrentEditorKey() {
        return getEditorKey(true);
    }

    public static EditorKey getEditorKey(boolean checkLogout) {
        // Uses loadCurrentApp(false) so an empty entry never counts as a location; if that loads
        // an app from prefs, the getCurrentApp call below finds it already cached and posts no
        // restart.
        if (loadCurrentApp(false) != null && loadCurrentApp(false).getLocation() != null) {
            return getCurrentApp().getLocation().getEditorKey();
            
        } else if (checkLogout) {
            SessionEvents.restart().post();
        }
        
        return null;
    }

    /**
     * Builds an app-scoped EditorKey from the string returned by getAppKeyPlaceholder.
     */
    public static EditorKey getAppEditorKey() {
        return EditorKey.forApp(MeridianApplication.getAppKeyPlaceholder());
    }
    
    /**
     * Decides from constant strings; it returns only SINGLE_LOCATION or MULTIPLE_LOCATION, or
     * throws NotImplementedException, never MERIDIAN_APP or APP_VIEWER.
     */
    public static AppType getAppType() {
        if (!Strings.isNullOrEmpty(""))
            return AppType.SINGLE_LOCATION;
        
        if (Strings.isNullOrEmpty("YOUR_MERIDIAN_APP_ID"))
            throw new NotImplementedException("We haven't implemented AppViewer app types yet");
        
        return AppType.MULTIPLE_LOCATION;
    }
    
    public static String getAppId() {
        return "YOUR_MERIDIAN_APP_ID";
    }

    public static String getAppKeyPlaceholder() {
        return "";
    }
    
    /**
     * When location sharing has no current user yet, restores the friends user saved in prefs and
     * returns whatever sharing then holds; returns null when the app has sharing turned off.
     */
    public static User getCurrentUser() {
        if (getCurrentApp().isLocationSharingEnabled()) {
            if (LocationSharing.shared().getCurrentUser() != null) {
                return LocationSharing.shared().getCurrentUser();
            }
            
            LocationSharing.shared().setCurrentUser(WhitelabelPrefsManager.getInstance().getFriendsUser());
            return LocationSharing.shared().getCurrentUser();
        }
        return null;
    }

    /**
     * Never returns null: with no usable saved app it returns a new empty entry and posts a
     * restart event. That entry is not cached, so each such call builds another one and posts
     * another restart.
     */
    public static AppEntry getCurrentApp() {
        return loadCurrentApp(true);
    }

    public static void addApp(AppEntry app) {
        apps.add(app);
    }

    public static List<AppEntry> getApps() {
        return apps;
    }

    public static void clearApps() {
        apps.clear();
    }

    /**
     * A null app clears both the current and previous JSON in prefs.
     */
    public static void applyCurrentApp(AppEntry app) {
        if (app == null) {
            currentApp = null;
            WhitelabelPrefsManager.getInstance().setPreviousAppJson(null);
            WhitelabelPrefsManager.getInstance().setCurrentAppJson(null);
            
        } else {
            // The outgoing app is saved as previous only when the editor key id changes, so
            // re-applying the same location keeps the older previous app. Both entries need a
            // location with an editor key here.
            if (currentApp != null) {
                if (!currentApp.getLocation().getEditorKey().getId().equals(app.getLocation().getEditorKey().getId())) {
                    WhitelabelPrefsManager.getInstance().setPreviousAppJson(currentApp.toJson());
                }
            }
            
            // Must be assigned before getCurrentEditorId below, so analytics gets the new location
            // id and not the old one.
            currentApp = app;
            MeridianAnalytics.setLocationId(MeridianApplication.getCurrentEditorId());
            if (currentApp.getOrganization() != null) {
                MeridianAnalytics.setOrgId(currentApp.getOrganization().getId());
                MeridianAnalytics.setOrgName(currentApp.getOrganization().getName());
            }
            if (currentApp.getLocation() != null) {
                MeridianAnalytics.setLocationName(currentApp.getLocation().getName());
            }
            if (currentApp.getSku() != null) {
                Sku.getShared().processJSONObject(currentApp.getSku());
            }
            
             // Saved so that loadCurrentApp can restore it after the process is restarted.
             WhitelabelPrefsManager.getInstance().setCurrentAppJson(app.toJson());
        }
    }

    /**
     * With a saved app, this caches it and reapplies its SKU. Otherwise checkLogout decides: false
     * returns null, true posts a restart event and returns an empty entry with blank location,
     * featured and organization parts.
     */
    public static AppEntry loadCurrentApp(boolean checkLogout) {
        if (currentApp == null) {
            try {
                currentApp = AppEntry.fromJson(WhitelabelPrefsManager.getInstance().getCurrentAppJson());
                if (currentApp != null) {
                    if (currentApp.getSku() != null) {
                        Sku.getShared().processJSONObject(currentApp.getSku());
                    }
                    return currentApp;
                }
                
            } catch (JSONException e) {
                // A parse failure falls through to the same handling as having no saved app.
                logger.error("We should be able to parse our own JSON", e);
            }
            if (checkLogout) {
                SessionEvents.restart().post();

                // There is not a good app saved, but we need
                // something, so create an empty one to be
                // ready to receive an app
                
                AppEntry newApp = new AppEntry();
                newApp.setLocation(new AppLocation());
                newApp.setFeatured(new AppFeatured());
                newApp.setOrganization(new AppOrganization());
                
                return newApp;
            }
        }
        return currentApp;
    }

    /**
     * Returns the previous app only when custom HTTP headers are set or the SDK token differs from
     * the environment default, for example after applyEditorToken has set a user-session token;
     * otherwise it returns null.
     */
    public static AppEntry loadAppFromPrefs() {
        try {
            if (Meridian.getShared().getCustomHttpHeaders() != null ||
                !Meridian.getShared().getEditorToken().equals(getEditorTokenForEnvironment())) {
                return AppEntry.fromJson(WhitelabelPrefsManager.getInstance().getPreviousAppJson());
            }
            
        } catch (JSONException e) {
            logger.error("We should be able to parse our own JSON", e);
        }
        return null;
    }

    public static UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = WhitelabelPrefsManager.getInstance().getUserInfo();
        }
        return userInfo;
    }

    /**
     * Returns the stored auth info, if it has a login.
     */
    public static UserSession getAuthInfo() {
        // Caches the stored session only when it has an access token; otherwise it returns null
        // and reads prefs again on the next call.
        if (authInfo == null) {
            UserSession session = WhitelabelPrefsManager.getInstance().getAuthInfo();
            if (!Strings.isNullOrEmpty(session.getAccessToken())) {
                authInfo = session;
            }
        }
        return authInfo;
    }

    public static MeridianUserSession getUserSession() {
        if (userSession == null) {
            userSession = WhitelabelPrefsManager.getInstance().getUserSession();
        }
        return userSession;
    }

    public static boolean isAppReady() {
        return appReady;
	}

	@Subscribe
	public void onRestartAppEvent(SessionEvents events) {
        if (events.shouldResetToken()) {
            applyEditorToken();
        }

		Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Any data string on the event is passed on to StartupActivity as the intent URI.
		String dataStr = events.getData();
		if (!Strings.isNullOrEmpty(dataStr))
		    intent.setData(Uri.parse(dataStr));
		
		getApplicationContext().startActivity(intent);
	}

	@Subscribe
	public void onOpenLocationEvent(final SharedLocationLoader loader) {
		logger.info("Opening app %s", loader.getAppId());

        // With location services off, no request is sent and the loader callback is not called;
        // the user is sent to StartupActivity.
        if (!LocationServiceUtil.isLocationEnabled(this)) {
            startActivity(new Intent(this, StartupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }

		AppRequest.Builder builder = new AppRequest.Builder();
		builder.setContext(this.getApplicationContext());
		builder.setAppId(loader.getAppId());
		builder.setAppKey(loader.getAppKey());
		builder.setListener(new MeridianRequest.Listener<AppEntry>() {
		    
		    @Override
            public void onResponse(AppEntry fetchedApp) {
		        // Without stored auth, stale auth is cleared, the app is applied and a login
		        // barrier opens, started by class name through the class loader. This path skips
		        // onAppOpened, so campaign monitoring is not restarted and appReady is not set.
		        if (getAuthInfo() == null) {

                    WhitelabelPrefsManager.getInstance().clearAuthInfo();
		            try {
                        applyCurrentApp(fetchedApp);
                        
                        if (fetchedApp.isLocationSharingEnabled()) {
                            LocationSharing.initWithAppKey(fetchedApp.getLocation().getEditorKey());
                        }
                        
                        Intent intent = new Intent(MeridianApplication.this.getApplicationContext(), MeridianApplication.this.getClassLoader().loadClass("com.valrorio.appviewer.activities.LoginBarrierActivity"));
                        if (loader.getDataUri() != null)
                            intent.setData(loader.getDataUri());
                        
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MeridianApplication.this.getApplicationContext().startActivity(intent);

                        if (loader.getCallback() != null) {
                            loader.getCallback().onLoaded();
                        }

                    } catch (ClassNotFoundException e) {
                        logger.error("We definitely should have this class");
                    }

                } else {
                    // With auth present, onAppOpened also starts MainActivity before the callback
                    // reports the load.
                    MeridianApplication.this.onAppOpened(fetchedApp, loader, true);

                    if (loader.getCallback() != null) {
                        loader.getCallback().onLoaded();
                    }
                }
			}
		});

		builder.setErrorListener(new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable th) {
                logger.warn("Error getting APP", th);
                // Request errors reach the loader as onFailed; nothing else changes.
                if (loader.getCallback() != null) {
                    loader.getCallback().onFailed();
                }
			}
		});

		builder.build().sendRequest();
	}

	@Subscribe
	public void onLoggingInEvent(final LoginRequest loginRequest) {
		if (getCurrentApp().isLocationSharingEnabled()) {
            // An empty login reposts a LoginRequest with the saved friends user's full name and
            // password, which comes back into this handler through the bus.
            if (Strings.isNullOrEmpty(loginRequest.getLogin())) {
                User user = WhitelabelPrefsManager.getInstance().getFriendsUser();
                if (user != null) {
                    LoginRequest.create(user.getFullName(), user.getPassword()).post();

                } else {
                    logger.error("Deep trouble... we were logged in but there was no friends profile...");
                }
            } else {
				// Uses the cached user info when the app allows reuse; otherwise it fetches it
				// from the organization's user-info URL.
				if (getCurrentApp().canReuseUserInfo() && getUserInfo() != null) {
				    loginUser(loginRequest, getUserInfo());
				    
				} else {
                    UserInfoRequest.Builder userInfoBuilder = new UserInfoRequest.Builder();
					userInfoBuilder.setUserInfoUrl(getCurrentApp().getOrganization().getUserInfoUrl());
					userInfoBuilder.setContext(getApplicationContext());
					userInfoBuilder.setListener(new MeridianRequest.Listener<UserInfo>() {
                        @Override
                        public void onResponse(final UserInfo userInfo) {
                            loginUser(loginRequest, userInfo);
                        }
                    });

					userInfoBuilder.setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable e) {
                            // A failed fetch is only logged; no LoginResultEvent is posted, so
                            // listeners get no result.
                            logger.warn("Error retrieving info", e);
                        }
                    });
					userInfoBuilder.build().sendRequest();
				}
			}
		}
	}

	@Subscribe
    public void onLoggedOutEvent(LoggedOutEvent logoutEvent) {
		// Logout runs only with a loaded app. setAuthInfo(null) reads the current sharing user to
		// save its key, so it must come before the friends user is cleared below.
		if (loadCurrentApp(false) != null) {
			setAuthInfo(null);
			setUserInfo(null);
			if (getCurrentApp().isLocationSharingEnabled()) {
				LocationSharing.shared().stopPostingLocationUpdates(getApplicationContext());
				LocationSharing.shared().setCurrentUser(null);
				WhitelabelPrefsManager.getInstance().setFriendsUser(null);
			}
		}
	}
	
    /**
     * A stored user session token takes priority; without one, the fixed token for the current
     * environment is used.
     */
    private void applyEditorToken() {
        String currentToken = "";
        
        if (getUserSession() != null) {
            currentToken = getUserSession().getToken();
        }
        if (!Strings.isNullOrEmpty(currentToken)) {
            Meridian.getShared().setEditorToken(currentToken);
        } else {
            Meridian.getShared().setEditorToken(getEditorTokenForEnvironment());
        }
    }
    
    /**
     * The default branch covers PRODUCTION and any other value.
     */
    public static String getEditorTokenForEnvironment() {
        switch (WhitelabelPrefsManager.getInstance().getEnvironment())
        {
            case STAGING_EU:
                return "0000000000000000000000000000000000000000";
            case PRODUCTION_EU:
                return "YOUR_PRODUCTION_EU_EDITOR_TOKEN";
            case STAGING:
                return "YOUR_STAGING_EDITOR_TOKEN";
            default:
                return "YOUR_PRODUCTION_EDITOR_TOKEN";
        }
    }
	
    public static void setAuthInfo(UserSession session) {
        if (session != null) {
            WhitelabelPrefsManager.getInstance().setAuthInfo(session);
            
        } else {
            // Before clearing, saves the current sharing user's key as the last user key, so it
            // still exists after logout.
            if (getCurrentUser() != null && !Strings.isNullOrEmpty(getCurrentUser().getKey())) {
                WhitelabelPrefsManager.getInstance().setLastUserKey(getCurrentUser().getKey());
            }
            WhitelabelPrefsManager.getInstance().clearAuthInfo();
        }

        authInfo = session;
    }

    /**
     * Stores the value as given, null included, in both the cache and prefs.
     */
    public static void setUserSession(MeridianUserSession session) {
        userSession = session;
        WhitelabelPrefsManager.getInstance().setUserSession(userSession);
    }
    
    public static void setUserInfo(UserInfo info) {
        userInfo = info;
        if (userInfo != null) {
            WhitelabelPrefsManager.getInstance().setUserInfo(userInfo);
        } else {
            WhitelabelPrefsManager.getInstance().clearUserInfo();
        }
    }
    
    /**
     * Applies only when a saved app exists and it has location sharing enabled; otherwise nothing
     * happens.
     */
    public static void setForegroundMode() {
        if (loadCurrentApp(false) != null && getCurrentApp().isLocationSharingEnabled()) {
            LocationSharing.shared().setMode(LocationSharing.Mode.FOREGROUND);
        }
    }
    
    /**
     * Initializes location sharing for the current app when it is enabled.
     */
    public static void initLocationSharing() {
        if (loadCurrentApp(false) != null && getCurrentApp().isLocationSharingEnabled()) {
            LocationSharing.initWithAppKey(getCurrentApp().getLocation().getEditorKey());
        }
    }

    /**
     * Campaign monitoring is stopped, the app is applied, and monitoring restarts with
     * getCurrentEditorKey. That key is read after applyCurrentApp, so it is the new location's
     * key.
     */
    private void onAppOpened(AppEntry app, final SharedLocationLoader loader, boolean goMain) {
        CampaignsService.stopMonitoring(getApplicationContext(), true);

        applyCurrentApp(app);

        if (app.isLocationSharingEnabled())
            LocationSharing.initWithAppKey(app.getLocation().getEditorKey());

        CampaignsService.startMonitoring(getApplicationContext(), getCurrentEditorKey());

        if (goMain) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A data URI takes precedence; the pending link goes along as an extra only when there
            // is no URI.
            if (loader.getDataUri() != null) {
                intent.setData(loader.getDataUri());
            } else if (loader.getPendingLink() != null) {
                intent.putExtra("com.valrorio.appviewer.activities.MainActivity.PENDING_LINK", loader.getPendingLink());
            }
            getApplicationContext().startActivity(intent); // start the MainActivity
        }

        appReady = true;
    }

    public static void setBackgroundMode() {
        if (loadCurrentApp(false) != null && getCurrentApp().isLocationSharingEnabled()) {
            LocationSharing.shared().setMode(LocationSharing.Mode.BACKGROUND);
        }
    }

    /**
     * Does nothing unless the image URL is valid. Glide loads the image, which is then written as
     * a JPEG at quality 70 to a fixed cache file that each call overwrites, and uploaded.
     */
    private void loadUserPhoto(UserInfo userInfo) {
        if (UrlUtils.isValidUrl(userInfo.getImageUrl())) {
            Glide.with(getApplicationContext())
                    .load(userInfo.getImageUrl())
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource,
                                GlideAnimation<? super GlideDrawable> transition) {
                            Bitmap bitmapImage = ((GlideBitmapDrawable) resource).getBitmap();
                            File cacheDir = getApplicationContext().getCacheDir();
                            File cacheFile = new File(cacheDir, "profile_pic");
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(cacheFile);
                                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                logger.warn("Error saving image", e);
                            }
                            LocationSharing.shared().uploadUserPhoto(getApplicationContext(), Uri.fromFile(cacheFile), new LocationSharing.Callback<User>() {
                                @Override
                                public void onSuccess(User user) {
                                    // On upload success the new photo URL is copied to the live
                                    // sharing user and to the stored friends user, so both stay in
                                    // step.
                                    LocationSharing.shared().getCurrentUser().setPhotoURL(user.getPhotoURL());
                                    User storedUser = WhitelabelPrefsManager.getInstance().getFriendsUser();
                                    storedUser.setPhotoURL(user.getPhotoURL());
                                    WhitelabelPrefsManager.getInstance().setFriendsUser(storedUser);
                                }

                                @Override
                                public void onError(LocationSharingException e) {
                                    logger.warn("Error uploading photo", e);
                                }
                            });
                        }
                    });
        }
    }

    private void loginUser(final LoginRequest loginRequest, final UserInfo userInfo) {
        final User currentUser = getCurrentUser();
        // If the sharing user's full name matches the user info name, that user is reused and
        // success is posted at once.
        if (currentUser != null && !Strings.isNullOrEmpty(currentUser.getFullName()) && currentUser.getFullName().equals(userInfo.getName())) {
            LocationSharing.shared().setCurrentUser(currentUser);
            LoginResultEvent.create(true).post();

            // Reloads the photo when the user info has an image URL and either the user already
            // has a photo URL or the two URLs differ, ignoring case.
            if (!Strings.isNullOrEmpty(userInfo.getImageUrl()) && (!Strings.isNullOrEmpty(currentUser.getPhotoURL()) || !userInfo.getImageUrl().equalsIgnoreCase(currentUser.getPhotoURL()))) {
                loadUserPhoto(userInfo);
            }

        } else {
            // Otherwise a new User is built from the info name and the request password, and the
            // key stored for this login is looked up.
            final User user = new User();
            user.setFullName(userInfo.getName());
            user.setPassword(loginRequest.getPassword());

            String userKey = WhitelabelPrefsManager.getInstance().getLocationUserKeys().get(loginRequest.getLogin());

            if (!Strings.isNullOrEmpty(userKey)) {
                user.setKey(userKey);
                // A known key means an update; if the update fails, it falls back to creating a
                // new user.
                LocationSharing.shared().updateUser(user, new LocationSharing.Callback<User>() {

                    @Override
                    public void onSuccess(User response) {
                        WhitelabelPrefsManager.getInstance().setFriendsUser(response);
                        LoginResultEvent.create(true).post();
                        loadUserPhoto(userInfo);
                    }

                    @Override
                    public void onError(LocationSharingException e) {
                        createUserAndLogin(user, loginRequest, userInfo);
                    }
                });
            } else {
                createUserAndLogin(user, loginRequest, userInfo);
            }
        }
    }

    /**
     * On success the login-to-key mapping is stored, so the next login with this login updates
     * instead of creating. On failure, LoginResultEvent(false) is posted.
     */
    private void createUserAndLogin(final User user, final LoginRequest loginRequest, final UserInfo userInfo) {
        LocationSharing.shared().createUser(user, new LocationSharing.Callback<User>() {
            @Override
            public void onSuccess(User response) {
                WhitelabelPrefsManager.getInstance().setFriendsUser(response);
                WhitelabelPrefsManager.getInstance().putLocationUserKey(loginRequest.getLogin(), response.getKey());
                LoginResultEvent.create(true).post();
                loadUserPhoto(userInfo);
            }

            @Override
            public void onError(LocationSharingException e) {
                LoginResultEvent.create(false).post();
                logger.warn("Error creating user", e);
            }
        });
    }

    public static void putPlacemarkMap(String name, HashMap<String,PlacemarkHolder> placemarks) {
        placemarkMaps.put(name, placemarks);
    }

    /**
     * Returns null for a name that was never put.
     */
    public static HashMap<String,PlacemarkHolder> getPlacemarkMap(String name) {
        return placemarkMaps.get(name);
    }

	/**
	 * Returns null for a null context. The context's application context must be a
	 * MeridianApplication, or the cast fails.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		if (context != null) {
			return ((MeridianApplication)context.getApplicationContext()).refWatcher;
		}
		return null;
	}

    private void createNotificationChannel(Context context) {
      // Notification channel for location sharing, needed from Android O on
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        NotificationManager notificationManager =
             (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.friends_location_sharing_title);
        if (notificationManager != null) {
          NotificationChannel serviceChannel = new NotificationChannel(title, title,
                  NotificationManager.IMPORTANCE_DEFAULT);
          serviceChannel.setSound(null, null);
          serviceChannel.enableLights(false);
          serviceChannel.enableVibration(false);
          notificationManager.createNotificationChannel(serviceChannel);
        }
      }
    }

    /**
     * Of these values, getAppType returns only SINGLE_LOCATION and MULTIPLE_LOCATION.
     */
    public enum AppType {
        SINGLE_LOCATION,
        MULTIPLE_LOCATION,
        MERIDIAN_APP,
        APP_VIEWER
    }
}
