/*
 * Shows the URL from its arguments in a WebView built in onCreateView. handleBackPress uses the
 * same webView field to step back through the page history before the caller handles the back
 * press.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page loaded in the app; back goes back in its history first.
 */
public class WebpageFragment extends BaseFragment {

    private WebView webView;

    public static WebpageFragment newInstance(String url) {
        WebpageFragment fragment = new WebpageFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is built each time the view is created, so after view recreation the
        // history starts again at the argument URL.
        webView = new WebView(inflater.getContext());
        // A plain WebViewClient keeps followed links loading inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString("URL"));
        return webView;
    }

    @Override
    public boolean handleBackPress() {
        // Returning false, when the view is not built yet or there is no history, leaves the back
        // press to the caller; true means it was consumed here.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
