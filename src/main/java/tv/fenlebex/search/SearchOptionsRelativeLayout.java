/*
 * A RelativeLayout holding the search-criteria checkboxes. After inflation it builds one checkbox
 * per entry of criteriaKeys, gives each a drawn circle button and checks all of them. The
 * checkboxes stay hidden behind a show-options text until that text is clicked or a non-empty
 * criteria list is restored. The checkboxCriteria map links each checkbox to its criterion;
 * getCheckedSearchCriteria reads it and setCheckedSearchCriteria writes it. Both rely on
 * onFinishInflate having run, and before that they return null or do nothing.
 */
package tv.fenlebex.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.search.model.SearchCriteria;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

/**
 * Sets the options for the search. It shows a button "Show options" which
 * opens the table with the options.
 *
 */
public class SearchOptionsRelativeLayout extends RelativeLayout {
    private static String logTag = SearchOptionsRelativeLayout.class.getSimpleName();

    private LinearLayout checkboxContainer;
    private TextView showOptionsText;
    /**
     * Maps each created checkbox to its criterion and is null until createCheckboxes runs. Its
     * keys are weak, while the container holds the views themselves.
     */
    private WeakHashMap<ThemmedCheckBox, SearchCriteria> checkboxCriteria = null;

    /**
     * Fixed criterion-to-label table whose keys decide which checkboxes exist. Being a HashMap, it
     * iterates in hash order, not in the order of the puts below.
     */
    private static final HashMap<SearchCriteria, MessageKey> criteriaKeys = new HashMap<>();
    static {
        criteriaKeys.put(SearchCriteria.NAME, MessageKey.BEETV_SEARCH_VIEW_CRITERIA_NAME);
        criteriaKeys.put(SearchCriteria.DESCRIPTION, MessageKey.BEETV_SEARCH_VIEW_CRITERIA_DESCRIPTION);
        criteriaKeys.put(SearchCriteria.CAST, MessageKey.BEETV_SEARCH_VIEW_CRITERIA_CAST);
        criteriaKeys.put(SearchCriteria.GENRE, MessageKey.BEETV_SEARCH_VIEW_CRITERIA_GENRE);
    }

    public SearchOptionsRelativeLayout(Context context) {
        super(context);
    }

    public SearchOptionsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchOptionsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();

        // The container has to be found before boxes are built into it, and boxes have to exist
        // before styling. setCheckedSearchCriteria(null) then checks every box. Passing null also
        // skips showOptions, which could not run yet because showOptionsText is only looked up
        // below.
        this.checkboxContainer = (LinearLayout) findViewById(R.id.options_checkbox_container);
        createCheckboxes(checkboxContainer);
        styleCheckboxes(checkboxContainer);
        setCheckedSearchCriteria(null);

        this.showOptionsText = (TextView) findViewById(R.id.show_options_text);
        // Gives the show-options text the focused and unfocused colors, so remote focus on it is
        // visible.
        this.setStateableTextColor(this.showOptionsText);
        ThemeHelper.applyTheme(
                this.showOptionsText,
                ThemeConfig.create()
                           .setText(MessageKey.BEETV_SEARCH_VIEW_SHOW_OPTIONS)
                           .setTextSizeRes(R.dimen.font_size_l)
        );

