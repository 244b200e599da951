/*
 * Builds one focusable row per media variant, showing its genres and quality icons, and reports a
 * tapped or clicked row to the listener registered with it. Each row gets a random UUID tag that
 * keys variantViews to the media and listener, and onClick, onTouch and getSelectedMovie all
 * resolve rows through that map. Rows share a state-list background that highlights pressed,
 * focused or activated rows, and the first row blocks upward remote navigation.
 */
package tv.fenlebex.playout.multivariant;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.theme.impl.ThemeManager;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class PlayableItemsSelectionLayout extends LinearLayout implements android.view.View.OnClickListener, View.OnTouchListener
{
    /**
     * Filled by addVariant and read by onClick and getSelectedMovie; keys are the UUID strings
     * stored as each row's tag.
     */
    HashMap<String, Pair<PurchasableMedia, VariantSelectionListener>> variantViews;

    @Override
    public void onClick(View v) {

        // A view whose tag is not in the map, including a null tag, finds no pair and is ignored.
        String key = (String) v.getTag();

        Pair<PurchasableMedia, VariantSelectionListener> newPair = variantViews.get(key);

        if (newPair != null && newPair.second != null) {
            newPair.second.onVariantSelected(newPair.first);
        }
    }

    /**
     * Prefers the focused row, and scans for the first row marked selected only when no child has
     * focus. Returns null when neither gives a mapped row; a focused row missing from the map
     * returns null without scanning.
     */
    public PurchasableMedia getSelectedMovie(){
        if (this.getFocusedChild() != null) {
            String key = (String) this.getFocusedChild().getTag();

            Pair<PurchasableMedia, VariantSelectionListener> newPair = variantViews.get(key);
            if (newPair != null) {
                return newPair.first;
            }
        } else {
            for (int i = 0; i < this.getChildCount(); i++) {
                View currentChild = this.getChildAt(i);

                if (currentChild.isSelected()) {
                    String key = (String) currentChild.getTag();

                    Pair<PurchasableMedia, VariantSelectionListener> newPair = variantViews.get(key);
                    if (newPair != null) {
                        return newPair.first;
                    }
                }

            }
        }

        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch sequence is consumed and selection fires on release, so the view's own touch
        // handling, including pressed state and click detection, does not run; onClick still
        // serves clicks raised by keys.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.onClick(v);
        }
        return true;
    }

    public PlayableItemsSelectionLayout(Context context) {
        super(context);
        initMap();
    }

    public PlayableItemsSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    public PlayableItemsSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMap();
    }

    private void initMap() {
        variantViews = new HashMap<>();
    }

    public void addVariant(PurchasableMedia media, VariantSelectionListener listener) {

        // Null media add no row.
        if (media == null) {
            return;
        }

        View containerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_play_multi_variant_dialog_playable_item, this, false);

        ThemeHelper.applyBackgroundDrawable(containerView, getBackgroundFocusDrawable());

        ThemmedTextView audios = (ThemmedTextView) containerView.findViewById(R.id.playable_variant_item_audios);
        LinearLayout qualityIconsHolder = (LinearLayout) containerView.findViewById(R.id.playable_variant_item_quality_icons_holder);


        ThemeConfig config = ThemeConfig.create().setTextSizeRes(R.dimen.font_size_l);


        // The genres, one per line, fill the audios text; an empty list shows a localized
        // missing-value message instead.
        if (media.getGenres().size() > 0) {
            audios.setText(StringUtils.join(media.getGenres(), "\n"));
        } else {
            String message = LocalizationManager.getInstance().get(MessageKey.BEETV_MULTI_VARIANT_ATTRIBUTE_VALUE_MISSING, String.class);

            audios.setText(message);
        }

        qualityIconsHolder.removeAllViews();

        ImageView qualityIcon = new ImageView(getContext());

        // uhd is tested before hd because any description containing uhd also contains hd, so "UHD
        // 4K" gets the UHD icon. A description matching none still adds an empty icon view of the
        // same height.
        if (media.getDescription().toLowerCase().contains("uhd")) {
            qualityIcon.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_quality_uhd));
        } else if (media.getDescription().toLowerCase().contains("hd")) {
            qualityIcon.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_quality_hd));
        } else if (media.getDescription().toLowerCase().contains("sd")) {
            qualityIcon.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_quality_sd));
        }

        int iconHeight = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);
        // Padding 5 is in raw pixels, not density-independent units.
        qualityIcon.setPadding(5, 0, 5, 0);
        qualityIcon.setScaleType(ImageView.ScaleType.CENTER);
        qualityIcon.setAdjustViewBounds(true);
        qualityIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, iconHeight));

        qualityIconsHolder.addView(qualityIcon);


        // 3D media get a second icon next to the quality icon.
        if (media.isThreeD()) {
            ImageView dlIcon = new ImageView(getContext());
            dlIcon.setPadding(5, 0, 5, 0);
            dlIcon.setScaleType(ImageView.ScaleType.CENTER);
            dlIcon.setAdjustViewBounds(true);
            dlIcon.setImageDrawable(ThemeManager.getInstance().getDrawable(R.drawable.icon_content_3d));
            dlIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, iconHeight));
            qualityIconsHolder.addView(dlIcon);
        }

        audios.setVisibility(View.VISIBLE);
        qualityIconsHolder.setVisibility(View.VISIBLE);

        containerView.setOnClickListener(this);
        containerView.setOnTouchListener(this);

        // A random key per row lets the same media appear twice without their entries colliding.
        String key = UUID.randomUUID().toString();
        containerView.setTag(key);
        containerView.setFocusable(true);

        ThemeHelper.applyTheme(audios, config);

        // Only the first row gets this listener, since the count is checked before addView; it
        // consumes keys that RemoteKeyHandler maps to KEYCODE_DPAD_UP, so focus cannot move upward
        // out of the top row.
        if (this.getChildCount() == 0) {
            containerView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    int action = RemoteKeyHandler.handleKey(keyCode);
                    if (action == KeyEvent.KEYCODE_DPAD_UP){
                        return true;
                    }
                    return false;
                }
            });
        }

        this.addView(containerView);

        Pair<PurchasableMedia, VariantSelectionListener> mediaPair = new Pair<>(media, listener);
        variantViews.put(key, mediaPair);


    }

    /**
     * StateListDrawable uses the first matching entry, so the empty state set must stay last; it
     * matches every state and leaves rows that are not highlighted with no background.
     */
    public static StateListDrawable getBackgroundFocusDrawable()
    {
        ColorDrawable d1 = new ColorDrawable();
        d1.setColor( ThemeHelper.resolveColor("color-focus-background") );

        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] { android.R.attr.state_pressed }, d1);
        d.addState(new int[] { android.R.attr.state_focused }, d1);
        d.addState(new int[] { android.R.attr.state_activated }, d1);
        d.addState(new int[] { }, null);

        return d;
    }

    public void clearItems() {
        // removeAllViews also requests a new layout and redraw, which removeAllViewsInLayout does
        // not.
        removeAllViewsInLayout();
        removeAllViews();
    }
}
