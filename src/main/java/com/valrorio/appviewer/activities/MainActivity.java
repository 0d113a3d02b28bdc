/*
 * Runs the app's main screen, which holds a content container, bottom tabs, a side drawer, a
 * toolbar with a search view and a bottom sheet. Most screen changes arrive as EventBus events
 * delivered on the main thread, and many of them are posted by this activity itself. Deep links,
 * search, tab taps and login redirects all become OpenLinkEvents, which are mapped to a fragment
 * and shown in the container, after a reveal animation when a source view is given. The activity
 * also starts and stops location sharing, with a few delayed retries, and finishes OAuth logins by
 * exchanging the authorization code for tokens. The current map key, toolbar style, sheet height
 * flag and pending fragment are shared across these handlers.
 */
package com.valrorio.appviewer.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.BottomSheetEvent;
import com.valrorio.appviewer.events.BottomSheetStateEvent;
import com.valrorio.appviewer.events.ChangeMapEvent;
import com.valrorio.appviewer.events.ChangeMenuEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarAlphaEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.CollapseSearchViewEvent;
import com.valrorio.appviewer.events.EmptyBackstackEvent;
import com.valrorio.appviewer.events.LoggedOutEvent;
import com.valrorio.appviewer.events.LoginRequest;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.PermissionsResultEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.events.SessionEvents;
import com.valrorio.appviewer.events.SharedLocationLoader;
import com.valrorio.appviewer.events.ToggleBottomSheetEvent;
import com.valrorio.appviewer.events.ToolbarDropdownEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.requests.pages.PageRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.LocationServiceUtil;
import com.valrorio.appviewer.utils.NotificationHelper;
import com.valrorio.appviewer.utils.SessionHelper;
import com.valrorio.appviewer.utils.ThreeStageCompressingBottomSheetBehavior;
import com.valrorio.appviewer.utils.UrlParams;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.views.ErrorDialog;
import com.valrorio.appviewer.utils.views.RevealBackgroundView;
import com.valrorio.appviewer.utils.views.StatusBarHelper;
import com.valrorio.campus.R;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.squareup.leakcanary.RefWatcher;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Also listens for the reveal view's state changes, so a pending fragment is shown once the reveal
 * finishes, and for location sharing callbacks, to show the sharing notification and to record
 * when posting stops.
 */
public class MainActivity extends BaseActivity implements RevealBackgroundView.OnStateChangeListener, LocationSharing.Listener {

    View bottomSheetView;
    RevealBackgroundView revealBackground;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    BottomNavigationView bottomNavigation;
    ProgressBar loadingProgressBar;

    ActionBarDrawerToggle drawerToggle;

    /**
     * Title shown when the drawer opens; setToolbarTitle keeps it up to date. defaultTitle is the
     * activity title from onCreate and is put back when the drawer closes.
     */
    CharSequence currentTitle;
    CharSequence defaultTitle;

    Dialog dialog;
    ProgressDialog progressDialog;

    /**
     * Fragment waiting for the reveal animation to finish. onRevealStateChanged shows it and then
     * clears it.
     */
    private Fragment pendingFragment;
    /**
     * Starts as null, so the first ChangeToolbarEvent always differs from it and is applied. After
     * that, only a change of style restyles the toolbar.
     */
    private ChangeToolbarEvent.ToolbarStyle toolbarStyle;
    private ThreeStageCompressingBottomSheetBehavior<View> bottomSheetBehavior;
    /**
     * Reusable buffer for the screen x and y where the reveal starts, filled by
     * getLocationOnScreen.
     */
    private int[] revealLocation = new int[2];
    /**
     * Set by each BottomSheetEvent. While true, the state listener in onCreate leaves the sheet at
     * MATCH_PARENT when it is hidden.
     */
    private boolean sheetFullHeight;
    /**
     * Cleared just before the search view is expanded from code, so that expansion does not post a
     * search link. The search click listener sets it back to true.
     */
    boolean shouldPostSearchEvent = true;
    private boolean listeningToLocation;
    /**
     * Counts the delayed retries made while the sharing user is not yet available. It is reset
     * when a user is found or when the retries run out.
     */
    private int retryCount = 0;
    /**
     * Last map key announced by a ChangeMapEvent. The maps tab uses it to reopen that map, and
     * search links use it to scope the search while a map is shown.
     */
    private EditorKey currentMapKey;

    /**
     * Records the map chosen elsewhere. A null key, as posted on logout, makes the maps tab fall
     * back to the default map.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMapEvent(ChangeMapEvent event) {
        currentMapKey = event.getMapKey();
    }

    /**
     * Starts posting location updates. With a stored friends user, the user is pushed to the
     * server first and posting is confirmed on success. With no stored user and no running upload
     * service, the handler waits for LocationSharing's current user through delayed re-posts of
     * this event.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationStartSharingEvent(StartLocationSharingEvent event) {
        User user = WhitelabelPrefsManager.getInstance().getFriendsUser();
        if (user != null) {
            LocationSharing.shared().startPostingLocationUpdates(this);
            // The returned user replaces the stored one before posting is confirmed, so later
            // starts use the server's copy.
            LocationSharing.shared().updateUser(user, new LocationSharing.Callback<User>() {
                @Override
                public void onSuccess(User user) {
                    WhitelabelPrefsManager.getInstance().setFriendsUser(user);
                    startLocationPosting();
                }

                @Override
                public void onError(LocationSharingException error) {
                    // Only a failure whose message contains the invalid-credentials text is
                    // handled. Posting stops, the current and stored users are cleared, and with
                    // the account feature the user session is cleared too. Any other error leaves
                    // sharing as it was.
                    if (error.getErrorMessage() != null && error.getErrorMessage().contains("Invalid username/password")) {
                        Toast.makeText(MainActivity.this, getString(R.string.profile_invalid_credentials), Toast.LENGTH_SHORT).show();
                        LocationSharing.shared().stopPostingLocationUpdates(MainActivity.this);
                        LocationSharing.shared().setCurrentUser(null);
                        WhitelabelPrefsManager.getInstance().setFriendsUser(null);
                        WhitelabelPrefsManager.getInstance().setSharingLocation(true);
                        if (MeridianApplication.getCurrentApp().hasAccountFeature()) {
                            MeridianApplication.setUserSession(null);
                        }
                    }
                }
            });
        } else if (!LocationSharing.shared().isUploadingServiceRunning()) {
            // Trace of the retries: with retryCount at 0, 1 and 2, the event is re-posted after
            // 500 ms and the counter rises. The fourth pass, at 3, resets the counter and posts a
            // stop instead, so the handler gives up after about 1.5 seconds.
            if (LocationSharing.shared().getCurrentUser() == null) {
                // retry a few times while the current user is not yet available
                if (retryCount < 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new StartLocationSharingEvent().post();
                        }
                    }, 500);
                    retryCount++;
                } else {
                    retryCount = 0;
                    new StopLocationSharingEvent().post();
                }
                return;
            }

            // A current user exists, so the counter is cleared for the next start before posting
            // begins.
            retryCount = 0;
            startLocationPosting();
        }
    }

    /**
     * Acts only while the upload service runs. It records sharing as off before stopping, so the
     * preference is already false when the stopped callback arrives.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationStopSharingEvent(StopLocationSharingEvent event) {
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            WhitelabelPrefsManager.getInstance().setSharingLocation(false);
            LocationSharing.shared().stopPostingLocationUpdates(this);
        }
    }
    /**
     * Private event types, so only this activity posts and handles the start and stop of location
     * sharing.
     */
    private static class StartLocationSharingEvent extends BaseEvent {}
    private static class StopLocationSharingEvent extends BaseEvent {}

    /**
     * Starts the upload service only when it is not already running, which avoids a second start,
     * and records sharing as on either way.
     */
    private void startLocationPosting() {
        if (!LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.shared().startPostingLocationUpdates(this);
        }
        WhitelabelPrefsManager.getInstance().setSharingLocation(true);
    }

    /**
     * LoginRequest is posted in onStart when auth info exists and after an SSO login completes.
     * Refreshing lets the drawer fragment show the logged-in state.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoginRequest event) {
        if (navigationFragment != null) {
            navigationFragment.refresh();
        }
    }

    /**
     * Clears the remembered map before finishing, so the maps tab starts from the default map. A
     * restart session event is then posted for the app to relaunch.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedOutEvent(LoggedOutEvent event) {
        ChangeMapEvent.forMap(null).post();
        finish();
        SessionEvents.restart().post();
    }

    /**
     * The sharing notification appears about half a second after posting starts; see
     * showLocationSharingNotification.
     */
    @Override
    public void onPostingLocationUpdatesStarted() {
        showLocationSharingNotification();
    }

