/*
 * Full-screen dialog that lists purchasable media variants and passes the chosen one to a
 * caller-supplied listener. show() stores the list and listener in fields and attaches the
 * fragment. onCreateDialog builds the window, and onCreateView inflates the layout, fills the
 * header from the first variant and adds one row per variant with this dialog as each row's
 * listener. A selection is forwarded, the listener is dropped, and the dialog dismisses itself a
 * second later.
 */
package tv.fenlebex.playout.multivariant;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.purchase.PurchaseDialogFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.mult.fasternet.mobile.R;

public class MultiVariantDialog extends DialogFragment implements VariantSelectionListener {

    public static final String TAG = "tv.fenlebex.playout.multivariant.a";

    /**
     * Receiver of the choice; cleared after the first selection so later taps are not forwarded.
     */
    private VariantSelectionListener listener;
    private ArrayList<PurchasableMedia> variants;
    private ThemmedTextView titleView;

    private ThemmedTextView audiosHeaderView;
    private ThemmedTextView qualityHeaderView;
    private PlayableItemsSelectionLayout selectionLayout;
    private PosterImageView posterView;

    /**
     * Checked at the top of onVariantSelected and reset to false each time the view is created.
     */
    boolean resultSent = false;

    public MultiVariantDialog() {
    }

    public void setListener(VariantSelectionListener listener) {
        this.listener = listener;
    }

    public void setVariants(ArrayList<PurchasableMedia> variants) {
        this.variants = variants;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restored after the activity was recreated: variants and listener were kept only in
        // fields, so the picker closes.
        if (variants == null) {
            dismiss();
            return null;
        }

        View view = inflater.inflate(R.layout.dialog_fragment_play_multi_variants, container);

        resultSent = false;

        titleView = (ThemmedTextView) view.findViewById(R.id.play_multi_variant_dialog_content_title);
        audiosHeaderView = (ThemmedTextView) view.findViewById(R.id.play_multi_variant_dialog_audios_header);
        qualityHeaderView = (ThemmedTextView) view.findViewById(R.id.play_multi_variant_dialog_quality_header);
        selectionLayout = (PlayableItemsSelectionLayout) view.findViewById(R.id.play_multi_variant_dialog_playable_items_holder);
        posterView = (PosterImageView) view.findViewById(R.id.play_multi_variant_dialog_content_image);

        // The lock image stays as a placeholder until the poster callback replaces it.
        ThemeHelper.applyTheme(posterView.getImageView(), ThemeConfig.create().setImageRes(R.drawable.lock_image));


        bindContent();
        bindSelectionItems();

        return view;
    }

    private void bindContent() {
        // Header text and poster come from the first variant only; an empty list throws
        // IndexOutOfBoundsException here.
        PurchasableMedia variant = variants.get(0);

        String title = LocalizationManager.getInstance().get(MessageKey.BEETV_PLAY_MULTI_VARIANT_MOVIE_TITLE, String.class);

        if(variant != null) {
            // The localized template carries a %MOVIE_TITLE% placeholder, which is filled with the
            // title masked by ParentalControl when the variant is locked; a null first variant
            // leaves the template unfilled.
            title = title.replace("%MOVIE_TITLE%", ParentalControl.maskIfLocked(variant.getTitle(), variant));
            variant.loadPoster(posterView.getImageView(), new ImageCallback(){
                @Override
                public void onImageLoaded(BitmapDrawable image)
                {
                    posterView.setImageDrawable(image);
                }
            });
        }

        ThemeHelper.applyTheme(titleView, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xxxl));
        titleView.setText(title);

        String audiosHeaderText = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_PRODUCT_AUDIOS_HEADER, String.class);
        ThemeHelper.applyTheme(audiosHeaderView, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xl));
        audiosHeaderView.setText(audiosHeaderText);

        String qualityHeaderText = LocalizationManager.getInstance().get(MessageKey.BEETV_PURCHASE_PRODUCT_QUALITY_HEADER, String.class);
        ThemeHelper.applyTheme(qualityHeaderView, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xl));
        qualityHeaderView.setText(qualityHeaderText);

    }

    private void bindSelectionItems() {

        // Clearing first keeps rows from piling up when the view is created again.
        selectionLayout.clearItems();

        for (PurchasableMedia v : variants) {
            // Passing this routes every row's selection through onVariantSelected before it
            // reaches the outer listener.
            selectionLayout.addVariant(v, this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background,false));

        return dialog;
    }




    @Override
    public void onVariantSelected(PurchasableMedia variant)
    {
        if(resultSent) return;

        if ( listener != null )
        {
            // Send selection
            listener.onVariantSelected(variant);
        }

        // With the listener nulled, a second selection during the one-second delay still schedules
        // a dismiss but reaches no one.
        listener = null;

        // Dismiss dialog
        dismissDelayed();
    }


    protected void dismissDelayed()
    {
        // Posting to the main looper delays dismissal by a second, and dismissAllowingStateLoss
        // avoids the exception a plain dismiss throws if state has been saved by then.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed( () -> dismissAllowingStateLoss(), 1000);  // 1000 is the delayed time in milliseconds.
    }


    public static void show(ArrayList<PurchasableMedia> variants, VariantSelectionListener listener, Activity activity) {
        MultiVariantDialog dialog = new MultiVariantDialog();
        dialog.setListener(listener);
        dialog.setVariants(variants);

        // The arguments bundle stays empty, so nothing about the variants survives recreation.
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);

        // The activity must be a FragmentActivity or the cast throws; the fragment is registered
        // under PurchaseDialogFragment's tag.
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }
}
