package com.valrorio.appviewer.activities;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.valrorio.appviewer.MeridianApplication;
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

/**
 * The account screen. Signed out it offers sign-in through the organization's SSO provider; the
 * browser's answer comes back to MainActivity (onNewIntent), which finishes the login and opens the
 * redirect link kept here. Signed in it shows the user and offers sign-out.
 */
public class AccountFragment extends BaseFragment {

    static final String ARG_REDIRECT = "REDIRECT";

    /**
     * The redirect URI registered for the app's AppAuth redirect activity.
     */
    private static final String REDIRECT_URI = "com.valrorio.meridiantest://redirect_oauth";

    private LinearLayout content;
    private AuthorizationService authService;

    /**
     * The account screen that, after a sign-in, goes on to the given link.
     */
    public static AccountFragment newInstance(Link redirect) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_REDIRECT, redirect);
        fragment.setArguments(args);
        return fragment;
    }

    private Link getRedirect() {
        return getArguments() != null ? (Link) getArguments().getSerializable(ARG_REDIRECT) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        content = BaseActivity.column(inflater.getContext());
        scroll.addView(content);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login state can change while the screen is away (browser sign-in), so the view is
        // rebuilt each time the screen comes back.
        render();
    }

    @Override
    public void onDestroyView() {
        content = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
        super.onDestroy();
    }

    private void render() {
        Context context = getContext();
        if (content == null || context == null) {
            return;
        }
        content.removeAllViews();

        if (MeridianApplication.getAuthInfo() != null) {
            UserInfo userInfo = MeridianApplication.getUserInfo();
            if (userInfo != null) {
                if (!Strings.isNullOrEmpty(userInfo.getName())) {
                    content.addView(BaseActivity.text(context, userInfo.getName(), 22f));
                }
                if (!Strings.isNullOrEmpty(userInfo.getEmail())) {
                    content.addView(BaseActivity.text(context, userInfo.getEmail(), 16f));
                }
                // The links of the user's profile (pages, placemarks, web pages) open like any
                // other link.
                if (userInfo.getLinks() != null) {
                    for (final Link link : userInfo.getLinks()) {
                        String title = !Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getName();
                        content.addView(BaseActivity.button(context, title, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OpenLinkEvent.of(link).post();
                            }
                        }));
                    }
                }
            }
            content.addView(BaseActivity.button(context, getString(R.string.account_sign_out), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                }
            }));
        } else {
            content.addView(BaseActivity.text(context, getString(R.string.account_sign_in_required), 16f));
            content.addView(BaseActivity.button(context, getString(R.string.account_sign_in), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            }));
        }
    }

    /**
     * Ends the session. The session helper reports the logout (MainActivity then finishes and the
     * app restarts); a failure leaves the user signed in and says so.
     */
    private void signOut() {
        UserSession.logout(requireContext(), new UserSession.SessionListener() {
            @Override
            public void onFailure() {
                showError(getString(R.string.wl_error_generic));
            }

            @Override
            public void onSuccess() {
                render();
            }
        });
    }

    /**
     * Starts the SSO authorization with the stored SSO configuration. The completion intent goes
     * to MainActivity with the HANDLE_AUTHORIZATION_RESPONSE action and the redirect extras that
     * MainActivity reads after the login; a cancelled sign-in comes back with the
     * FAILED_AUTHORIZATION_RESPONSE action.
     */
    private void signIn() {
        SsoInfo ssoInfo = WhitelabelPrefsManager.getInstance().getSsoInfo();
        if (ssoInfo == null || Strings.isNullOrEmpty(ssoInfo.getAuthorizationEndpoint())
                || Strings.isNullOrEmpty(ssoInfo.getTokenEndpoint()) || Strings.isNullOrEmpty(ssoInfo.getClientId())) {
            logger.warn("No SSO configuration to sign in with");
            showError(getString(R.string.account_no_SSO_config));
            return;
        }

        AuthorizationRequest authRequest;
        try {
            AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                    Uri.parse(ssoInfo.getAuthorizationEndpoint()), Uri.parse(ssoInfo.getTokenEndpoint()), null);
            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(configuration,
                    ssoInfo.getClientId(), ResponseTypeValues.CODE, Uri.parse(REDIRECT_URI));
            builder.setScopes("openid", "profile", "email");
            String loginHint = WhitelabelPrefsManager.getInstance().getLoginHint();
            if (loginHint != null) {
                builder.setLoginHint(loginHint);
            }
            authRequest = builder.build();
        } catch (Exception e) {
            logger.warn("Error starting SSO", e);
            showError(getString(R.string.account_no_SSO_config));
            return;
        }

        Context context = requireContext();
        Intent completion = new Intent(context, MainActivity.class);
        completion.setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
        // The main screen already runs: the answer is delivered to it through onNewIntent.
        completion.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putRedirectExtras(completion, getRedirect());

        Intent cancel = new Intent(context, MainActivity.class);
        cancel.setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE");
        cancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // AppAuth fills the response into the completion intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent completionIntent = PendingIntent.getActivity(context, authRequest.hashCode(), completion, flags);
        PendingIntent cancelIntent = PendingIntent.getActivity(context, authRequest.hashCode(), cancel, flags);

        if (authService == null) {
            authService = new AuthorizationService(context);
        }
        try {
            authService.performAuthorizationRequest(authRequest, completionIntent, cancelIntent);
        } catch (ActivityNotFoundException e) {
            logger.warn("No suitable browser is available", e);
            showError(getString(R.string.no_browsers_for_SSO_login_error));
        }
    }

    /**
     * The extras MainActivity's handleAuthorizationResponse reads: REDIRECT_TO, then FRIENDS with
     * INVITE, or the page's PAGE_ID, PAGE_NAME and PAGE_TYPE (the type's ordinal, -1 when unknown so
     * the page is fetched to learn it).
     */
    static void putRedirectExtras(Intent intent, Link redirect) {
        if (redirect == null) {
            intent.putExtra("REDIRECT_TO", false);
            return;
        }
        intent.putExtra("REDIRECT_TO", true);
        if (redirect.getKind() == Link.Kind.FRIENDS) {
            intent.putExtra("FRIENDS", true);
            intent.putExtra("INVITE", redirect.getInviteId());
        } else {
            intent.putExtra("FRIENDS", false);
            intent.putExtra("PAGE_ID", redirect.getId());
            intent.putExtra("PAGE_NAME", !Strings.isNullOrEmpty(redirect.getTitle()) ? redirect.getTitle() : redirect.getName());
            intent.putExtra("PAGE_TYPE", redirect.getPageType() != null ? redirect.getPageType().ordinal() : -1);
        }
    }

    private void showError(String message) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.account_error));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
