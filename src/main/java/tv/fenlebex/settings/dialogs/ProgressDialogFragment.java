/*
 * Shows a full-screen progress dialog with a percentage, a progress bar and a found-channel count,
 * all starting at zero. When started, it subscribes to the DVB manager as a player listener. When
 * its view is destroyed, it drops its container background and calls the manager's start.
 * showDialog is the entry point and shows at most one instance per fragment manager, keyed by TAG.
 * The back key, as mapped by the remote key handler, dismisses it.
 */
package tv.fenlebex.settings.dialogs;

import app.remote.RemoteKeyHandler;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import tv.fenlebex.library.managers.player.PlayerListener;
import tv.fenlebex.library.managers.dvb.GenericDvbManager;
import tv.fenlebex.settings.views.dialog.PinAlertDialog;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class ProgressDialogFragment extends DialogFragment implements PlayerListener {

    public static final String TAG = "tv.fenlebex.settings.b.a";
    private PinAlertDialog.PinAlertListener dismissListener = this::dismiss;
    private ThemmedTextView channelsFoundText;
    private ThemmedTextView channelsFoundNumber;
    private ThemmedTextView progressText;
    private ProgressBar progressBar;
    private RelativeLayout container;
    private int progress;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_progress, container);
        // getDialog() is already set here because DialogFragment calls onCreateDialog before
        // onCreateView.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            int key = RemoteKeyHandler.handleKey(keyCode);
            // Only the down event of back is consumed; every other key and event returns false and
            // goes to the dialog's default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_BACK) {
                ProgressDialogFragment.this.dismiss();
                return true;
            }
            return false;
        });
        this.container = (RelativeLayout) view.findViewById(R.id.dialog_fragment_progress_container);
        channelsFoundText = (ThemmedTextView) view.findViewById(R.id.channels_found_text);
        channelsFoundNumber = (ThemmedTextView) view.findViewById(R.id.channels_found_number);
        progressText = (ThemmedTextView) view.findViewById(R.id.progress_text);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        channelsFoundNumber.setText(String.valueOf(0));
        progressText.setText("0%");
        progressBar.setProgress(0);

        applyTheme(view);
        handler = new Handler(Looper.getMainLooper());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The reset and the subscription run on every start, so the counter is back at 0 each time
        // the dialog starts.
        progress = 0;
        GenericDvbManager.getInstance().addListener(this);
    }

    private void applyTheme(View view) {
        ThemeHelper.applyTheme(container, ThemeConfig.create().setBackgroundRes(R.drawable.image_background));
        ThemeHelper.applyTheme(view, ThemeConfig.create().setBackgroundColor("color-deselected"));
        ThemeHelper.applyTheme(progressText, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xxl).setTextColor("color-text"));
        ThemeHelper.applyTheme(channelsFoundText, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xxl).setTextColor("color-text"));
        ThemeHelper.applyTheme(channelsFoundNumber, ThemeConfig.create().setTextSizeRes(R.dimen.font_size_xxl).setTextColor("color-text"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before the dialog gets content, which happens after
        // this method returns. Together with FLAG_FULLSCREEN, it makes the dialog cover the whole
        // screen without a title.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    public static void showDialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag lookup stops a second call from stacking another copy while one is already
        // added.
        if (fm.findFragmentByTag(TAG) == null) {
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.show(fm, TAG);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The container lets go of its background drawable here, and the manager is started only
        // after the dialog's views are destroyed.
        ThemeHelper.applyBackgroundDrawable(container, (Drawable) null);
        GenericDvbManager.getInstance().start();
    }
}
