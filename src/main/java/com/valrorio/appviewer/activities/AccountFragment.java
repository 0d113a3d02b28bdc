/*
 * Draws the account screen as a plain column, rebuilt in onResume, after a LoginResultEvent and
 * after a successful sign-out, from MeridianApplication's auth info. If the user is signed in and
 * the pending redirect link is ready, it removes the link from the arguments and posts an
 * OpenLinkEvent instead of drawing. Otherwise it shows the sign-in text or the user's name, with
 * one button. Sign-in builds an AppAuth authorization-code request from the whitelabel SSO
 * settings and gives AppAuth the completion and cancel PendingIntents. Sign-out goes through
 * UserSession.
 */
package com.valrorio.appviewer.activities;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.LoginResultEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.SsoInfo;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;
import com.valrorio.meridian.internal.util.Strings;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The account screen: SSO sign-in (answered to MainActivity, which opens the redirect link) or
 * the signed-in user and sign-out.
 */
public class AccountFragment extends BaseFragment {

    /**
     * Created on the first sign-in tap and reused for later taps. onDestroy disposes it, so it
     * lives only as long as the fragment.
     */
    private AuthorizationService authService;

    /**
     * The account screen that goes on to the given link after sign-in.
     */
    public static AccountFragment newInstance(Link redirect) {
        // The link is stored under REDIRECT, which both render and signIn read back. Because
        // BaseFragment.getKey includes every argument, account screens with different links get
        // different keys.
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putSerializable("REDIRECT", redirect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The column starts empty and render fills it from onResume. render needs getView, which
        // is non-null only after this returns.
        return column(inflater.getContext());
    }

    /**
     * Rebuilt on each return, as the browser sign-in may have changed the login state.
     */
    @Override
    public void onResume() {
        super.onResume();
        render();
    }

    private void render() {
        // The sign-out callback or a login event can arrive when no view exists. In that case
        // there is nothing to draw.
        LinearLayout layout = (LinearLayout) getView();
        if (layout == null) {
            return;
        }
        // Clears the last rendering so that repeated renders from resume, login events and
        // sign-out don't stack lines and buttons.
        layout.removeAllViews();
        final boolean signedIn = MeridianApplication.getAuthInfo() != null;
        // Signed in, the screen goes on to its link once; a friends link needs the location-sharing user and an invite.
        Link redirect = getArguments() != null ? (Link) getArguments().getSerializable("REDIRECT") : null;
        // && binds tighter than ||, so the friends clause reads (user != null && invite
        // non-empty). For example, a signed-in page link goes on at once. A friends link with no
        // location-sharing user, or with an empty invite id, falls through to the account screen
        // until a LoginResultEvent renders again.
        if (signedIn && redirect != null && (redirect.getKind() != Link.Kind.FRIENDS
                || MeridianApplication.getCurrentUser() != null && !Strings.isNullOrEmpty(redirect.getInviteId()))) {
            // Removing the argument makes the redirect one-shot. A later onResume, such as coming
            // back with back, shows the account screen instead of posting the link again.
            getArguments().remove("REDIRECT");
            OpenLinkEvent.of(redirect).post();
            return;
        }
        UserInfo user = MeridianApplication.getUserInfo();
        // When the user is signed in but UserInfo is null, the line is null and addLines skips it,
        // so only the button shows.
        addLines(layout, !signedIn ? getString(R.string.account_sign_in_required) : user != null ? user.getName() : null);
        addButton(layout, getString(signedIn ? R.string.account_sign_out : R.string.account_sign_in), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signedIn is captured when render runs, so the button does what its label says
                // even if the state changes before the tap.
                if (signedIn) {
                    signOut();
                } else {
                    signIn();
                }
            }
        });
    }

    /**
     * The location-sharing login that follows sign-in may make the friends link ready.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginResultEvent(LoginResultEvent event) {
        render();
    }

    @Override
    public void onDestroy() {
        if (authService != null) {
            authService.dispose();
        }
        super.onDestroy();
    }

    private void signOut() {
        // On success the screen is redrawn in its signed-out form. On failure it stays as it is
        // and a toast is shown.
        UserSession.logout(requireContext(), new UserSession.SessionListener() {
            @Override
            public void onFailure() {
                showError(R.string.wl_error_generic);
            }

            @Override
            public void onSuccess() {
                render();
            }
        });
    }

    /**
     * Completion goes to MainActivity as HANDLE_AUTHORIZATION_RESPONSE with the redirect extras;
     * cancel as FAILED_AUTHORIZATION_RESPONSE.
     */
    private void signIn() {
        SsoInfo sso = WhitelabelPrefsManager.getInstance().getSsoInfo();
        // The configuration and request need all three values. If any one is null or empty, the
        // method stops before AppAuth is called.
        if (sso == null || Strings.isNullOrEmpty(sso.getAuthorizationEndpoint())
                || Strings.isNullOrEmpty(sso.getTokenEndpoint()) || Strings.isNullOrEmpty(sso.getClientId())) {
            showError(R.string.account_no_SSO_config);
            return;
        }
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(Uri.parse(sso.getAuthorizationEndpoint()), Uri.parse(sso.getTokenEndpoint())),
                sso.getClientId(), ResponseTypeValues.CODE, Uri.parse("com.valrorio.meridiantest://redirect_oauth"));
        builder.setScopes("openid", "profile", "email");
        builder.setLoginHint(WhitelabelPrefsManager.getInstance().getLoginHint());
        AuthorizationRequest request = builder.build();

        Context context = requireContext();
        Intent completion = new Intent(context, MainActivity.class).setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
        Link redirect = getArguments() != null ? (Link) getArguments().getSerializable("REDIRECT") : null;
        // When REDIRECT_TO is false, no page extras follow. When there is a link, its fields go as
        // separate extras, not as the Link object.
        completion.putExtra("REDIRECT_TO", redirect != null);
        if (redirect != null) {
            completion.putExtra("FRIENDS", redirect.getKind() == Link.Kind.FRIENDS);
            completion.putExtra("INVITE", redirect.getInviteId());
            completion.putExtra("PAGE_ID", redirect.getId());
            // The title falls back to the name. PAGE_TYPE carries the enum ordinal, or -1 when
            // there is no page type, so the receiver must decode it with the same enum order.
            completion.putExtra("PAGE_NAME", redirect.getTitle() != null ? redirect.getTitle() : redirect.getName());
            completion.putExtra("PAGE_TYPE", redirect.getPageType() != null ? redirect.getPageType().ordinal() : -1);
        }
        Intent cancel = new Intent(context, MainActivity.class).setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE");
        // AppAuth fills the response into the completion intent: mutable, and delivered via onNewIntent.
        completion.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE is added only from API 31, where a PendingIntent has to declare its
        // mutability. FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent,
        // so the newest redirect wins.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);

        if (authService == null) {
            authService = new AuthorizationService(context);
        }
        try {
            // Both PendingIntents use the request's hash as their request code. Their different
            // actions keep them apart.
            authService.performAuthorizationRequest(request,
                    PendingIntent.getActivity(context, request.hashCode(), completion, flags),
                    PendingIntent.getActivity(context, request.hashCode(), cancel, flags));
        } catch (ActivityNotFoundException e) {
            // Thrown when no browser can handle the authorization URI.
            showError(R.string.no_browsers_for_SSO_login_error);
        }
    }

    private void showError(int message) {
        // Without a context no toast can be made, so the error is dropped once the fragment is
        // detached.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
