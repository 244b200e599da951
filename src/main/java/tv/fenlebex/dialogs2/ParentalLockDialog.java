/*
 * Shows a full-screen PIN prompt that unlocks parental control and reports the result to a
 * Listener. A PIN can be submitted by the keyboard Done action, by Enter on the field, or by the
 * unlock button; each path goes through submitPin. submitPin checks the PIN off the main thread
 * with ParentalControl.unlock while a progress overlay covers the dialog. onPinChecked then either
 * confirms and dismisses, or clears the field and shows an error toast. showDialog is the usual
 * entry point, and it attaches the listener before the dialog is shown.
 */
package tv.fenlebex.dialogs2;

import app.remote.RemoteKeyHandler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.mult.fasternet.mobile.R;

public class ParentalLockDialog extends DialogFragment
{
    /**
     * Callbacks for whoever opened the dialog: onUnlocked after a PIN is accepted, onCancelled
     * when the user backs out with the cancel button or a Back press handled by the dialog itself.
     */
    public interface Listener {
        void onUnlocked();

        void onCancelled();
    }

    private ThemmedEditText pinInput;

    private static final String TAG = ParentalLockDialog.class.getName();
    private FullScreenProgressOverlay progressOverlay;
    /**
     * May stay null; every call site checks it before use.
     */
    private Listener listener;
    private Button unlockButton;
    private Button cancelButton;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment; a
     * recreated instance has no listener, so its callbacks are skipped.
     */
    public ParentalLockDialog()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_parental_lock, container);
        pinInput = (ThemmedEditText) view.findViewById(R.id.parental_lock_pin_input);
        unlockButton = (Button) view.findViewById(R.id.parental_unlock_button);
        cancelButton = (Button) view.findViewById(R.id.parental_cancel_button);
        progressOverlay = (FullScreenProgressOverlay) view.findViewById(R.id.parental_progress);
        // Number input with the password variation, so the digits show masked and a numeric
        // keyboard is offered.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits even an empty field; submitPin then answers with the "no PIN" toast
                // instead of a check.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submitPin();
                    return true;
                }
                return false;
            }
        });
        pinInput.setOnKeyListener((v1, keyCode, event) -> {
            // The comparisons below use the code returned by RemoteKeyHandler.handleKey, not the
            // raw key code.
            keyCode = RemoteKeyHandler.handleKey(keyCode);

            if (keyCode == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.KEYCODE_ENTER) {
                String password = ((ThemmedEditText) v1).getText().toString();
                // An empty field lets Enter pass on unconsumed; with text, both the down and the
                // up event are consumed but only the down submits, so one press checks the PIN
                // once.
                if(!password.isEmpty()){
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        submitPin();
                    }
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back while the field has focus dismisses directly, without calling onCancelled.
                dismiss();
                return true;
            }
            return false;
        });
        // getDialog() is usable here because a DialogFragment builds its dialog before inflating
        // the view.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                keyCode = RemoteKeyHandler.handleKey(keyCode);

                // A Back press is split: its down event notifies onCancelled and its up event
                // dismisses, so a full press does both in that order.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                        return true;
                    }
                }else if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener hears about the cancel before the dialog goes away.
                if (listener != null) {
                    listener.onCancelled();
                }
                dismiss();
            }
        });

        applyTheme(view);
        return view;
    }

    private void applyTheme(View view) {
        // Restricted devices get a different first state color; the second state color,
        // "color-button", is the same for both buttons.
        String color = DeviceHelper.isRestricted() ? "fling-device-selected-color" : "color-button-light";
        ThemeHelper.applyTheme(unlockButton, ThemeConfig.create()
                .setTextColor("color-text")
                .setText(MessageKey.BEETV_PARENTAL_LOCK_UNLOCK_BUTTON)
                .setStateColors(new String[]{color, "color-button"}));

        color = DeviceHelper.isRestricted() ? "fling-device-selected-color" : "color-button-light";
        ThemeHelper.applyTheme(cancelButton, ThemeConfig.create()
                .setTextColor("color-text")
                .setText(MessageKey.BEETV_CANCEL)
                .setStateColors(new String[]{color, "color-button"}));

        ThemeHelper.applyThemeToChild(view, R.id.parental_lock_title, ThemeConfig.create()
                .setTextColor("color-text")
                .setText(MessageKey.BEETV_PARENTAL_LOCK_TITLE));

        ThemeHelper.applyThemeToChild(view, R.id.parental_lock_help_text, ThemeConfig.create().setTextColor("color-text").setText(MessageKey.BEETV_PARENTAL_LOCK_HELP_TEXT).setBackgroundColor("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.text_container, ThemeConfig.create().setBackgroundColor("color-background-transparent-light"));
        ThemeHelper.applyThemeToChild(view, R.id.image_lock, ThemeConfig.create().setImageRes(R.drawable.lock_image));
        ThemeHelper.applyThemeToChild(view, R.id.separator, ThemeConfig.create().setBackgroundColor("color-text"));
        ThemeHelper.applyTheme(pinInput, ThemeConfig.create()
                .setTextColor("color-text")
                .setHint(MessageKey.BEETV_PARENTAL_LOCK_PIN)
        );
    }

    private void submitPin()
    {

        // isBlank treats null, empty and whitespace-only text alike, so "   " gets the toast and
        // no check is started.
        final String pin = pinInput.getText().toString();
        if(StringUtils.isBlank(pin))
        {
            ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PARENTAL_LOCK_NO_PIN_ENTERED, String.class));
            return;
        }
        // The overlay stays up until onPinChecked or onFailure hides it or replaces it with a
        // message.
        progressOverlay.showProgress();
        AsyncLibraryTask<Boolean> checkPinAsyncTask = new AsyncLibraryTask<>(new AsyncWork<Boolean>() {
            public Boolean run() throws Exception {
                return ParentalControl.unlock(pin);
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean unlocked) {
                onPinChecked(unlocked);
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the field keeps its text, so the user can retry without retyping.
                Logger.error(TAG, "PIN check failed: " + error);
                progressOverlay.hide();
                ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_GENERAL_ERROR, String.class));
            }
        });
        checkPinAsyncTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only restricted devices hide the soft keyboard; the hide is posted, so it runs after
        // onResume returns.
        if (DeviceHelper.isRestricted()) {
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
    }

    private void onPinChecked(Boolean unlocked)
    {
        // On a wrong PIN the field is cleared and the overlay hidden, so the user can type again
        // at once.
        if(unlocked)
        {
            progressOverlay.showMessage(MessageKey.BEETV_PARENTAL_LOCK_UNLOCKED);
            if (listener != null) {
                listener.onUnlocked();
            }
            // The listener is told at once, and dismiss is delayed 1000 ms so the unlocked message
            // stays readable for that second.
            new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 1000);
        }
        else
        {
            pinInput.setText("");
            progressOverlay.hide();
            ToastHelper.showToast(getActivity(), LocalizationManager.getInstance().get(MessageKey.BEETV_PARENTAL_LOCK_ERROR, String.class));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature is called before any content is set, as Window requires; the window is
        // full screen with no title and a themed background image.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
        return dialog;
    }

    public static void showDialog(Listener l, Activity activity)
    {
        // The activity must be a FragmentActivity, since it is cast to reach the support fragment
        // manager; a null activity is only logged.
        if(null != activity)
        {

            ParentalLockDialog dialog = new ParentalLockDialog();
            dialog.setListener(l);
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
        }
        else
        {
            Logger.error(TAG, "Activity is null");
        }
    }
}
