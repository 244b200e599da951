package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;

/**
 * Shows the privacy policy page whose address the configuration gives under
 * local.PRIVACY_POLICY_URL. The settings menu offers this screen only when that address is set.
 */
public class SettingPrivacyPolicyContentView extends AbstractSettingsContentView {

    public SettingPrivacyPolicyContentView(Context context) {
        super(context);

        WebView webView = new WebView(context);
        // Links open inside this view instead of an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(ConfigurationManager.getInstance().get("local.PRIVACY_POLICY_URL", String.class));
        addContent(webView);
    }
}
