package tv.fenlebex.video.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the views of the channel list panel (ChannelListPanel): the category and channel lists
 * and the EPG list of the chosen channel.
 */
public class ChannelInfoListLayout extends LinearLayout {

    public ChannelInfoListLayout(Context context) {
        super(context);
    }

    public ChannelInfoListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
