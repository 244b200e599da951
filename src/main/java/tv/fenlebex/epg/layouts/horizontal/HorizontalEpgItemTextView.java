/*
 * A text view for EPG labels that can be marked as lying in the past through a custom drawable
 * state, which its color state list maps to the disabled text color. setInPast changes the flag
 * and refreshes the drawable state only when the value actually changes. onCreateDrawableState
 * then adds the past state to whatever the base class reports.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.StateSet;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedTextView;
import tv.mult.fasternet.mobile.R;

public class HorizontalEpgItemTextView extends ThemmedTextView {
  private boolean inPast = false;
  private static final int[] pastStateSet = { R.attr.state_past };

  public HorizontalEpgItemTextView(Context context) {
    super(context);
    applyTextColors();
  }

  public HorizontalEpgItemTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTextColors();
  }

  public HorizontalEpgItemTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyTextColors();
  }

  @Override protected int[] onCreateDrawableState(int extraSpace) {
    if (inPast) {
      // One extra slot is reserved so that mergeDrawableStates has room for the past state.
      final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
      if (inPast) {
        mergeDrawableStates(drawableState, pastStateSet);
      }
      return drawableState;
    } else {
      return super.onCreateDrawableState(extraSpace);
    }
  }

  public void setInPast(boolean inPast) {
    if (this.inPast != inPast) {
      this.inPast = inPast;
      refreshDrawableState();
    }
  }

  private void applyTextColors() {
    // A ColorStateList uses the first row that matches, so pressed or focused wins over past, and
    // the wild card row supplies the normal text color.
    int states[][] = {
        { android.R.attr.state_pressed },
        { android.R.attr.state_focused },
        { R.attr.state_past },
        StateSet.WILD_CARD

    };

    int focusColor = ThemeHelper.resolveColor("color-focus");

    int colors[] = {
        focusColor,
        focusColor,
        ThemeHelper.resolveColor("color-text-disabled"),
        ThemeHelper.resolveColor("color-text")

    };

    setTextColor(new ColorStateList(states, colors));
    ThemeConfig config = ThemeConfig.create().setTextSizeRes(R.dimen.font_size_m);

    ThemeHelper.applyTheme(this, config);
  }
}
