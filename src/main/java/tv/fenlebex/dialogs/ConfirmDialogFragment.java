/*
 * Alert dialog that asks for confirmation. It runs confirmAction on OK and dismisses on Cancel.
 * The message, title and button labels are looked up through LocalizationManager inside the
 * two-argument constructor and kept only in fields, not in the argument Bundle. An instance made
 * with the no-argument constructor therefore has null texts and a null action. The ValidFragment
 * lint check is suppressed because of that non-default constructor.
 */
package tv.fenlebex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.AbstractDialogFragment;
import tv.fenlebex.utils.localization.MessageKey;

@SuppressLint("ValidFragment")
public class ConfirmDialogFragment extends AbstractDialogFragment {

    private String message;
    private String okText;
    private String cancelText;
    private String title;
    private Runnable confirmAction;

    public ConfirmDialogFragment() {}
    
    /**
     * Every lookup happens at construction time, so the texts reflect the language active when the
     * fragment is created, not when it is shown.
     */
    public ConfirmDialogFragment(MessageKey message, Runnable confirmAction) {
        this.message = lookupString(message);
        this.okText = lookupString(MessageKey.BEETV_OK);
        this.cancelText = lookupString(MessageKey.BEETV_CANCEL);
        this.title = lookupString(MessageKey.BEETV_AVATAR_POPUP_DIALOG_TITLE);
        this.confirmAction = confirmAction;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(this.message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Exceptions thrown by the action are caught and printed, so a failing
                            // action does not propagate out of the click handler.
                            ConfirmDialogFragment.this.confirmAction.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button closes the dialog without running the action.
                        ConfirmDialogFragment.this.dismiss();
                    }
                }).create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Resolves a key to its localized String through the LocalizationManager singleton.
     */
    private String lookupString(MessageKey key) {
        return LocalizationManager.getInstance().get(key, String.class);
    }
}
