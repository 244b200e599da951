/*
 * Shows the registration web page in a full-screen, untitled dialog fragment hosted by a
 * FragmentActivity. onCreateView sets up a WebView with JavaScript enabled, a transparent
 * background, an emptied cache and a fixed mobile user agent, and it exposes this fragment to page
 * script as "JSInterface". showRegistration displays the dialog under the tag "c", and the page
 * dismisses it by calling closeRegistration through the bridge.
 */
package tv.fenlebex.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.fenlebex.utils.AbstractAppDialogFragment;
import tv.mult.fasternet.mobile.R;

public class RegistrationDialog extends AbstractAppDialogFragment {

    private static final String TAG = "c";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, using the platform base theme; the window is sized separately in onStart.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Fully transparent ARGB, so whatever lies behind the WebView shows until the page paints.
        webView.setBackgroundColor(0x00000000);
        // Passing true also drops cached disk files, so each opening fetches the page again.
        webView.clearCache(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");

        webView.setWebChromeClient(new WebChromeClient());

        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // the registration page calls closeRegistration() through this bridge
        webView.addJavascriptInterface(this, "JSInterface");
        webView.loadUrl("https://registration.example");


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog; otherwise the window is
        // stretched to fill the screen in both directions.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public void showRegistration(Activity activity) {
        if (activity != null) {
            // Casts to FragmentActivity to reach the support fragment manager, so any other
            // Activity type throws ClassCastException.
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm != null) {
                show(fm, TAG);
            }
        }
    }

    /**
     * Callable from page script because of the annotation; it removes this fragment in a new
     * transaction on the host activity's support fragment manager.
     */
    @JavascriptInterface
    public void closeRegistration() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();

    }

}
