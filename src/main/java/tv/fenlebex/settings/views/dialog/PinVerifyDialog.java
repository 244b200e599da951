/*
 * Dialog fragment that asks for a system or parental PIN, checks it off the main thread and
 * reports the outcome to a PinVerifyListener. The PIN type and an unlock flag travel in the
 * arguments bundle written by newInstance and are read in onCreateDialog. The confirm button, the
 * keyboard done action and a remote enter key all lead to verifyPin, whose background result
 * reaches onPinChecked. A correct PIN marks the dialog verified before dismissing it, so onDismiss
 * reports onCancelled only for dismissals without one; a wrong PIN clears the field and keeps the
 * dialog open.
 */
package tv.fenlebex.settings.views.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.AuthType;
import tv.fenlebex.library.managers.user.api.model.User;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.localization.MessageKey;
import app.remote.RemoteKeyHandler;
import tv.mult.fasternet.mobile.R;

public class PinVerifyDialog extends DialogFragment {

    public static final String TAG = "tv.fenlebex.settings.views.a.d";
    private AuthType pinType;
    private PinVerifyListener listener;
    private boolean listenerAttached = false;
    private ThemmedEditText pinInput;
    /**
     * Set only by a correct PIN; onDismiss reads it to decide whether to report cancellation.
     */
    private boolean verified = false;
    /**
     * When true for a parental PIN, the check unlocks parental control instead of verifying
     * against the user.
     */
    private boolean unlockParentalOnSuccess = false;