        // Clicking the text swaps it for the checkbox row.
        this.showOptionsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions();
            }
        });

    }

    /**
     * Returns the criteria whose checkboxes are checked, or null if there are no checkboxes.
     */
    public List<SearchCriteria> getCheckedSearchCriteria(){
        // With checkboxes present but none checked, the result is an empty list rather than null.
        if(checkboxCriteria ==null||checkboxCriteria.isEmpty()){
            return null;
        }

        List<SearchCriteria> checkedCriteria = new ArrayList<>();
        Set<ThemmedCheckBox> checkboxes = checkboxCriteria.keySet();
        // Criteria are collected in the map's iteration order, which is not guaranteed to match
        // the on-screen order.
        for(ThemmedCheckBox checkBox : checkboxes){
            if(checkBox.isChecked()){
                checkedCriteria.add(checkboxCriteria.get(checkBox));
            }
        }


        return checkedCriteria;
    }

    /**
     * Checks the checkboxes of the given criteria, or all of them when the list is null or empty.
     * A non-empty list also shows the options.
     */
    public void setCheckedSearchCriteria(final List<SearchCriteria> options){
        if(checkboxCriteria ==null||checkboxCriteria.isEmpty()){
            return;
        }

        Set<ThemmedCheckBox> checkboxes = checkboxCriteria.keySet();
        for(ThemmedCheckBox checkBox : checkboxes){
            boolean selected = false;
            // For example, options [NAME] checks only the NAME box and clears DESCRIPTION, CAST
            // and GENRE, while null or an empty list checks all four.
            if(options == null || options.size() == 0 || options.contains(checkboxCriteria.get(checkBox))){
                selected = true;
            }
            checkBox.setChecked(selected);
        }

        if (options != null && options.size() > 0) {
            showOptions();
        }

    }

    /**
     * One-way: nothing in this class hides the options again or brings the text back. Focus moves
     * to the checkbox row.
     */
    private void showOptions(){
        this.showOptionsText.setVisibility(View.GONE);
        this.checkboxContainer.setVisibility(View.VISIBLE);

        this.checkboxContainer.requestFocus();
    }

    /**
     * Rebuilds both the map and the container from scratch, so a repeated call leaves no stale
     * boxes. A criterion without a label is logged and skipped before its box is added or mapped.
     */
    private void createCheckboxes(LinearLayout parent){

        checkboxCriteria = new WeakHashMap<>();
        parent.removeAllViews();

        for(SearchCriteria criteria : criteriaKeys.keySet()){
            ThemmedCheckBox checkBox = new ThemmedCheckBox(getContext());
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            MessageKey localizationKey = criteriaKeys.get(criteria);
            if(localizationKey == null){
                Logger.error(logTag, "localizationKey is null");
                continue;
            }
            ThemeHelper.applyTheme(
                    checkBox,
                    ThemeConfig.create()
                               .setText(localizationKey)
                               .setTextColor("color-text")
            );
            checkBox.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_l));
            setStateableTextColor(checkBox);
            parent.addView(checkBox);

            checkboxCriteria.put(checkBox, criteria);
        }

    }

    /**
     * Gives every child of the container its own button drawable: a black circle of
     * search_options_checkbox_size, with the inset check mark layered on top when checked. Every
     * child is cast to ThemmedCheckBox, which holds because createCheckboxes clears the container
     * and adds only such boxes.
     */
    private void styleCheckboxes(LinearLayout parent){
        Resources res = getContext().getResources();
        int leftPadding = res.getDimensionPixelSize(R.dimen.search_options_checkbox_padding_left);
        int margin = res.getDimensionPixelSize(R.dimen.search_options_checkbox_margin_right);
        int padding = res.getDimensionPixelSize(R.dimen.search_options_icon_padding);
        int size = res.getDimensionPixelSize(R.dimen.search_options_checkbox_size);

        // The touch area spans the left padding plus the circle; for example, 10 px of padding and
        // a 30 px circle give 40 px.
        int touchWidth = leftPadding + size;

        for(int i=0; i < parent.getChildCount(); i++){
            // the plain circle is the bottom layer, the check mark is drawn on top of it
            ShapeDrawable normalCircle = new ShapeDrawable(new OvalShape());
            normalCircle.setIntrinsicHeight(size);
            normalCircle.setIntrinsicWidth(size);
            normalCircle.setBounds(new Rect(0, 0, size, size));
            Paint paint = normalCircle.getPaint();
            paint.setColor(Color.BLACK);

            BitmapDrawable checkMarkBitmap = (BitmapDrawable) ThemeHelper.getDrawable(R.drawable.search_criteria_check, true);
            if (checkMarkBitmap != null) {
                checkMarkBitmap.setFilterBitmap(true);
            }

            Drawable[] drawables = new Drawable[2];
            drawables[0] = normalCircle;
            drawables[1] = new InsetDrawable(checkMarkBitmap, padding);

            LayerDrawable layerDrawable = new LayerDrawable(drawables);

            // StateListDrawable uses the first matching entry, so the checked entry must come
            // before the wildcard, which matches every state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_checked}, layerDrawable);
            states.addState(StateSet.WILD_CARD, normalCircle);
            ThemmedCheckBox checkbox = (ThemmedCheckBox) parent.getChildAt(i);
            checkbox.setButtonDrawable(states);

            ViewUtils.setTouchWidth(checkbox, touchWidth);
            MarginLayoutParams layoutParams = ((MarginLayoutParams) checkbox.getLayoutParams());
            ViewUtils.setRightMargin(layoutParams, margin);

        }

    }

    /**
     * Focused text uses color-focus and everything else color-text. The focused entry comes first
     * because the first matching state set wins.
     */
    private void setStateableTextColor(TextView textView){
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_focused}, // focused
                StateSet.WILD_CARD, // default
        };
        int[] colors = new int[] {
            ThemeHelper.resolveColor("color-focus"),
            ThemeHelper.resolveColor("color-text")
        };
        ColorStateList myColorStateList = new ColorStateList(states, colors);
        textView.setTextColor(myColorStateList);
    }

}