    @Override
    public void onPostingLocationUpdatesStopped() {
        WhitelabelPrefsManager.getInstance().setSharingLocation(false);
    }

    /**
     * Takes the app id from the key's parent and the map id from the key, and resolves them
     * through the two-string overload.
     */
    private MapFragment getMapFragment (EditorKey key) {
        return getMapFragment(key.getParent().getId(), key.getId());
    }

    /**
     * Resolves a map fragment from the ids given. With both ids, the fragment is built directly
     * without checking the app's map list. With only a map id, that map is looked up in the
     * current app. With no map id, the default map is used. A missing map falls back to the
     * default map. Null is returned when the app has no maps or no default map.
     */
    private MapFragment getMapFragment(String appId, String mapId) {
        logger.debug("Getting map for appId %s and mapId %s", appId, mapId);
        if (!Strings.isNullOrEmpty(appId) && !Strings.isNullOrEmpty(mapId)) {
            return MapFragment.newInstance(EditorKey.forMap(mapId, appId));
        }

        MapInfo map = null;
        if (!Strings.isNullOrEmpty(mapId)) {
            for (MapInfo m : MeridianApplication.getCurrentApp().getMaps()) {
                if (m.getKey().getId().equals(mapId)) {
                    map = m;
                    break;
                }
            }
        } else {
            map = MeridianApplication.getCurrentApp().getDefaultMap();
        }

        if (map == null) {
            if (MeridianApplication.getCurrentApp().getMaps() == null || MeridianApplication.getCurrentApp().getMaps().isEmpty()) {
                return null;
            }
            map = MeridianApplication.getCurrentApp().getDefaultMap();
            if (map == null) {
                return null;
            }
        }

        // The fragment key uses the current editor id as the app id, not the app id that was
        // passed in.
        return MapFragment.newInstance(EditorKey.forMap(map.getKey().getId(), MeridianApplication.getCurrentEditorId()));
    }

    SearchView searchView;
    ImageView searchButtonIcon;
    SearchView.SearchAutoComplete searchTextView;
    MenuItem searchMenuItem;
    NavigationFragment navigationFragment;
    ImageView toolbarClickView;

