/*
 * Lets the user enter the middleware server address and port, prefilling both from the stored
 * configuration value "local.MIDDLEWARE_ADDRESS" and falling back to port 80. The host activity
 * must implement MiddlewareListener, which onAttach checks by casting. Saving happens through the
 * save button or the Done action on the port field. Both go through submit, which refuses an empty
 * address, hands the trimmed address and port to LoginManager.saveMiddlewareAddress, and then
 * calls the listener's onAddressSaved. The clear button empties both fields, and the rest of
 * onCreateView applies themed text, colors and sizes to the labels, fields, buttons, separators
 * and input rows.
 */
package tv.fenlebex.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManager;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.FadeUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.localization.MessageKey;
import app.login.LoginManager;
import tv.mult.fasternet.mobile.R;

public class MiddlewareInputFragment extends AbstractFragment {

    private static final String TAG = "b";

    private ThemmedEditText addressInput;
    private ThemmedEditText portInput;
    private View spinner;
    /**
     * Platform short animation duration in milliseconds, read in onCreateView and passed to every
     * FadeUtils.fadeView call on the spinner.
     */
    private int shortAnimTime;
    /**
     * Host activity, set in onAttach; submit notifies it after each save.
     */
    private MiddlewareListener listener;

    public static Fragment newInstance() {
        Fragment fragment = new MiddlewareInputFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement MiddlewareListener, rethrowing
        // with a message that names the context.
        try {
            listener = (MiddlewareListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnMiddlewearAddressListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_middleware_input, container, false);

        addressInput = (ThemmedEditText) rootView.findViewById(R.id.fragment_middlewear_input_ip_input);
        portInput = (ThemmedEditText) rootView.findViewById(R.id.fragment_middlewear_input_port_input);
        ThemmedButton saveButton = (ThemmedButton) rootView.findViewById(R.id.fragment_middlewear_input_save);
        ThemmedButton clearButton = (ThemmedButton) rootView.findViewById(R.id.fragment_middlewear_input_clear);

        saveButton.setOnClickListener(saveClickListener);
        clearButton.setOnClickListener(clearClickListener);

        spinner = rootView.findViewById(R.id.loading_spinner);

        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both start empty, so a missing or unreadable stored value leaves the address field unset
        // and the port at its default.
        String address = "";
        String port = "";

        try {
            address = ConfigurationManager
                    .getInstance()
                    .get("local.MIDDLEWARE_ADDRESS", String.class);
            // stored as "scheme:host:port"
            try {
                // Splits on every colon: "x:y:8080" gives ["x","y","8080"], so the address becomes
                // "x:y" and the port "8080". With only two parts the address is rebuilt but the
                // port lookup throws, leaving the port empty. With one part the whole stored
                // string stays as the address, and parts beyond the third are ignored. A null
                // stored value throws here and the address stays null.
                String[] parts = address.split(":");
                address = parts[0] + ":" + parts[1];
                port = parts[2];
            } catch (Exception e) {
                Logger.error(TAG, "Error parsing address", e);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unhandled error", e);
        }

        // TextUtils.isEmpty treats null as empty, so a null or empty stored address leaves the
        // field untouched.
        if (!TextUtils.isEmpty(address)) {
            addressInput.setText(address);
        }

        if (!TextUtils.isEmpty(port)) {
            portInput.setText(port);
        } else {
            // No parsed port means the field shows 80.
            portInput.setText("80");
        }

        portInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the port field submits. Returning false leaves the action unconsumed, so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }

                return false;
            }
        });

        ThemeHelper.applyThemeToChild(rootView, R.id.fragment_middlewear_input_server_address,
                ThemeConfig
                        .create()
                        .setText(MessageKey.BEETV_SERVER_ADDRESS)
                        .setTextColor("color-text")
                        .setTextSizeRes(R.dimen.font_size_m)
                        .setBackgroundColor("color-background-transparent-light")
        );

        ThemeHelper.applyThemeToChild(rootView, R.id.fragment_middlewear_input_server_port,
                ThemeConfig
                        .create()
                        .setText(MessageKey.BEETV_SERVER_PORT)
                        .setTextColor("color-text")
                        .setTextSizeRes(R.dimen.font_size_m)
                        .setBackgroundColor("color-background-transparent-light")
        );

        ThemeHelper.applyTheme(addressInput,
                ThemeConfig
                        .create()
                        .setHint(MessageKey.BEETV_ENTER_ADDRESS)
                        .setTextColor("color-text")
                        .setTextSizeRes(R.dimen.font_size_m));

        ThemeHelper.applyTheme(portInput,
                ThemeConfig
                        .create()
                        .setHint(MessageKey.BEETV_ENTER_PORT_NO)
                        .setTextColor("color-text")
                        .setTextSizeRes(R.dimen.font_size_m));

        ThemeHelper.applyTheme(saveButton,
                ThemeConfig
                        .create()
                        .setText(MessageKey.BEETV_SAVE)
                        .setTextColor("color-text-highlighted")
                        .setTextSizeRes(R.dimen.font_size_xl)
                        .setStateColors(new String[]{"color-button-light", "color-button"}));

        ThemeHelper.applyTheme(clearButton,
                ThemeConfig
                        .create()
                        .setText(MessageKey.BEETV_CLEAR)
                        .setTextColor("color-text-highlighted")
                        .setTextSizeRes(R.dimen.font_size_xl)
                        .setStateColors(new String[]{"color-button-light", "color-button"}));

        ThemeHelper.applyThemeToChild(rootView, R.id.separator_1,
                ThemeConfig
                        .create()
                        .setBackgroundColor("color-text"));

        ThemeHelper.applyThemeToChild(rootView, R.id.separator_2,
                ThemeConfig
                        .create()
                        .setBackgroundColor("color-text"));

        ThemeHelper.applyThemeToChild(rootView, R.id.input_layout_1,
                ThemeConfig
                        .create()
                        .setBackgroundColor("color-background-transparent-light"));

        ThemeHelper.applyThemeToChild(rootView, R.id.input_layout_2,
                ThemeConfig
                        .create()
                        .setBackgroundColor("color-background-transparent-light"));

        return rootView;
    }

    private void submit() {
        // An empty or whitespace-only address only moves focus back to the address field; the port
        // is not checked and may be sent empty.
        if (TextUtils.isEmpty(addressInput.getText().toString().trim())) {
            addressInput.requestFocus();
        } else {
            // The spinner is faded around the save call, and the listener is told only after
            // LoginManager.saveMiddlewareAddress returns.
            FadeUtils.fadeView(spinner, shortAnimTime);
            LoginManager.saveMiddlewareAddress(addressInput.getText().toString().trim(), portInput.getText().toString().trim());
            FadeUtils.fadeView(spinner, shortAnimTime);
            listener.onAddressSaved();
        }
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submit();
        }
    };

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing empties the port as well, without restoring the 80 default, and returns
            // focus to the address field.
            addressInput.setText("");
            portInput.setText("");
            addressInput.requestFocus();
        }
    };

    /**
     * Callback the host activity must implement; onAddressSaved fires after each non-empty submit.
     */
    public interface MiddlewareListener {
        void onAddressSaved();
    }

}
