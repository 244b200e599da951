/*
 * Alert dialog whose button click handler and back key handler both run the PinAlertListener's
 * onConfirmed and then dismiss the dialog; with no listener set, neither handler acts.
 */
package tv.fenlebex.settings.views.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.remote.RemoteKeyHandler;

public class PinAlertDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    public interface PinAlertListener{
        public void onConfirmed();
    }
    private PinAlertListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, once the dialog's buttons exist, so the confirm button
        // starts focused.
        getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(listener != null){
            listener.onConfirmed();
            dialog.dismiss();
        }
    }



    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // confirm and close the dialog on back key press
        if (event.getAction() == KeyEvent.ACTION_DOWN && RemoteKeyHandler.handleKey(keyCode) == KeyEvent.KEYCODE_BACK) {

            if(listener != null){
                listener.onConfirmed();
                dialog.dismiss();
            }
        }

        return false;
    }

    protected PinAlertDialog(Context context) {
        super(context);
    }
}