    // toolbar methods **************************************************************************
    private void setToolbarTitle(String title) {
        currentTitle = title;
        setTitle(title);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
            supportActionBar.setSubtitle(null);
        }
    }

    /**
     * The toolbar starts see-through and without a title until a ChangeToolbarEvent sets a style.
     */
    private void initToolbarState() {
        setToolbarTranslucent(false);
    }

    /**
     * Picks icon and title colours from the toolbar background's alpha. An opaque or partly shown
     * background gets the brand primary colour with a dark grey title. A fully transparent one
     * gets white for both. It returns early until onCreateOptionsMenu has set searchButtonIcon,
     * because it also tints the search view, its close and voice buttons and its text field, which
     * are found there.
     */
    private void applyToolbarTint() {
        if (searchButtonIcon == null) {
            return;
        }

        int color;
        int titlecolor;
        if (DrawableCompat.getAlpha(toolbar.getBackground()) != 0) {
            color = MeridianApplication.getCurrentApp().getBranding().getPrimaryColor();
            titlecolor = ContextCompat.getColor(getApplicationContext(), R.color.appviewer_text_grey_dark);
        } else {
            color = ContextCompat.getColor(getApplicationContext(), R.color.white);
            titlecolor = color;
        }

        // Tints every ImageButton child of the toolbar, such as the drawer or up button. API 29
        // and later use BlendModeColorFilter, and older versions use the PorterDuff overload.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                if (Build.VERSION.SDK_INT >= 29) {
                    ((ImageButton) v).getDrawable().setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
                } else {
                    ((ImageButton) v).getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        AppCompatImageView amToolbarClick = toolbar.findViewById(R.id.am_toolbar_click);
        if (amToolbarClick != null) {
            amToolbarClick.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        StatusBarHelper.tintToolbarIcons(this, color);

        Drawable searchDrawable = null;
        if (searchButtonIcon != null) {
            searchDrawable = searchButtonIcon.getDrawable();
        }
        StatusBarHelper.tintDrawable(searchDrawable, color);

        View close = searchView.findViewById(R.id.search_close_btn);
        StatusBarHelper.tintImageView((ImageView) close, color);

        View voiceSearch = searchView.findViewById(R.id.search_voice_btn);
        StatusBarHelper.tintImageView((ImageView) voiceSearch, color);

        // The search text and hint stay dark grey whatever the background, since the expanded
        // field is drawn over the toolbar.
        searchTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appviewer_text_grey_dark));
        searchTextView.setHintTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appviewer_text_grey_dark));

        toolbar.setTitleTextColor(titlecolor);
        toolbar.setSubtitleTextColor(titlecolor);

        // The bottom bar colours come from branding rather than from the toolbar state, so they
        // are set again on each tint.
        updateBottomNavColors(MeridianApplication.getCurrentApp().getBranding().usesWhiteNavText());
    }

    /**
     * Shows the bar with a fully opaque white background and black title. After this,
     * applyToolbarTint takes the non-zero-alpha branch.
     */
    private void setSolidToolbar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) {
            return;
        }
        supportActionBar.show();
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        toolbar.getBackground().setAlpha(255);

        int titleColor = Color.BLACK;
        toolbar.setTitleTextColor(titleColor);

        supportActionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * True only when the app's organization has terms of service text; a null app or organization
     * counts as none.
     */
    private boolean hasTermsOfService(AppEntry appEntry) {
        return appEntry != null && appEntry.getOrganization() != null && !Strings.isNullOrEmpty(appEntry.getOrganization().getTermsOfService());
    }

    /**
     * Makes the background fully transparent, so a later applyToolbarTint picks white icons. The
     * title is white and shown only when useTitle is true; otherwise the title is hidden.
     */
    private void setToolbarTranslucent(boolean useTitle) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar == null) {
            return;
        }
        supportActionBar.show();
        toolbar.getBackground().setAlpha(0);
        toolbar.setSelected(false);
        if (useTitle) {
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
        supportActionBar.setDisplayShowTitleEnabled(useTitle);
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
    // end toolbar methods ***********************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two checks below post a restart session event and return before the views are set
        // up. Later handlers must cope with null views, which is why several check for null.
        super.onCreate(savedInstanceState);
        if (!MeridianApplication.isAppReady()) {
            SessionEvents.restart().post();
            return;
        }
        setContentView(R.layout.activity_main);
        if (MeridianApplication.getCurrentApp() == null || MeridianApplication.getCurrentApp().getBranding() == null) {
            SessionEvents.restart().post();
            return;
        }

        // When app maker is disabled, a blocking dialog is shown after 200 ms and setup stops. Its
        // OK button opens the location picker for multi-location apps, or finishes the activity.
        // The picker class is loaded by name, and any failure to load it also finishes.
        if (!Meridian.getShared().appMakerEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String defaultOwner = getString(R.string.sku_app_default_owner);
                    String accountOwner = defaultOwner;

                    // The message starts with the organization's name when it is known, else with
                    // the default owner string.
                    if (MeridianApplication.getCurrentApp() != null &&
                            MeridianApplication.getCurrentApp().getOrganization() != null &&
                            MeridianApplication.getCurrentApp().getOrganization().getName() != null) {
                        accountOwner = MeridianApplication.getCurrentApp().getOrganization().getName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(MainActivity.this.getString(R.string.sku_app_disabled_title));
                    builder.setMessage(accountOwner + " " + MainActivity.this.getString(R.string.sku_app_disabled_message));
                    builder.setPositiveButton(MainActivity.this.getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
                                    MainActivity.this.startActivity(new Intent(MainActivity.this,
                                            Class.forName("com.valrorio.appviewer.activities.StartupShowLocationsActivity")));
                                } else {
                                    MainActivity.this.finish();
                                }
                            } catch (Exception e) {
                                MainActivity.this.finish();
                            }
                        }
                    });
                    builder.create().show();
                }
            }, 200);

            return;
        }

        // Removing the window background avoids drawing it under the full-screen layout.
        getWindow().setBackgroundDrawable(null);

        drawerLayout = findViewById(R.id.drawer_layout);

        @SuppressWarnings("ConstantConditions")
        NavigationView navView = findViewById(R.id.nav_drawer_fragment_container);
        // Drawer menu items are only marked as handled here. The NavigationFragment added below
        // holds the drawer's real content.
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                return true;
            }
        });

        navigationFragment = new NavigationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.nav_drawer_fragment_container, navigationFragment);
        transaction.commit();

        revealBackground = findViewById(R.id.revealBackgroundView);
        toolbar = findViewById(R.id.am_toolbar);
        toolbarClickView = findViewById(R.id.am_toolbar_click);
        loadingProgressBar = findViewById(R.id.am_loading_progressbar);
        bottomNavigation = findViewById(R.id.navigation);
        bottomSheetView = findViewById(R.id.bottom_sheet);

        // Tabs are removed from the menu for features the app lacks: friends without the location
        // feature, and maps when maps are off or the app has none. Account is removed only when
        // both account and location features are missing. With location but no account feature,
        // the tab is kept and titled as the profile tab.
        if (!MeridianApplication.getCurrentApp().hasLocationFeature()) {
            bottomNavigation.getMenu().removeItem(R.id.friends_item);
        }

        if (!Meridian.getShared().showMaps() || MeridianApplication.getCurrentApp().getMaps() == null || MeridianApplication.getCurrentApp().getMaps().isEmpty()) {
            bottomNavigation.getMenu().removeItem(R.id.maps_item);
        }

        if (!MeridianApplication.getCurrentApp().hasAccountFeature()) {
            if (!MeridianApplication.getCurrentApp().hasLocationFeature()) {
                bottomNavigation.getMenu().removeItem(R.id.account_item);
            } else {
                MenuItem accountItem = bottomNavigation.getMenu().findItem(R.id.account_item);
                if (accountItem != null) {
                    accountItem.setTitle(getString(R.string.section_profile_title));
                }
            }
        }

        // Builds the fragment for the tapped tab and shows it without a reveal. Returning false
        // refuses the selection, which happens only when no map fragment can be built. Unknown ids
        // return true without changing the content.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                String itemName = item.toString();
                final BaseFragment fragment;
                switch (item.getItemId()) {
                    case R.id.home_item:
                        fragment = new HomeFragment();
                        break;
                    case R.id.friends_item:
                        fragment = new FriendsFragment();
                        break;
                    case R.id.account_item:
                        // The account tab shows AccountFragment when the app has the account
                        // feature and either auth info exists or no user is set. Otherwise it
                        // shows ProfileFragment, renames the tab and logs the profile title as the
                        // item name.
                        MenuItem accountItem = bottomNavigation.getMenu().findItem(R.id.account_item);

                        if (MeridianApplication.getCurrentApp().hasAccountFeature()
                                && (MeridianApplication.getAuthInfo() != null || MeridianApplication.getCurrentUser() == null)) {
                            fragment = new AccountFragment();
                            if (accountItem != null) {
                                accountItem.setTitle(getString(R.string.account_account));
                            }
                        } else {
                            fragment = new ProfileFragment();
                            if (accountItem != null) {
                                accountItem.setTitle(getString(R.string.section_profile_title));
                                itemName = getString(R.string.section_profile_title);
                            }
                        }
                        break;
                    case R.id.maps_item:
                        // Reopens the last map from a ChangeMapEvent when there is one, else falls
                        // back to the default map.
                        MapFragment mapFragment = null;
                        if (currentMapKey != null) {
                            mapFragment = getMapFragment(currentMapKey);
                        }

                        if (mapFragment == null) {
                            mapFragment = getMapFragment(null, null);
                        }

                        if (mapFragment != null) {
                            fragment = mapFragment;
                        } else {
                            return false;
                        }
                        break;
                    default:
                        return true;
                }

                // check to make sure that the fragment we are opening is different than the current fragment
                BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                // Tapping the tab of the screen already shown does nothing, which keeps duplicate
                // entries off the back stack.
                if (currentFragment != null) {
                    if (fragment.getKey().equals(currentFragment.getKey())) {
                        return true;
                    }
                }
                MeridianAnalytics.logUserEngagementEvent("tabbar_pressed", itemName);
                showFragment(fragment);
                return true;
            }
        });

        // The indeterminate progress spinner takes the brand accent colour.
        int accent = MeridianApplication.getCurrentApp().getBranding().getAccentColor();

        Drawable progressIndeterminateDrawable = loadingProgressBar.getIndeterminateDrawable();
        StatusBarHelper.tintDrawable(progressIndeterminateDrawable, accent);

        setSupportActionBar(toolbar);

        // initToolbarState must run after setSupportActionBar, since it returns early while the
        // support action bar is null.
        initToolbarState();

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }

        currentTitle = defaultTitle = getTitle();

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Closing the drawer puts the activity's default title back. Opening it shows currentTitle
        // and refreshes the drawer when the user is not logged in. Both redraw the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                ActionBar actionbar = getSupportActionBar();
                if (actionbar != null) {
                    actionbar.setTitle(defaultTitle);
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (MeridianApplication.getAuthInfo() == null) {
                    navigationFragment.refresh();
                }
                ActionBar actionbar = getSupportActionBar();
                if (actionbar != null) {
                    actionbar.setTitle(currentTitle);
                }
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Only on a fresh start: selecting the home tab fires the listener above, which shows
        // HomeFragment. After a restore, the fragment manager restores the content itself.
        if (savedInstanceState == null) {
            bottomNavigation.setSelectedItemId(R.id.home_item);
        }

        // The tappable toolbar view, shown only with a map dropdown, opens or closes the bottom
        // sheet through an event.
        toolbarClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToggleBottomSheetEvent().post();
            }
        });

        bottomSheetBehavior = ThreeStageCompressingBottomSheetBehavior.from(bottomSheetView);
        if (bottomSheetBehavior != null) {
            // The peek height is 18 sp of text plus twice the edge padding plus 6 dp, rounded up.
            // For example, at a scale of 2 with a 16 px edge padding, that is 36 + 32 + 12 = 80
            // px.
            float peekSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.0f, getResources().getDisplayMetrics());
            float extraSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics());

            float totalPeekSize = peekSize + (2 * getResources().getDimensionPixelSize(R.dimen.edge_padding)) + extraSize;
            bottomSheetBehavior.setPeekHeight((int)Math.ceil(totalPeekSize));
            // The sheet starts half expanded, the resting state that back handling and link
            // opening collapse to.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            bottomSheetBehavior.setBottomSheetCallback(new ThreeStageCompressingBottomSheetBehavior.OnStateChangedListener() {

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Each state change is posted so fragments can react to the sheet without
                    // holding the behavior.
                    BottomSheetStateEvent.forState(newState).post();
                    // Expanded stretches the sheet to full height. Hidden shrinks it back to its
                    // content, unless a full-height sheet was asked for.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (!sheetFullHeight && newState == BottomSheetBehavior.STATE_HIDDEN) {
                        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            });
        }

        // The top margin of status bar plus toolbar height keeps a fully expanded sheet below the
        // toolbar.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams();
        layoutParams.topMargin = StatusBarHelper.getStatusBarHeight(this) + StatusBarHelper.getToolbarHeight(this);
        bottomSheetView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu, so the search view fields below are
        // refreshed each time and applyToolbarTint can work once they exist.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            // Lets the expanded search field take the full screen width instead of the search
            // view's default maximum.
            searchView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
            searchButtonIcon = searchView.findViewById(R.id.search_button);
            searchButtonIcon.setImageResource(R.drawable.ic_search);
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_close);
            ((ImageView) searchView.findViewById(R.id.search_voice_btn)).setImageResource(R.drawable.ic_mic);
            searchTextView = searchView.findViewById(R.id.search_src_text);
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            applyToolbarTint();

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
                searchView.setSearchableInfo(searchableInfo);
                // Tapping the search icon opens the search screen through a search link, unless
                // the expansion came from onChangeMenuEvent. The flag is reset after each click,
                // so only one click is skipped.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shouldPostSearchEvent) {
                            OpenLinkEvent.of(Link.search()).post();
                        }
                        shouldPostSearchEvent = true;
                    }
                });
                // Debounces typing: each change cancels the pending post and schedules a new one
                // 700 ms later. Typing a, ab and abc in quick succession posts only abc, 700 ms
                // after the last key.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    Runnable pendingSearch;
                    Handler handler = new Handler();

                    @Override
                    public boolean onQueryTextChange(final String query) {
                        if (pendingSearch != null) {
                            handler.removeCallbacks(pendingSearch);
                        }
                        // post the query only once typing pauses
                        pendingSearch = new Runnable() {
                            @Override
                            public void run() {
                                SearchEvent.queryChanged(query).post();
                            }
                        };
                        handler.postDelayed(pendingSearch, 700L);
                        return true;
                    }

                    // Returning true marks the submit as handled, so the SearchView does not run
                    // its default submit action.
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the drawer indicator is on, the toggle consumes the home button to open the
        // drawer. When it is off, home acts as back through onBackPressedOverride.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return (item.getItemId() == android.R.id.home) ? onBackPressedOverride() : super.onOptionsItemSelected(item);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onBackPressedOverride returns true in every path, so the call to super here is not reached.
     * The default pop happens inside the override.
     */
    @Override
    public void onBackPressed() {
        boolean backHandled = onBackPressedOverride();
        if (!backHandled) {
            super.onBackPressed();
        }
    }

    /**
     * The order matters. The current fragment gets the first chance to consume back, then a sheet
     * that is not half expanded is collapsed, and only then is navigation popped. This method always
     * reports the press as handled, so the framework's default back handling runs only through the
     * explicit call below.
     */
    private boolean onBackPressedOverride() {
        BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (f != null) {
            boolean backHandled = f.handleBackPress();
            if (backHandled) {
                return true;
            }
        }

        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            BottomSheetEvent.collapse().post();
            return true;
        }

        // At one entry or fewer the activity finishes instead of popping to an empty container.
        // Otherwise the superclass pops one entry, and the bottom tab is checked again to match
        // the fragment now on top.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof HomeFragment) {
                checkMenuItem(R.id.home_item);
            } else if (fragment instanceof MapFragment) {
                checkMenuItem(R.id.maps_item);
            } else if (fragment instanceof FriendsFragment) {
                checkMenuItem(R.id.friends_item);
            } else if (fragment instanceof AccountFragment) {
                MenuItem accountItem = bottomNavigation.getMenu().findItem(R.id.account_item);
                if (accountItem != null) {
                    accountItem.setTitle(getString(R.string.account_account));
                }
                checkMenuItem(R.id.account_item);
            } else if (fragment instanceof ProfileFragment) {
                MenuItem accountItem = bottomNavigation.getMenu().findItem(R.id.account_item);
                if (accountItem != null) {
                    accountItem.setTitle(getString(R.string.section_profile_title));
                }
                checkMenuItem(R.id.account_item);
            }
        }

        return true;
    }

    /**
     * Checks the first menu item whose id matches and stops. The menu's checkable behaviour
     * unchecks the others. An id with no item left in the menu does nothing.
     */
    private void checkMenuItem(int id) {
        Menu menu = bottomNavigation.getMenu();
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                item.setChecked(item.getItemId() == id);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // The app can be lost while in the background, so a missing current app triggers a restart
        // before the location service is bound.
        super.onResume();
        if (MeridianApplication.getCurrentApp() == null) {
            SessionEvents.restart().post();
        }
        LocationServiceUtil.bind(this, this);
    }

    @Override
    protected void onPause() {
        // Dismissing the dialog on pause keeps it from outliving the activity's visible state.
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the bind in onResume and onStart. The location sharing listener is removed
        // only if onStart added it.
        super.onStop();
        LocationServiceUtil.unbind(this);

        if (listeningToLocation) {
            LocationSharing.shared().removeListener(this);
        }
    }

    /**
     * Central link router. A link for another app is handed to SharedLocationLoader with the link
     * pending. Otherwise the link's kind selects a fragment, and some kinds also check a bottom
     * tab or hide the toolbar. Some kinds open an activity or fire a request and return with no
     * fragment. When a fragment is built, the sheet is collapsed, the title and solid toolbar are
     * set and the fragment is shown, with a reveal from the event's view if it has one.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenLinkEvent(OpenLinkEvent data) {
        logger.debug("Opening link %s", String.valueOf(data.getLink()));
        Link link = data.getLink();
        View v = data.getView();
        if (link == null) {
            return;
        }

        // Compares the link's app key with the current editor key; a link without an app key is
        // treated as belonging to the current app.
        if (link.getAppKey() != null && !MeridianApplication.getCurrentEditorKey().equals(link.getAppKey())) {
            SharedLocationLoader loader = SharedLocationLoader.load(link.getAppKey(), null);
            loader.setPendingLink(link);
            loader.post();
            return;
        }

        BaseFragment curr = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        BaseFragment fragment = null;
        // Search links are scoped to the current map only while a MapFragment is on screen and a
        // map key is known.
        if (link.getKind() == Link.Kind.SEARCH) {
            if (curr instanceof MapFragment && currentMapKey != null) {
                fragment = SearchFragment.newInstance(currentMapKey);
            } else {
                fragment = new SearchFragment();
            }
        } else if (link.getKind() == Link.Kind.HOME || link.getKind() == Link.Kind.FEATUREDPAGE) {
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
            fragment = new HomeFragment();
            checkMenuItem(R.id.home_item);
        } else if (link.getKind() == Link.Kind.ACCOUNT) {
            fragment = link.getRedirectLink() == null ? new AccountFragment() : AccountFragment.newInstance(link.getRedirectLink());

            // An AccountFragment already on top is popped first, so the new one replaces it
            // instead of stacking a second account screen.
            if (curr instanceof AccountFragment) {
                getSupportFragmentManager().popBackStack();
            }

            MenuItem accountItem = bottomNavigation.getMenu().findItem(R.id.account_item);
            if (accountItem != null) {
                accountItem.setTitle(getString(R.string.account_account));
            }
            checkMenuItem(R.id.account_item);
        } else if (link.getKind() == Link.Kind.PROFILE) {
            fragment = link.getRedirectLink() == null ? new ProfileFragment() : ProfileFragment.newInstance(link.getRedirectLink());

            MenuItem accountItem = bottomNavigation.getMenu().findItem(R.id.account_item);
            if (accountItem != null) {
                accountItem.setTitle(getString(R.string.section_profile_title));
            }
            checkMenuItem(R.id.account_item);
        } else if (link.getKind() == Link.Kind.MAP) {
            // A directions destination on the link starts routing as soon as the map fragment is
            // made. getMapFragment(EditorKey) needs a non-null map key with a parent.
            fragment = getMapFragment(link.getMapKey());
            if (link.getDestination() != null) {
                ((MapFragment)fragment).startDirections(link.getDestination());
            }
            checkMenuItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.NEAREST_AMENITY_TYPE) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
            // The list mode is used only for the grouped restroom category; every other category
            // shows the types on the map.
            boolean useList = link.getCategory() != null && link.getCategory().equals("grouped.restroom");
            fragment = MapFragment.newInstance(link.getMapKey(), link.getPlacemarkType(), link.getTitle(), useList);
        } else if (link.getKind() == Link.Kind.SHOW_PLACEMARK_TYPE_ON_MAP) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
            boolean useList = link.getCategory() != null && link.getCategory().equals("grouped.restroom");
            fragment = MapFragment.newInstance(link.getMapKey(), link.getPlacemarkTypes(), useList);
        } else if (link.getKind() == Link.Kind.DIRECTIONS) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
            // Without a placemark id, the destination comes from the link's placemark when
            // present, else from the link's id and map key, and directions are built from a
            // placemark key in the current app.
            if (link.getPlacemarkId() == null) {
                // we need to start directions to the placemark found with id
                String placemarkId = link.getPlacemark() != null ? link.getPlacemark().getKey().getId() : link.getId();
                String mapId = (link.getPlacemark() != null ? link.getPlacemark().getKey().getParent() : link.getMapKey()).getId();

                fragment = MapFragment.newInstance(EditorKey.forApp(MeridianApplication.getCurrentEditorKey().getId()),
                        DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark(placemarkId, mapId, MeridianApplication.getCurrentEditorId())));
            } else {
                fragment = MapFragment.newDirectionsInstance(link.getMapKey(), link.getPlacemarkId(), link.getDestination());
            }

            // When the link has neither a title nor a name, the maps string becomes its fallback
            // title.
            if (Strings.isNullOrEmpty(link.getTitle()) && Strings.isNullOrEmpty(link.getName())) {
                link.setFallbackTitle(getString(R.string.maps));
            }
            checkMenuItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.DIRECTIONS_TO_TYPE) {
            ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
            // The placemark type is lowercased, so directions to a type match lowercase type
            // names.
            fragment = MapFragment.newInstance(EditorKey.forApp(MeridianApplication.getCurrentEditorKey().getId()),
                    DirectionsDestination.forPlacemarkType(link.getPlacemarkType().toString().toLowerCase()));
            if (Strings.isNullOrEmpty(link.getTitle()) && Strings.isNullOrEmpty(link.getName())) {
                link.setFallbackTitle(getString(R.string.maps));
            }
            checkMenuItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.SHOW_ON_MAP) {
            // Checked in order: a full placemark, which also opens its sheet, then a marker id,
            // then a placemark id. With none of these no fragment is made, though the maps tab is
            // still checked.
            if (link.getPlacemark() != null) {
                fragment = MapFragment.newDirectionsInstance(EditorKey.forPlacemark(link.getPlacemark().getKey().getId(), link.getPlacemark().getKey().getParent().getId(), MeridianApplication.getCurrentEditorId()));
                BottomSheetEvent.forPlacemark(link.getName(), link.getPlacemark()).post();
            } else if (!Strings.isNullOrEmpty(link.getMarkerId())) {
                fragment = MapFragment.newInstance(link.getMapKey(), link.getMarkerId(), null);
            } else if (!Strings.isNullOrEmpty(link.getPlacemarkId())) {
                fragment = MapFragment.newDirectionsInstance(link.getMapKey(), link.getPlacemarkId(), null);
            }
            checkMenuItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.FRIENDS) {
            // Without a logged-in user or an invite id, the link goes to the account or profile
            // screen, which receives the link. Otherwise the friends screen opens with the invite.
            if (MeridianApplication.getCurrentUser() == null || Strings.isNullOrEmpty(link.getInviteId())) {
                fragment = MeridianApplication.getCurrentApp().hasAccountFeature() ? AccountFragment.newInstance(link) : ProfileFragment.newInstance(link);
                checkMenuItem(R.id.account_item);
            } else {
                fragment = FriendsFragment.newInstance(link.getInviteId());
                checkMenuItem(R.id.friends_item);
            }
        } else if (link.getKind() == Link.Kind.PAGE) {
            // if the page type is unknown, get the page first
            if (link.getPageType() == null && !Strings.isNullOrEmpty(link.getId())) {
                PageRequest request = new PageRequest();
                request.setAppKey(MeridianApplication.getCurrentEditorKey());
                request.setPageId(link.getId());
                request.setContext(this);
                request.setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page page) {
                        if (page != null) {
                            OpenLinkEvent.of(Link.forPage(page.getId(), page.getType(), page.getName(), page)).post();
                        }
                    }
                });
                request.setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        logger.error("Error retrieving the page", error);
                    }
                });
                request.build().sendRequest();
            }


            if (link.getPageType() == Page.Type.DEFAULT) {
                fragment = PageFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.LIST) {
                fragment = ListPageFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.TABS) {
                fragment = TabsPageFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.EVENT_LIST) {
                fragment = EventListFragment.newInstance(link.getId());
            } else if (link.getPageType() == Page.Type.WEBPAGE) {
                // if we have the web page url, we need to open it
                if (!Strings.isNullOrEmpty(link.getUrl()) && !data.shouldReload()) {
                    // figure out how to open
                    if (link.getMode() == Link.Mode.BROWSER || !link.getUrl().startsWith("http") || link.getUrl().endsWith(".pdf")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link.getUrl()));
                        startActivity(i);
                    } else if (link.getMode() == Link.Mode.HOSTED) {
                        fragment = WebpageFragment.newInstance(link.getUrl());
                    }
                } else {
                    // we need to get the web page link
                    PageRequest request = new PageRequest();
                    request.setAppKey(MeridianApplication.getCurrentEditorKey());
                    request.setPageId(link.getId());
                    request.setContext(this);
                    request.setListener(new MeridianRequest.Listener<Page>() {
                        @Override
                        public void onResponse(Page page) {
                            // A fetched page with a url is re-posted as a webpage link and then
                            // takes the branch above. Without a url an error dialog is shown.
                            if (!Strings.isNullOrEmpty(page.getUrl())) {
                                Link extLink = Link.webpage(page);
                                OpenLinkEvent.of(extLink).post();
                            } else {
                                ErrorDialog.create(MainActivity.this, getString(R.string.wl_error), getString(R.string.wl_error_loading_webpage)).show();
                            }
                        }
                    });
                    request.setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            logger.error("Error retrieving the page", error);
                        }
                    });
                    request.build().sendRequest();
                    // Returns right away because the content is decided when the response arrives.
                    return;
                }

            } else if (link.getPageType() == Page.Type.SLIDESHOW) {
                fragment = SlideshowFragment.newInstance(link.getId());
            }
        } else if (link.getKind() == Link.Kind.PLACEMARK) {
            if (link.getPlacemark() != null) {
                fragment = MapFragment.newDirectionsInstance(EditorKey.forPlacemark(link.getPlacemark().getKey().getId(), link.getPlacemark().getKey().getParent().getId(), MeridianApplication.getCurrentEditorId()));
            } else if (!Strings.isNullOrEmpty(link.getPlacemarkId())) {
                fragment = MapFragment.newDirectionsInstance(link.getMapKey(), link.getPlacemarkId(), null);
            } else if (!Strings.isNullOrEmpty(link.getId())) {
                // A bare id is looked up as a placemark of the current app; if none matches, no
                // fragment is made.
                EditorKey placemarkKey = PlacemarkSheetFragment.findPlacemarkKey(MeridianApplication.getCurrentEditorKey(), link.getId());
                if (placemarkKey != null) {
                    fragment = MapFragment.newDirectionsInstance(placemarkKey);
                }
            }
            checkMenuItem(R.id.maps_item);
        } else if (link.getKind() == Link.Kind.ASSETBEACON) {
            fragment = MapFragment.newDirectionsInstance(link.getMapKey(), link.getPlacemarkId(), null);
        } else if (link.getKind() == Link.Kind.BEACONTAG) {
            fragment = BeaconTagFragment.newInstance(link.getName(), link.getId());
        } else if (link.getKind() == Link.Kind.BEACONTAG_LIST) {
            fragment = new BeaconTagListFragment();
        } else if (link.getKind() == Link.Kind.EVENT) {
            // The title is passed only when the link carries an event name.
            if (Strings.isNullOrEmpty(link.getEventName())) {
                fragment = EventFragment.newInstance(link.getId());
            } else {
                fragment = EventFragment.newInstanceWithTitle(link.getId(), link.getTitle());
            }
        } else {
            logger.error("Kind %s is unknown", link.getKind() != null ? link.getKind().toString() : "null");
        }

        // Any link other than search collapses an open search field, so it does not stay over the
        // new screen.
        if (link.getKind() != Link.Kind.SEARCH && searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }

        // Kinds that made no fragment, unknown kinds included, stop here and leave the sheet,
        // title and toolbar as they were.
        if (fragment == null) {
            return;
        }

        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            BottomSheetEvent.collapse().post();
        }

        // The title prefers the link title and falls back to its name.
        setToolbarTitle(!Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getName());

        ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID).post();
        showFragmentFromView(fragment, v);
        // Drawer indicator off means the home button acts as back; onChangeToolbarEvent turns it
        // on again when a screen asks for it.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.closeDrawers();
    }

    /**
     * Only submitted queries, such as those from onNewIntent, are copied into the field; live
     * typing posts changes without being submitted.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent data) {
        if (data.isSubmitted()) {
            searchTextView.setText(data.getQuery().trim());
        }
    }

    /**
     * Transactions are dropped while state is saved, since a commit then would throw. Fragments
     * that ask for it join the back stack; others replace the content without an entry, so back
     * skips them.
     */
    private void showFragment(Fragment fragment) {
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }

        if (fragment instanceof BaseFragment && ((BaseFragment)fragment).shouldAddToBackStack()) {
            BaseFragment curr = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            String name = null;
            // Going from a non-account screen to account or profile tags the entry POP_TAG, so
            // onEmptyBackStackEvent can pop back to the screen before it. The scan checks entries
            // from the newest down to index 1 and drops the tag if one is found. For example, Home
            // then Account tags the Account entry, and a later move from a map into Profile adds
            // no second tag.
            if ((fragment instanceof AccountFragment || fragment instanceof ProfileFragment)
                    && !(curr instanceof AccountFragment) && !(curr instanceof ProfileFragment)) {
                // tag the entry unless the back stack already holds a tagged one
                name = "POP_TAG";
                FragmentManager fm = getSupportFragmentManager();
                for (int i = fm.getBackStackEntryCount() - 1; i > 0; i--) {
                    String n = fm.getBackStackEntryAt(i).getName();
                    if (n != null && n.equals("POP_TAG")) {
                        name = null;
                        break;
                    }
                }
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(name);
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }

        // Focus goes to the search field, so the search screen opens ready for typing.
        if (fragment instanceof SearchFragment) {
            searchView.requestFocus();
        }
    }

    /**
     * The reveal starts at the view's horizontal centre and top edge; a view at x 100 with width
     * 60 starts at x 130. The fragment waits in pendingFragment until the reveal reports it is
     * done.
     */
    private void showFragmentFromView(Fragment fragment, View v) {
        if (v != null) {
            v.getLocationOnScreen(revealLocation);
            revealLocation[0] += v.getWidth() / 2;
            startRevealAnimation();
            pendingFragment = fragment;
        } else {
            showFragment(fragment);
        }
    }

    private void startRevealAnimation() {
        revealBackground.setVisibility(View.VISIBLE);
        revealBackground.setOnStateChangeListener(this);
        // Starting on the next pre-draw lets the reveal view measure itself first. The listener
        // removes itself so it runs once, and returning false skips that one frame.
        revealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);

                revealBackground.startFromLocation(revealLocation);
                return false;
            }
        });
    }

    @Override
    public void onRevealStateChanged(int state) {
        // On state 2, the pending fragment is shown unless the activity is finishing. The reveal
        // view is hidden 200 ms later on the UI thread, since Timer runs its task on its own
        // thread.
        if (2 == state) {
            if (!isFinishing()) {
                showFragment(pendingFragment);
            }
            pendingFragment = null;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            revealBackground.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            },200);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressBarEvent(ProgressBarEvent data) {
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(data.isVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * With a dropdown, the title is the map name, prefixed by the group name when there is one,
     * such as North - Level 1, and the tappable toolbar view is shown. Without one, the title is
     * the maps string and the view is hidden.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolbarDropdownEvent(ToolbarDropdownEvent data) {
        if (data.hasDropdown()) {
            String mapName = data.getMapName();
            if (!Strings.isNullOrEmpty(data.getGroupName())) {
                mapName = data.getGroupName() + " - " + data.getMapName();
            }
            setToolbarTitle(mapName);
            toolbarClickView.setVisibility(View.VISIBLE);
        } else {
            setToolbarTitle(getString(R.string.maps));
            if (toolbarClickView != null) {
                toolbarClickView.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTitleEvent(ChangeTitleEvent data) {
        setToolbarTitle(data.getTitle());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarAlphaEvent(ChangeToolbarAlphaEvent data) {
        // The alpha from the event is scaled from 0 to 1 into 0 to 255 and rounded; 0.5 gives 128.
        // The white background is set again first, so the alpha applies to white.
        int alphaVal = Math.round(data.getAlpha() * 255);

        if (toolbar != null) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            toolbar.getBackground().setAlpha(alphaVal);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMenuEvent(ChangeMenuEvent data) {
        // A full menu change rebuilds the options menu through onCreateOptionsMenu. A search-only
        // change just expands the search field, unless it already has focus, without posting a
        // search link.
        if (!data.isSearchOnly()) {
            invalidateOptionsMenu();
        } else if (data.isSearchExpanded()) {
            if (searchView != null && !searchView.hasFocus()) {
                shouldPostSearchEvent = false;
                searchView.setIconified(false);
            }
        }
    }

    /**
     * Re-tints on every event, but restyles only when the style changes. The drawer indicator is
     * only ever turned on here, never off.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarEvent(ChangeToolbarEvent data) {
        applyToolbarTint();

        if (data.showsDrawerIndicator()) {
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
        }

        if (toolbarStyle != data.getStyle()) {
            toolbarStyle = data.getStyle();
            boolean useTitle = true;
            switch (data.getStyle()) {
                case SOLID:
                    setSolidToolbar();
                    StatusBarHelper.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.white));
                    break;
                // Falls through to the titled case with useTitle false, so both translucent styles
                // share one path.
                case TRANSLUCENT_NO_TITLE:
                    useTitle = false;
                case TRANSLUCENT_WITH_TITLE:
                    setToolbarTranslucent(useTitle);
                    StatusBarHelper.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.white));
                    break;
                case NO_TOOLBAR:
                    hideActionBar();
                    StatusBarHelper.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.white));
                    break;
            }

            // In development mode the status bar is made red after any style, overriding the white
            // set above.
            if (WhitelabelPrefsManager.getInstance().isDevelopmentMode() ) {
                StatusBarHelper.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.md_red_500));
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollapseSearchViewEvent(CollapseSearchViewEvent data) {
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }

        // Moving focus to the content root takes it away from the collapsed search field.
        View parent = findViewById(android.R.id.content);
        if (parent != null) {
            parent.requestFocus();
        }
    }

    /**
     * Pops back to and including the newest POP_TAG entry from showFragment, removing the account
     * or profile screens stacked since it. With no tagged entry, nothing is popped.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmptyBackStackEvent(EmptyBackstackEvent data) {
        getSupportFragmentManager().popBackStack("POP_TAG", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for request code 202 go straight to placemark sheet and page fragments. All
        // other codes are posted as events for any subscriber.
        if (requestCode == 202) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null && (
                            (f instanceof PlacemarkSheetFragment) || (f instanceof PageFragment))) {
                        f.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
        } else {
            PermissionsResultEvent.of(requestCode, permissions, grantResults).post();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A search intent posts its trimmed query as submitted, which fills the search field. The
        // two authorization actions clear the data of the activity's starting intent, so onStart
        // does not handle it again as a deep link. Only an intent with no action reaches the
        // superclass.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            if (query != null) {
                SearchEvent.querySubmitted(query.trim()).post();
            }
        } else if (intent.getAction() != null) {
            if (intent.getAction().equals("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE")) {
                handleAuthorizationResponse(intent);
                getIntent().setData(null);
            } else if (intent.getAction().equals("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE")) {
                OpenLinkEvent.of(Link.account()).post();
                getIntent().setData(null);
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    /**
     * Runs on each start: restarts when the app is not ready, re-announces a login, starts
     * location sharing when enabled, then either shows the terms screen or handles a deep link or
     * pending link.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!MeridianApplication.isAppReady()) {
            SessionEvents.restart().post();
            return;
        }

        if (MeridianApplication.getAuthInfo() != null) {
            LoginRequest.getInstance().post();
        }

        // Sharing starts only when Bluetooth is on; the listener and app key are set either way.
        if (WhitelabelPrefsManager.getInstance().isLocationSharingEnabled() && MeridianApplication.getCurrentApp().hasLocationFeature()) {
            LocationSharing.shared().addListener(MainActivity.this);
            listeningToLocation = true;
            LocationSharing.shared().setAppKey(MeridianApplication.getCurrentEditorKey());

            if (Dev.isBluetoothEnabled(this)) {
                new StartLocationSharingEvent().post();
            }
        }

        MeridianApplication.getCurrentEditorId();
        AppEntry appEntry = MeridianApplication.getCurrentApp();
        // Terms are shown when they were never accepted, stored as 0, or when they were updated
        // after acceptance. For example, acceptance at 1000 ms and an update at 2000 ms give 1000,
        // which is above 0, so the terms show again. The deep link data is passed along to the
        // terms screen.
        if (hasTermsOfService(appEntry)
                && (WhitelabelPrefsManager.getInstance().getTermsAcceptedAt(appEntry.getOrganization()) == 0L || appEntry.getOrganization().getTermsUpdatedAt() != null
                && appEntry.getOrganization().getTermsUpdatedAt().getTime() - WhitelabelPrefsManager.getInstance().getTermsAcceptedAt(appEntry.getOrganization()) > 0L)) {
            // Show terms of service activity
            Intent intent = new Intent(this, GDPRTermsOfServiceActivity.class);
            if (getIntent() != null) {
                intent.setData(getIntent().getData());
            }
            startActivity(intent);
        } else {
            // Handle a deep link or a pending link
            LocationServiceUtil.bind(this, (LocationServiceUtil.Listener) null);
            // A handled deep link has its data cleared, so a later start does not open it again,
            // and the pending link extra is skipped.
            if (getIntent() != null && getIntent().getData() != null) {
                if (handleDeepLink(getIntent())) {
                    getIntent().setData(null);
                    return;
                }
            }

            if (getIntent() != null && getIntent().getSerializableExtra("com.valrorio.appviewer.activities.MainActivity.PENDING_LINK") != null) {
                OpenLinkEvent.of(((Link)getIntent().getSerializableExtra("com.valrorio.appviewer.activities.MainActivity.PENDING_LINK"))).post();
            }
        }
    }

    /**
     * Completes an AppAuth login. A null response shows an error. Otherwise the SSO config from
     * the intent, or the stored one, is chosen, the code is exchanged for tokens, and a session is
     * built through SessionHelper. The auth state is saved after the exchange whether it succeeded
     * or not. Each completion path disposes the AuthorizationService.
     */
    private void handleAuthorizationResponse(Intent intent) {
        final AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        final AuthState authState = new AuthState(response, ex);
        if (response != null) {
            logger.info(String.format("Handled Authorization Response %s ", authState.jsonSerializeString()));
            final Bundle extras = intent.getExtras();
            SsoInfo ssoConfig = null;
            // A config string that does not parse is logged and the stored SSO info is used
            // instead.
            String ssoConfigStr = intent.getStringExtra("SSO_CONFIG");
            if (!Strings.isNullOrEmpty(ssoConfigStr)) {
                try {
                    ssoConfig = SsoInfo.fromJson(new JSONObject(ssoConfigStr));
                } catch (Exception e) {
                    logger.warn("Failed to deserialize sso config");
                }
            }

            final SsoInfo ssoInfo = ssoConfig != null ? ssoConfig : WhitelabelPrefsManager.getInstance().getSsoInfo();
            final AuthorizationService service = new AuthorizationService(this);
            AuthorizationService.TokenResponseCallback onTokenRequestCompleted = new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(final TokenResponse response, AuthorizationException ex) {
                    authState.update(response, ex);
                    WhitelabelPrefsManager.getInstance().setAuthState(authState);

                    SessionHelper.SessionReadyCallback sessionCallback = new SessionHelper.SessionReadyCallback() {
                        @Override
                        public void onSessionReady(UserInfo userInfo) {
                            // A session with both user info and a token response stores the
                            // session and user, posts a login, and opens the page or friends
                            // screen saved for after login, or else the account screen. The login
                            // redirect preference is cleared in both cases.
                            if (userInfo != null && response != null) {
                                logger.debug("Got user info %s", userInfo.toString());
                                MeridianApplication.setAuthInfo(UserSession.fromAuthState(response));
                                MeridianApplication.setUserInfo(userInfo);
                                LoginRequest.create(userInfo.getEmail(), String.valueOf(Math.round(Math.random() * 10000))).post();
                                if (extras != null && extras.getBoolean("REDIRECT_TO")) {
                                    if (extras.getBoolean("FRIENDS")) {
                                        OpenLinkEvent.of(Link.afterLogin(Link.friends(extras.getString("INVITE")))).post();
                                    } else {
                                        String pageId = extras.getString("PAGE_ID");
                                        String pageName = extras.getString("PAGE_NAME");
                                        // The page type is an index into Page.Type.values(). An
                                        // out-of-range index gives a null type, which
                                        // onOpenLinkEvent resolves by fetching the page. A missing
                                        // extra reads as 0, the first type.
                                        int pageType = extras.getInt("PAGE_TYPE");
                                        Page.Type[] types = Page.Type.values();
                                        OpenLinkEvent.of(Link.afterLogin(Link.page(pageId, pageType >= 0 && pageType < types.length ? types[pageType] : null, pageName))).post();
                                    }
                                    WhitelabelPrefsManager.getInstance().setLoginRedirect(null);
                                } else {
                                    OpenLinkEvent.of(Link.account()).post();
                                    WhitelabelPrefsManager.getInstance().setLoginRedirect(null);
                                }
                                service.dispose();
                            } else {
                                showAccountError(getString(R.string.account_error_logging_in));
                                service.dispose();
                            }
                        }

                        @Override
                        public void onSessionFailed() {
                            showAccountError(getString(R.string.account_error_logging_in));
                            service.dispose();
                        }
                    };

                    if (ex != null) {
                        logger.warn("Token Exchange failed", ex);
                        showAccountError(getString(R.string.account_error_logging_in) + "(" + ex.getLocalizedMessage() + ")");
                        service.dispose();
                    } else {
                        if (response != null) {
                            String idToken = response.idToken;
                            // An ID token is exchanged directly. Without one, tokens are exchanged
                            // through the SSO user info endpoint when it is configured. With
                            // neither, the service is disposed and no session starts.
                            if (idToken != null) {
                                SessionHelper.exchangeCode(idToken, ssoInfo, sessionCallback);
                            } else if (!Strings.isNullOrEmpty(ssoInfo.getUserInfoUrl())) {
                                SessionHelper.exchangeToken(authState, service, ssoInfo, sessionCallback);
                            } else {
                                service.dispose();
                            }
                        }
                    }
                }
            };

            if (!Strings.isNullOrEmpty("")) {
                ClientSecretBasic clientAuthentication = new ClientSecretBasic("");
                service.performTokenRequest(response.createTokenExchangeRequest(), clientAuthentication, onTokenRequestCompleted);
            } else {
                service.performTokenRequest(response.createTokenExchangeRequest(), onTokenRequestCompleted);
            }
        } else {
            logger.info("Login failed", ex);
            showAccountError(getString(R.string.account_error_logging_in));
        }
    }

    /**
     * Only the app's own scheme from resources matches; null and any other scheme give false.
     */
    private boolean isAppUrlScheme(String scheme) {
        if (scheme == null) {
            return false;
        } else if (scheme.equals(getString(R.string.url_scheme))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a link was opened or a page request was sent. Links with another scheme
     * must name the app's website host or the current editor id as host. Links with the app's
     * scheme skip the host check. Path prefixes are tried in order before the path is split into
     * segments.
     */
    private boolean handleDeepLink(Intent intent) {
        if (intent != null && intent.getData() != null && !Strings.isNullOrEmpty(intent.getDataString())) {
            String scheme = intent.getScheme();
            Uri uri = intent.getData();
            String host = uri.getHost();
            String path = uri.getPath();

            // Only handle links with the correct prefix and links specifically for this app
            if (scheme != null && !isAppUrlScheme(scheme)) {
                if (Strings.isNullOrEmpty(host)) {
                    return false;
                }

                if (!(host.equals(MeridianApplication.getCurrentApp().getWebsite().getHost()) || host.equals(MeridianApplication.getCurrentEditorId()))) {
                    // The host is neither the app's website nor the current app id
                    return false;
                }
            }

            if (path != null) {
                if (path.startsWith("/account")) {
                    OpenLinkEvent.of(Link.account()).post();
                    return true;
                } else if (path.startsWith("/amenities") || path.startsWith("/facilities")) {
                    OpenLinkEvent.of(Link.search()).post();
                    return true;
                } else if (path.startsWith("/featured") || path.startsWith("/home")) {
                    OpenLinkEvent.of(Link.home()).post();
                    return true;
                } else if (path.startsWith("/map")) {
                    OpenLinkEvent.of(Link.map(getString(R.string.maps))).post();
                    return true;
                } else if ((host + path).startsWith("meridian/sharing")) {
                    String invitationId = UrlParams.getParam(uri.toString(), "invite");
                    OpenLinkEvent.of(Link.friends(invitationId)).post();
                    return true;
                }
                // Splitting /pages/abc gives an empty string, pages and abc, so pageId is abc. A
                // trailing /page/ splits to an empty string and page only, so the bounds check
                // fails and the scan goes on.
                String[] pathChunks = path.split("/");
                for (int i = 0; i < pathChunks.length; i++) {
                    if ("page".equals(pathChunks[i]) && (i + 1) < pathChunks.length ||
                            "pages".equals(pathChunks[i]) && (i + 1) < pathChunks.length) {
                        if (pathChunks[i + 1] != null) {
                            final String pageId = pathChunks[i + 1];
                            PageRequest request = new PageRequest();
                            request.setAppKey(MeridianApplication.getCurrentEditorKey());
                            request.setPageId(pageId);
                            request.setContext(this);
                            request.setListener(new MeridianRequest.Listener<Page>() {
                                // The flag lets one listener post at most one OpenLinkEvent, even
                                // if a response is delivered more than once.
                                boolean opened;

                                @Override
                                public void onResponse(Page page) {
                                    openPage(page);
                                }

                                private void openPage(Page page) {
                                    if (!opened && page != null) {
                                        OpenLinkEvent.of(Link.forPage(page.getId(), page.getType(), page.getName(), page)).post();
                                        opened = true;
                                    }
                                }
                            });
                            request.setErrorListener(new MeridianRequest.ErrorListener() {
                                @Override
                                public void onError(Throwable error) {
                                    logger.error("Error opening page %s for app %s", pageId, MeridianApplication.getCurrentEditorId());
                                    logger.error("Error", error);
                                }
                            });
                            request.build().sendRequest();
                            return true;
                        }
                    }

                    if ("events".equals(pathChunks[i]) && (i + 1) < pathChunks.length) {
                        if (pathChunks[i + 1] != null) {
                            String eventId = pathChunks[i + 1];
                            // Events and placemarks take the next segment as the id, with an empty
                            // title or map id; the link handlers resolve the rest.
                            OpenLinkEvent.of(Link.event(eventId,"")).post();
                            return true;
                        }
                    }

                    if ("placemarks".equals(pathChunks[i]) && (i + 1) < pathChunks.length) {
                        if (pathChunks[i + 1] != null) {
                            String placemarkId = pathChunks[i + 1];
                            OpenLinkEvent.of(Link.placemark("", placemarkId)).post();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed and the query listener detached before destroy, so
        // neither keeps a reference to this activity. The activity is then handed to the leak
        // watcher when one is present.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }

        RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if (refWatcher != null) {
            refWatcher.watch(this);
        }

        super.onDestroy();
    }

    /**
     * A ColorStateList uses the first state set that matches. The first needs pressed, focused and
     * checked together. The second needs none of them. The empty third matches anything. So a
     * checked but not pressed item falls to the third entry and gets the highlight colour, while a
     * plain idle item gets the muted colour. With white text, the bar takes the brand primary
     * colour and the items are white; otherwise the bar is white and the items use the primary
     * colour.
     */
    private void updateBottomNavColors(boolean isWhiteTextForBottomNav) {
        ColorStateList colorStateList;
        if (!isWhiteTextForBottomNav) {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_checked }, // pressed
                    new int[] {-android.R.attr.state_pressed, -android.R.attr.state_focused,-android.R.attr.state_checked }, // default
                    new int[] {}
            };
            int[] colors = new int[] {
                    MeridianApplication.getCurrentApp().getBranding().getPrimaryColor(),
                    ContextCompat.getColor(getApplicationContext(), R.color.appviewer_bottom_nav_icon_disabled),
                    MeridianApplication.getCurrentApp().getBranding().getPrimaryColor()
            };
            colorStateList =  new ColorStateList(states, colors);

            bottomNavigation.setBackground(new ColorDrawable(Color.WHITE));
            bottomNavigation.setItemBackgroundResource(R.color.transparent);

        } else {
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_checked }, // pressed
                    new int[] {-android.R.attr.state_pressed, -android.R.attr.state_focused,-android.R.attr.state_checked }, // default
                    new int[] {}
            };

            int[] colors = new int[] {
                    Color.WHITE,
                    ContextCompat.getColor(getApplicationContext(),R.color.white_06),
                    Color.WHITE
            };
            colorStateList =  new ColorStateList(states, colors);
            bottomNavigation.setBackground(new ColorDrawable(MeridianApplication.getCurrentApp().getBranding().getPrimaryColor()));
            bottomNavigation.setItemBackgroundResource(R.color.transparent);
        }
        bottomNavigation.setItemTextColor(colorStateList);
        bottomNavigation.setItemIconTintList(colorStateList);
    }

    /**
     * Keeps at most one sheet fragment, found by SHEET_TAG. A null fragment removes the existing
     * one; otherwise it is replaced or added. Commits allow state loss, so a sheet change after
     * state is saved is not rejected.
     */
    private void showBottomSheet(Fragment fragment) {
        Fragment sheetFrag = getSupportFragmentManager().findFragmentByTag("SHEET_TAG");
        if (fragment == null && sheetFrag != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(sheetFrag);
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (sheetFrag != null) {
                transaction.replace(R.id.bottom_sheet, fragment, "SHEET_TAG");
            } else {
                transaction.add(R.id.bottom_sheet, fragment, "SHEET_TAG");
            }
            transaction.commitAllowingStateLoss();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomSheetEvent(BottomSheetEvent event) {
        // The height is set before the state change, so the state listener in onCreate sees the
        // new sheetFullHeight. A full-height request keeps the sheet at MATCH_PARENT even when it
        // later is hidden.
        if (event.isFullHeight()) {
            sheetFullHeight = true;
            bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            sheetFullHeight = false;
            bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // only allow the sheet state transitions that the requested state permits
        if (bottomSheetBehavior != null) {
            // A request for half expanded is always applied. Otherwise nothing changes while the
            // sheet is dragged. From any other state, a lower-numbered state is always taken, and
            // any state is taken from half expanded. A same or higher state is taken only for
            // collapsed to hidden and for settling to collapsed. So hidden to expanded applies and
            // collapsed to hidden applies, while expanded to collapsed, collapsed to collapsed and
            // settling to expanded are ignored.
            if (event.getSheetState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                bottomSheetBehavior.setState(event.getSheetState());
            } else if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_DRAGGING) {
                // With the library values expanded 3, collapsed 4, hidden 5 and half expanded 6, a
                // request for hidden while expanded gives 3 <= 5, so the inner test runs. Neither
                // of its cases matches, so the sheet stays expanded.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && event.getSheetState() == BottomSheetBehavior.STATE_COLLAPSED
                        || bottomSheetBehavior.getState() <= event.getSheetState() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && event.getSheetState() == BottomSheetBehavior.STATE_HIDDEN
                            || (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING)
                            && event.getSheetState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(event.getSheetState());
                    }
                } else {
                    bottomSheetBehavior.setState(event.getSheetState());
                }
            }
        }

        // Sheet content is chosen by priority: placemark, then search query, then detail key, then
        // entry list, then plain title or text. An event with none of these changes only the
        // sheet's height and state.
        if (event.getPlacemark() != null) {
            showBottomSheet(PlacemarkSheetFragment.newInstance(event.getTitle(), event.getPlacemark()));
        } else if (!Strings.isNullOrEmpty(event.getSearchQuery())) {
            showBottomSheet(SearchSheetFragment.newInstance(event.getTitle(), event.getSearchQuery(), MeridianApplication.getCurrentEditorKey()));
        } else if (!Strings.isNullOrEmpty(event.getDetail() != null ? event.getDetail().getKey() : null)) {
            showBottomSheet(PlacemarkDetailSheetFragment.newInstance(event.getTitle(), event.getDetail().getKey()));
        } else if (event.getEntries() != null){
            showBottomSheet(ListSheetFragment.newInstance(event.getTitle(), event.getEntries(), event.getEntryType(), event.getText()));
        } else if (!Strings.isNullOrEmpty(event.getTitle()) || !Strings.isNullOrEmpty(event.getText())) {
            showBottomSheet(TextSheetFragment.newInstance(event.getTitle(), event.getText()));
        }
    }

    /**
     * A dialog that cannot be cancelled, so the user must press OK, which then opens the account
     * screen.
     */
    private void showAccountError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.account_error));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenLinkEvent.of(Link.account()).post();
            }
        });
        builder.create().show();
    }

    private void showLocationSharingNotification() {
        // The timer repeats every 500 ms, but the task cancels it on its first run, so the
        // notification is shown once, about half a second after the call, on the timer's thread.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();

                NotificationHelper.show(getResources(), MainActivity.this, R.drawable.ic_friends_pausesharing, getString(R.string.friends_location_sharing_title), getString(R.string.friends_location_sharing_notification_sharing_location), getString(R.string.friends_location_sharing_notification_sharing_location_explain), getString(R.string.friends_location_sharing_pause_sharing));
            }
        }, 500, 500);
    }

    @Override
    public void onFriendsUpdated(List<Friend> list) {
    }
}
