/*
 * Collects digits from the remote into a buffer shown in a text view, and reports the parsed
 * number through a delayed runnable posted on a Handler made with the view, so it runs on the
 * looper of the thread that built it. Each addDigit cancels and reposts that runnable, so only the
 * quiet time after the last digit counts. reset empties the buffer, cancels a pending report and
 * hides the view.
 */
package tv.fenlebex.video.layouts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Shows the channel number typed on the remote, digit by digit. Two seconds after the last digit
 * the number is reported to the listener and the view hides again.
 */
public class ChannelNumberSelectionLayout extends FrameLayout {

    public interface ChannelNumberSelectedListener {
        void onChannelSelected(int channelNumber);
    }

    private static final long SELECTION_DELAY_MS = 2000;

    private final Handler handler = new Handler();
    private final StringBuilder digits = new StringBuilder();
    private TextView numberView;
    private ChannelNumberSelectedListener listener;

    /**
     * Resets before calling the listener, so the listener meets an empty, hidden view and can
     * start a new entry. A buffer that does not parse is dropped without a report, for example ten
     * nines, which is more than an int can hold.
     */
    private final Runnable selectRunnable = new Runnable() {
        @Override
        public void run() {
            int number;
            try {
                number = Integer.parseInt(digits.toString());
            } catch (NumberFormatException e) {
                reset();
                return;
            }
            reset();
            if (listener != null) {
                listener.onChannelSelected(number);
            }
        }
    };

    public ChannelNumberSelectionLayout(Context context) {
        super(context);
        init(context);
    }

    public ChannelNumberSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        numberView = new TextView(context);
        addView(numberView);
        ThemeHelper.applyTheme(numberView, ThemeConfig.create().setTextColor("color-text").setTextSizeRes(R.dimen.font_size_xxl));
        setVisibility(View.GONE);
    }

    public void setChannelNumberSelectedListener(ChannelNumberSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Typing 1, 2 and 5, each within two seconds of the one before, shows 1, then 12, then 125,
     * and reports 125 two seconds after the 5. A null digit appends the text null, so the parse
     * fails and the whole entry is dropped.
     */
    public void addDigit(Integer digit) {
        digits.append(digit);
        numberView.setText(digits);
        setVisibility(View.VISIBLE);
        handler.removeCallbacks(selectRunnable);
        handler.postDelayed(selectRunnable, SELECTION_DELAY_MS);
    }

    /**
     * Drops the digits typed so far without reporting them.
     */
    public void reset() {
        handler.removeCallbacks(selectRunnable);
        digits.setLength(0);
        numberView.setText("");
        setVisibility(View.GONE);
    }
}
