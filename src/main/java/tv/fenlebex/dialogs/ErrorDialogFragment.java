/*
 * Error dialog that shows a message in a custom layout, with buttons chosen by an integer type.
 * Type 2 gets a Retry button plus an OK button, type 1 gets an OK negative button, and every other
 * type gets an OK positive button. The message and type live in the argument Bundle set by
 * newInstance. Button clicks report to a listener, taken from the host activity when it implements
 * ErrorDialogListener or set through setListener. Without a listener, the dialog just dismisses
 * itself. onDismiss also reports onAction to any listener, so every way of closing the dialog
 * reaches it.
 */
package tv.fenlebex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractDialogFragment;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class ErrorDialogFragment extends AbstractDialogFragment {

    ErrorDialogListener listener;

    /**
     * Storing the message and type as arguments lets them survive the fragment being recreated.
     */
    public static DialogFragment newInstance(String message, int type) {
        DialogFragment instance = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("MESSAGE_KEY", message);
        args.putInt("TYPE_KEY", type);
        instance.setArguments(args);
        return instance;
    }

    private String getMessage() {
        return getArguments().getString("MESSAGE_KEY", "");
    }

    private int getType() {
        // A missing type reads as 0 and gets the default OK positive button.
        return getArguments().getInt("TYPE_KEY");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // When the activity does not implement the interface, the cast fails and the listener
            // is left as it was.
            listener = (ErrorDialogListener) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * A listener set before attachment is replaced in onAttach if the host activity implements the
     * interface.
     */
    public void setListener(ErrorDialogListener o) {
        listener = o;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.error_dialog_fragment, null);
        ((TextView) dialogView.findViewById(R.id.dialog_message)).setText(getMessage());
        tv.fenlebex.library.managers.localization.api.LocalizationManager localizationManager = LocalizationManager.getInstance();

        // Inflate and set the layout for the dialog
        builder.setView(dialogView);
        // Add action buttons

        if (getType() == 2) {
            // Retry goes to onRetry and does not dismiss the dialog itself. Without a listener, it
            // just dismisses.
            builder.setNeutralButton(
                    localizationManager
                            .get(MessageKey.BEETV_RETRY, String.class),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            if (listener != null)
                                listener.onRetry(ErrorDialogFragment.this);
                            else
                                ErrorDialogFragment.this.dismiss();
                        }
                    });
        }
        // Type 2 is neither 1 nor 3, so besides Retry it also receives the positive OK button from
        // the final else branch.
        if (getType() == 1) {
            builder.setNegativeButton(
                    localizationManager
                            .get(MessageKey.BEETV_OK, String.class),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            if (listener != null)
                                listener.onAction(
                                        ErrorDialogFragment.this, getType());
                            else
                                ErrorDialogFragment.this.dismiss();
                        }
                    });
        } else if (getType() == 3)
            builder.setPositiveButton(LocalizationManager.getLocalizedString(getActivity(),
                    MessageKey.BEETV_OK.getKey()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onAction(
                                ErrorDialogFragment.this, getType());
                    else
                        ErrorDialogFragment.this.dismiss();
                }
            });

        else
            builder.setPositiveButton(
                    localizationManager
                            .get(MessageKey.BEETV_OK, String.class),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Only this default branch falls back to dismissAllowingStateLoss,
                            // which also works after the host's state has been saved.
                            if (listener != null)
                                listener.onAction(
                                        ErrorDialogFragment.this, getType());
                            else
                                ErrorDialogFragment.this.dismissAllowingStateLoss();
                        }
                    });

        return builder.create();
    }

    /**
     * The override does not call super, so nothing is written to the saved state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told onAction with the current type before the base class finishes the
        // dismissal.
        if (listener != null)
            listener.onAction(this, getType());
        super.onDismiss(dialog);
    }

    /**
     * Callback for the host: onRetry for the Retry button, and onAction with the dialog type for
     * OK and for dismissal.
     */
    public interface ErrorDialogListener {

        void onRetry(DialogFragment fragment);

        void onAction(DialogFragment fragment, int type);

    }

}