    /**
     * Must be set before the dialog is dismissed or a check completes, since both paths call the
     * listener directly.
     */
    public void setListener(PinVerifyListener callBack) {
        this.listener = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        pinType = (AuthType) getArguments().getSerializable("PIN_TYPE_KEY");
        unlockParentalOnSuccess = getArguments().getBoolean("UNLOCK_PARENTAL_ON_SUCCESS");

        // setup input view
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        pinInput = (ThemmedEditText) inflater.inflate(R.layout.partial_layout_pin_verify_input, null, false);

        tv.fenlebex.library.managers.localization.api.LocalizationManager locMgr = LocalizationManager.getInstance();
        // SYSTEM selects the system PIN message; every other type gets the parental message.
        MessageKey messageKey =
                pinType == AuthType.SYSTEM ? MessageKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_MESSAGE :
                        MessageKey.BEETV_SETTINGS_ITEM_SECURITY_PARENTAL_PIN_VALIDATION_MESSAGE;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(locMgr.get(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_TITLE, String.class))
                .setMessage(locMgr.get(messageKey, String.class))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(locMgr.get(MessageKey.BEETV_VERIFY, String.class), new DialogInterface.OnClickListener() {
                    // Left empty: the real handler is attached in onShow, because a builder button
                    // listener makes AlertDialog dismiss after the click, which would close the
                    // dialog on a wrong PIN.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(locMgr.get(MessageKey.BEETV_CANCEL, String.class), new DialogInterface.OnClickListener() {
                    // The negative button still dismisses after this empty handler, which reaches
                    // onDismiss and reports onCancelled.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setView(pinInput);

        // Reset for each newly created dialog, so a recreated one attaches its handler again and
        // starts unverified.
        listenerAttached = false;
        verified = false;

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {

                // attach listener if not already attached
                if (listenerAttached == false) {

                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // Replacing the button's View listener bypasses the automatic dismiss,
                            // so the dialog stays open until onPinChecked dismisses it.
                            verifyPin();
                        }
                    });

                    // Keeps the handler from being attached again when the same dialog is shown
                    // more than once.
                    listenerAttached = true;
                }
            }

        });

        // set key listener
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done on the soft keyboard verifies and consumes the action; other actions pass
                // through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    verifyPin();
                    return true;
                }

                return false;
            }
        });

        // support remote enter press, prevent it from being handled as an alert dialog button click
        pinInput.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {



                if (RemoteKeyHandler.handleKey(keyCode) == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.KEYCODE_ENTER) {

                    // With an empty field the enter key is not consumed and falls through to
                    // default handling.
                    if (((ThemmedEditText) v).getText().toString().isEmpty()) {
                        return false;
                    }

                    // Both down and up of enter are consumed, but only the down event verifies, so
                    // one press starts one check.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        verifyPin();
                    }

                    return true;
                }

                return false;
            }
        });

        return dialog;

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);;

        // Runs for every dismissal, including the one after a correct PIN; verified keeps that
        // case from being reported as cancelled.
        if (verified == false) {

            listener.onCancelled();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        /*
         * disable soft keyboard for remote
         */
        if (DeviceHelper.isRestricted()) {

            // Posting defers hiding the keyboard to a later pass of this thread's message loop, so
            // it runs after onStart returns.
            final Handler h = new Handler();
            h.post(new Runnable() {

                @Override
                public void run() {

                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pinInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
    }

    public static PinVerifyDialog newInstance(AuthType pinType)
    {
        PinVerifyDialog fragment = new PinVerifyDialog();

        Bundle args = new Bundle();
        args.putSerializable("PIN_TYPE_KEY", pinType);
        // Defaults the unlock flag to false, so the PIN is checked against the user.
        args.putBoolean("UNLOCK_PARENTAL_ON_SUCCESS", false);

        fragment.setArguments(args);

        return fragment;
    }

    public static PinVerifyDialog newInstance(AuthType pinType, boolean unlockParentalOnSuccess)
    {
        PinVerifyDialog fragment = new PinVerifyDialog();

        Bundle args = new Bundle();
        args.putSerializable("PIN_TYPE_KEY", pinType);
        args.putBoolean("UNLOCK_PARENTAL_ON_SUCCESS", unlockParentalOnSuccess);

        fragment.setArguments(args);

        return fragment;
    }

    private void onPinChecked(Boolean result) {
        



        if (result) {

            verified = true;
            listener.onVerified();
            dismiss();
        } else {

            // show error message
            pinInput.setText("");
            tv.fenlebex.library.managers.localization.api.LocalizationManager locMgr = LocalizationManager.getInstance();
            ToastHelper.showToast(getActivity(), locMgr.get(MessageKey.BEETV_SETTINGS_ITEM_SECURITY_PIN_VALIDATION_ERROR, String.class));
        }
    }


    private void verifyPin() {

        final String pin = pinInput.getText().toString();

        // check for empty fields
        if (StringUtils.isBlank(pin)) {

            tv.fenlebex.library.managers.localization.api.LocalizationManager locMgr = LocalizationManager.getInstance();
            ToastHelper.showToast(getActivity(), locMgr.get(MessageKey.BEETV_PARENTAL_LOCK_NO_PIN_ENTERED, String.class));
            return;
        }

        AsyncLibraryTask<Boolean> task = new AsyncLibraryTask<>(
                () -> {

                    // The parental unlock path returns its own result and skips user verification
                    // and saving; an exception there counts as a wrong PIN.
                    if (unlockParentalOnSuccess && pinType == AuthType.PARENTAL) {
                        try {
                            return ParentalControl.unlock(pin);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                            return false;
                        }
                    }

                    boolean isLoggedIn = UserManager.getInstance().verifyPin(pin, pinType);

                    // A correct PIN is stored on the current user and saved; a failed save is only
                    // logged, and the result stays true.
                    if (isLoggedIn) {
                        try {
                            User u = UserManager.getInstance().getCurrentUser();
                            u.setLoginPin(pin);
                            UserManager.getInstance().saveUser(u);
                            Logger.info(TAG, "user pin saved successfully");
                        } catch (Exception e) {
                            Logger.info(TAG, "user pin failed to save");
                        }
                    }

                    return isLoggedIn;
                },
                new ResponseCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean loginSuccessful) {


                        handlePinResult(loginSuccessful);
                    }

                    @Override
                    public void onFailure(Throwable e) {

                        // A failed task is treated like a wrong PIN.
                        onPinChecked(false);
                    }
                }
        );
        task.execute();

    }

    private void handlePinResult(Boolean result) {

        onPinChecked(result);
    }

    public interface PinVerifyListener{
        void onVerified();
        void onCancelled();
    }

}
