/*
 * Modal alert with a single localized OK button that runs an optional onOk callback. It cannot be
 * closed by back or by an outside touch. The message and callback are held only in fields, so an
 * instance built with the no-argument constructor shows no message and does nothing on OK.
 */
package tv.fenlebex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.localization.MessageKey;

@SuppressLint("ValidFragment")
public class MessageDialogFragment extends DialogFragment {
    private String message;
    private Runnable onOk;

    public MessageDialogFragment() {}

    public MessageDialogFragment(String message) {
        this.message = message;
        this.onOk = null;
    }

    public MessageDialogFragment(String message, Runnable onOk) {
        this.message = message;
        this.onOk = onOk;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
               .setPositiveButton(LocalizationManager.getInstance().get(MessageKey.BEETV_OK, String.class), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // With no callback, the click only closes the dialog.
                       if (onOk != null) {
                           onOk.run();
                       }
                   }
               });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The fragment's own cancelable flag is set as well, because DialogFragment applies that
        // flag to its dialog and would otherwise override the calls above.
        setCancelable(false);

        return dialog;
    }
}
