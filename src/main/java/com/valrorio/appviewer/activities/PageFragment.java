package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrorio.meridian.internal.util.Strings;

/**
 * A content page of the app, opened by its id. MainActivity sets the page's title in the toolbar;
 * the screen shows which page it is. The other page kinds (list, tabs, event list, slideshow)
 * are pages too and share this screen.
 */
public class PageFragment extends BaseFragment {

    static final String ARG_PAGE_ID = "PAGE_ID";
    private static final String STATE_PERMISSION_GRANTED = "PERMISSION_GRANTED";

    /**
     * The request code MainActivity routes to pages and placemark sheets.
     */
    static final int PERMISSION_REQUEST = 202;

    private boolean permissionGranted;

    public static PageFragment newInstance(String pageId) {
        return withPageId(new PageFragment(), pageId);
    }

    static <T extends PageFragment> T withPageId(T fragment, String pageId) {
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_ID, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    String getPageId() {
        return getArguments() != null ? getArguments().getString(ARG_PAGE_ID) : null;
    }

    /**
     * Whether the last permission request routed to this page (202) was granted.
     */
    boolean isPermissionGranted() {
        return permissionGranted;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            permissionGranted = savedInstanceState.getBoolean(STATE_PERMISSION_GRANTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = BaseActivity.column(context);
        String pageId = getPageId();
        if (!Strings.isNullOrEmpty(pageId)) {
            layout.addView(BaseActivity.text(context, pageId, 18f));
        }
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PERMISSION_GRANTED, permissionGranted);
    }

    /**
     * MainActivity hands request 202's result to the pages: the grant is recorded with the page.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            permissionGranted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            logger.info("Permission for page %s %s", getPageId(), permissionGranted ? "granted" : "denied");
        }
    }
}
