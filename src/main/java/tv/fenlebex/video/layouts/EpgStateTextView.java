/*
 * Text view whose colour follows its view state, using colours resolved from the theme when it is
 * constructed.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;

/**
 * Epg text view that changes color depending on state.
 */
public class EpgStateTextView extends ThemmedTextView {
    public EpgStateTextView(Context context) {
        super(context);

        applyTextColors();
    }

    public EpgStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTextColors();
    }

    public EpgStateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTextColors();
    }

    private void applyTextColors() {
        // Rows are matched top to bottom and the first match wins, so a view that is both focused
        // and selected uses the focused colour; the empty row catches every other state.
        int[][] stateMap = {
                new int[] { android.R.attr.state_pressed }, // when pressed
                new int[] { android.R.attr.state_focused }, // when focused
                new int[] { android.R.attr.state_selected }, // when selected
                new int[] { android.R.attr.state_activated }, // when activated
                new int[] { } //default
        };

        // Each colour lines up by index with a row of stateMap. Only the selected state gets
        // color-focus; pressed, focused and activated get color-text-selected; the default is
        // color-text.
        int[] colors = {
                ThemeHelper.resolveColor("color-text-selected"),
                ThemeHelper.resolveColor("color-text-selected"),
                ThemeHelper.resolveColor("color-focus"),
                ThemeHelper.resolveColor("color-text-selected"),
                ThemeHelper.resolveColor("color-text")
        };

        ColorStateList csl = new ColorStateList(stateMap, colors);
        setTextColor(csl);
    }
}
