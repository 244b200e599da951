/*
 * Shows the PIN entry screen for authorizing a user. It reads a user id and a registration flag
 * from its arguments, themes and localizes its views, and sends the trimmed PIN to
 * LoginSession.authenticate with itself as the listener. The session answers through showError,
 * which picks a localized message by exception type and shows an error dialog, or through
 * onPinAccepted, which forwards success to the host activity. The host must implement
 * OnAuthPinInputListener, which is checked in onAttach. An optional registration link turns the
 * URL spans of an HTML string into spans that open the registration dialog.
 */
package tv.fenlebex.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import auth.session.LoginSession;
import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.user.api.DeviceAlreadyConnectedToDifferentSubscriberException;
import tv.fenlebex.library.managers.user.api.DeviceLimitReachedException;
import tv.fenlebex.library.managers.user.api.GeoBlockingException;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.FadeUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class AuthPinFragment extends AbstractFragment implements LoginSession.AuthenticationListener
{
    private static final String TAG = "a";
    private ThemmedEditText pinInput;

    /**
     * Set in onAttach from the host context, and used by onPinAccepted to report success.
     */
    OnAuthPinInputListener listener;

    /**
     * Faded on each PIN submission and again when a result arrives, using the platform's short
     * animation time read in onCreateView.
     */
    private View loadingSpinner;
    private int shortAnimTime;

    /**
     * Does the same as pressing Done on the keyboard; both go through submitPin.
     */
    private View.OnClickListener authorizeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            submitPin();
        }
    };

    /**
     * Switches the PIN field between visible and masked text, keeping class TEXT so that letters
     * are allowed in both states.
     */
    private final View.OnClickListener showPinToggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            CheckBox checkBox = (CheckBox)view;

            if (checkBox.isChecked())
            {
                pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else
            {
                pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Changing the input type can reset the cursor, so it is moved back after the last
            // character.
            pinInput.setSelection(pinInput.getText().length());
        }
    };

    /**
     * Stores USER_ID and REGISTRATION_BUTTON as arguments; putLong unboxes userId, so a null id
     * throws a NullPointerException. LoginActivity passes -1 when no particular user is chosen.
     */
    public static Fragment newInstance(Long userId, boolean showRegistration)
    {
        AuthPinFragment fragment = new AuthPinFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("USER_ID", userId);
        bundle.putBoolean("REGISTRATION_BUTTON", showRegistration);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Retrieve user id argument
     *
     * @return userId
     */
    private long getUserId()
    {
        // Bundle.getLong returns 0 when USER_ID is absent.
        return getArguments().getLong("USER_ID");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A host that does not implement OnAuthPinInputListener fails here at attach time,
            // with a message naming the context, instead of failing later in onPinAccepted.
            listener = (OnAuthPinInputListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                                                 + " must implement OnAuthPinInputListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_authpin_input, container, false);

        // pinInput is shared with submitPin and the show-PIN toggle, so it must be assigned before
        // either can fire.
        pinInput = (ThemmedEditText)view.findViewById(R.id.fragment_authpin_input_pin_input);
        ThemmedButton authorize = (ThemmedButton)view.findViewById(R.id.fragment_authpin_button_authorize);
        ThemmedTextView registerTo = (ThemmedTextView)view.findViewById(R.id.fragment_authpin_text_view_register);

        authorize.setOnClickListener(authorizeClickListener);

        loadingSpinner = view.findViewById(R.id.loading_spinner);
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action submits; returning false leaves the event unconsumed, so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitPin();
                }

                return false;
            }
        });

        CheckBox showPinCheckbox = (CheckBox)view.findViewById(R.id.show_auth_pin);
        showPinCheckbox.setOnClickListener(showPinToggleListener);

        ThemeHelper.applyThemeToChild(view, R.id.fragment_authpin_text, ThemeConfig.create()
                .setText(MessageKey.BEETV_AUTHORIZATION).setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyThemeToChild(view, R.id.fragment_authpin_help_text, ThemeConfig.create()
                .setTextColor("color-text").setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyThemeToChild(view, R.id.fragment_show_authpin_text, ThemeConfig.create()
                .setTextColor("color-text").setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyTheme(pinInput, ThemeConfig.create().setHint(MessageKey.BEETV_ENTER_AUTHORIZATION_PIN)
                .setTextColor("color-text").setTextSizeRes(R.dimen.font_size_m));
        ThemeHelper.applyTheme(authorize, ThemeConfig.create().setText(MessageKey.BEETV_AUTHORIZE)
                .setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_xl)
                .setStateColors(new String[]{"color-button-light", "color-button"}));
        ThemeHelper.applyTheme(registerTo, ThemeConfig.create().setTextColor("color-text")
                .setTextSizeRes(R.dimen.font_size_m));

        boolean showRegisterbutton = getArguments().getBoolean("REGISTRATION_BUTTON");
        // The registration link appears only when the caller allowed it and the device is not
        // restricted; otherwise the view keeps the visibility set in the layout.
        if(showRegisterbutton &&
                !DeviceHelper.isRestricted())
        {
            String myString = LocalizationManager.getLocalizedString(getContext(), MessageKey.BEETV_NO_AUTH_CODE_RECEIVED.getKey());
            // The localized string is HTML, and its anchor tags become URLSpans; each one is
            // swapped for a span that opens the registration dialog instead of following a URL.
            CharSequence sequence = Html.fromHtml(myString);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
            // All spans are collected over the whole text before any is replaced, so replacing
            // them inside the loop does not change which spans are visited.
            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
            for (URLSpan span : urls) {
                replaceUrlSpan(strBuilder, span);
            }
            registerTo.setVisibility(View.VISIBLE);
            registerTo.setText(strBuilder);
            // Without LinkMovementMethod, taps would not reach the clickable spans.
            registerTo.setMovementMethod(LinkMovementMethod.getInstance());

        }

        ThemeHelper.applyThemeToChild(view, R.id.separator_1, ThemeConfig.create()
                .setBackgroundColor("color-text"));
        ThemeHelper.applyThemeToChild(view, R.id.input_layout_1, ThemeConfig.create()
                .setBackgroundColor("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.show_auth_pin_layout, ThemeConfig.create()
                .setBackgroundColor("color-background-transparent-light"));
        // The help text is themed twice: its text color and size above, and its background here.
        ThemeHelper.applyThemeToChild(view, R.id.fragment_authpin_help_text, ThemeConfig.create()
                .setBackgroundColor("color-background-transparent-light"));

        ThemmedTextView helpText = (ThemmedTextView)view.findViewById(R.id.fragment_authpin_help_text);
        // Read as a plain String; it is parsed as HTML only in the first branch below.
        String helpString = LocalizationManager.getInstance().get(MessageKey.BEETV_AUTHORIZATION_HELP_TEXT, String.class);
        // support e-mail address; it is empty, so the plain help text is shown
        String supportEmail = "";

        // Only a value containing @ counts as an address. In that case the email help text is
        // appended with %EMAIL% replaced and addresses are linkified; otherwise the HTML help text
        // is shown with its own links clickable.
        if (supportEmail == null || supportEmail.isEmpty() || !supportEmail.contains("@"))
        {
            helpText.setText(Html.fromHtml(helpString));
            helpText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            String helpEmail = LocalizationManager.getInstance().get(MessageKey.BEETV_AUTHORIZATION_HELP_EMAIL_TEXT, String.class);
            helpText.setText(helpString + "\n\n" + helpEmail.replaceAll("%EMAIL%", supportEmail));
            helpText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            helpText.setLinksClickable(true);

            Linkify.addLinks(helpText, Linkify.EMAIL_ADDRESSES);
        }

        ThemmedTextView showPinText = (ThemmedTextView)view.findViewById(R.id.fragment_show_authpin_text);
        showPinText.setText(LocalizationManager.getInstance().get(MessageKey.BEETV_AUTHORIZATION_SHOW_PIN_TEXT, String.class));

        return view;
    }

    /**
     * Replace the placeholder URLSpan with a custom ClickableSpan
     * @param strBuilder - String builder used to attach the new ClickableSpan
     * @param span - Old URLSpan to be replaced
     */
    protected void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Start, end and flags are read before the old span is removed, because a removed span no
        // longer has a position; the new clickable span covers exactly the same range with the
        // same flags.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // A new dialog is created on each tap and shown on the current activity.
                RegistrationDialog registrationDialog = new RegistrationDialog();
                registrationDialog.showRegistration(getActivity());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Check that a pin was entered and execute the authorization call
     */
    private void submitPin()
    {
        // A PIN made only of spaces counts as empty: focus goes back to the field and nothing is
        // sent.
        if (TextUtils.isEmpty(pinInput.getText().toString().trim()))
        {
            pinInput.requestFocus();
        }
        else
        {
            FadeUtils.fadeView(loadingSpinner, shortAnimTime);
            // The trimmed PIN is sent with this fragment as the listener, so the reply comes back
            // through showError or onPinAccepted.
            LoginSession.authenticate(getUserId(), pinInput.getText().toString().trim(), this);
        }
    }

    @Override
    public void showError(Throwable error)
    {
        try
        {
            // The same fadeView call that was made when the request started.
            FadeUtils.fadeView(loadingSpinner, shortAnimTime);

            // The general error text is the fallback for any exception type not matched below.
            String errorMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR,
                                                                        String.class);

            if (error instanceof DeviceLimitReachedException)
            {
                errorMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_DEVICE_LIMIT_REACHED_ERROR,
                                                                     String.class);
            }
            else if (error instanceof InvalidAuthenticationPinException)
            {
                errorMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_INVALID_PIN, String.class);
            }
            else if (error instanceof DeviceAlreadyConnectedToDifferentSubscriberException)
            {
                // The %UID% placeholder is filled with the device model name from DeviceManager.
                errorMessage =
                        LocalizationManager.getInstance().get(MessageKey.BEETV_AUTH_FAILED_DEVICE_ALREADY_CONNECTED_TO_DIFFERENT_SUBSCRIBER,
                                                              String.class).replaceAll("%UID%",
                                                                                       DeviceManager.getInstance().getModelName());
            }
            else if (error instanceof GeoBlockingException)
            {
                errorMessage = LocalizationManager.getInstance().get(MessageKey.BEETV_GEO_BLOCK_DESCRIPTION, String.class);
            }

            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            ErrorDialogFragment.newInstance(errorMessage, 0).show(getChildFragmentManager(), ErrorDialogFragment.class.toString());
        }
        catch (Exception ex)
        {
            // Any exception raised while choosing the text or showing the dialog is logged instead
            // of propagated.
            Logger.error(TAG, ex);
        }
    }

    @Override
    public void onPinAccepted()
    {
        FadeUtils.fadeView(loadingSpinner, shortAnimTime);
        // Success is forwarded to the host, which decides the next screen.
        listener.onPinAccepted();
    }

    /**
     * Interface passing the successful authentication
     */
    public interface OnAuthPinInputListener
    {
        /**
         * Authentication is successful
         */
        void onPinAccepted();
    }
}
