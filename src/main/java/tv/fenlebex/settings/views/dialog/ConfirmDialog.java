/*
 * Shows a confirmation alert as a DialogFragment. The static show methods put the title, message
 * and cancel flag into the fragment's arguments, attach the listener, and show the fragment under
 * a fixed tag. onCreateDialog rebuilds the AlertDialog from those arguments each time it runs. The
 * OK button calls the listener's onConfirm, and dismissal drops the listener.
 */
package tv.fenlebex.settings.views.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

public class ConfirmDialog extends DialogFragment {
    /**
     * Tag under which every instance is added to the FragmentManager.
     */
    private static final String TAG = "tv.fenlebex.settings.views.a.a";

    private static final String ARGS_MESSAGE = "ARGS_MESSAGE";
    private static final String ARGS_TITLE = "ARGS_TITLE";
    private static final String ARGS_CANCEL_BUTTON = "ARGS_CANCEL_BUTTON";

    /**
     * Held only in this field, not in the arguments, so a fragment recreated by the system starts
     * without a listener and OK then does nothing.
     */
    private ConfirmListener listener;

    private void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    private void clearListener() {
        this.listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments read here are the ones that show put in before showing the fragment.
        String message = getArguments().getString(ARGS_MESSAGE);
        String title = getArguments().getString(ARGS_TITLE);
        boolean showCancelButton = getArguments().getBoolean(ARGS_CANCEL_BUTTON);

        tv.fenlebex.library.managers.localization.api.LocalizationManager localizationManager = LocalizationManager.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(localizationManager
                        .get(MessageKey.BEETV_OK, String.class),
                (dialog, which) -> {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                });

        // A null title, which show passes through unchanged, yields an untitled dialog.
        if(title != null){
            builder.setTitle(title);
        }

        if (showCancelButton) {
            builder.setNegativeButton(localizationManager.get(MessageKey
                    .BEETV_CANCEL, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Cleared after the superclass handles dismissal so the fragment keeps no reference to the
        // caller's listener.
        listener = null;
    }

    /**
     * Convenience form: localizes both keys and always shows the Cancel button.
     */
    public static void show(FragmentManager fragmentManager, MessageKey title, MessageKey message, ConfirmListener
            listener) {
        String localizedMessage = LocalizationManager.getInstance().get(message, String.class);
        show(fragmentManager, LocalizationManager.getInstance().get(title, String.class), localizedMessage, listener, true);
    }

    public static void show(FragmentManager fragmentManager,String title, String message, ConfirmListener listener,
                            boolean showCancelButton) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle arguments = new Bundle();

        arguments.putString(ARGS_MESSAGE, message);
        arguments.putString(ARGS_TITLE, title);
        arguments.putBoolean(ARGS_CANCEL_BUTTON, showCancelButton);

        dialog.setArguments(arguments);
        // A fresh dialog already has a null listener, so clearListener only restates that state.
        if (listener != null) {
            dialog.setListener(listener);
        } else {
            dialog.clearListener();
        }
        dialog.show(fragmentManager, TAG);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
