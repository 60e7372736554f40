/*
 * Shows a full-screen, semi-transparent TMWebView as the fragment's root view and loads a page URL
 * taken from the fragment arguments under the "url" key. onCreate reads the URL. onCreateView then
 * gets the web view through getWebView, registers the "magicmirror" plugin on it and loads the
 * page. Activity results and back presses are passed on to that same web view.
 */
package com.tmall.wireless.magicmirror.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tmall.wireless.magicmirror.TMMagicMirrorPlugin;
import com.tmall.wireless.webview.deprecated.view.TMWebView;

public class MagicMirrorWebViewFragment extends Fragment {
    private TMWebView mWebView = null;
    private String mUrl = null;
    private boolean mIsWebViewAvailable = false;
    private static String URL = "url";
    /**
     * Applied in onCreateView, so the page is drawn at 60% opacity over whatever lies beneath the
     * fragment.
     */
    private float mWebViewAlpha = 0.6f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mUrl = arguments.getString(URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When no activity is attached, getWebView returns null, mWebView stays null and the
        // fragment ends up with no view.
        getWebView();
        if (mUrl != null && mWebView != null) {
            mWebView.setAlpha(mWebViewAlpha);
            mWebView.registerPlugin("magicmirror", TMMagicMirrorPlugin.class.getName());
            mWebView.loadUrl(mUrl);
        } else {
            Log.i("Test", "The url is null or the webView is null");
        }
        return mWebView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWebView != null && mWebView instanceof TMWebView) {
            mWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the web view lazily with MATCH_PARENT in both dimensions, and later calls reuse that
     * instance.
     */
    public WebView getWebView() {
        WebView webview = null;
        if (mWebView == null || !mIsWebViewAvailable) {
            if (getActivity() == null) {
                return null;
            }
            mWebView = new TMWebView(getActivity());
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(param);
            mIsWebViewAvailable = true;
        }
        if (mIsWebViewAvailable) {
            webview = mWebView;
        }
        return webview;
    }

    /**
     * Returns true when the web view took the back press by going back in its own history. Returns
     * false so the caller handles it otherwise.
     */
    public boolean onBackPressed() {
        if (getWebView() != null && getWebView().canGoBack()) {
            getWebView().goBack();
            return true;
        }
        return false;
    }

}
