package tv.fenlebex.video.playback;

import android.view.View;
import android.view.animation.AnimationUtils;

import tv.fenlebex.video.layouts.ChannelInfoListLayout;
import tv.fenlebex.video.layouts.InfiniteStickyHeaderListView;
import tv.mult.fasternet.mobile.R;

/**
 * Slides the EPG list of the channel list panel in and out. While the EPG list is open, Back closes
 * it (ChannelListPanel), so the overlay's back button, which leaves the player, is hidden.
 */
public class ChannelInfoAnimator {

    private final ChannelInfoListLayout channelListLayout;
    private final InfiniteStickyHeaderListView epgList;
    private final View backImage;

    public ChannelInfoAnimator(ChannelInfoListLayout channelListLayout, InfiniteStickyHeaderListView epgList, View backImage) {
        this.channelListLayout = channelListLayout;
        this.epgList = epgList;
        this.backImage = backImage;
    }

    public void show() {
        if (epgList.getVisibility() != View.VISIBLE) {
            epgList.setVisibility(View.VISIBLE);
            epgList.startAnimation(AnimationUtils.loadAnimation(channelListLayout.getContext(), R.anim.slide_in_left));
        }
        backImage.setVisibility(View.INVISIBLE);
    }

    public void hide() {
        epgList.startAnimation(AnimationUtils.loadAnimation(channelListLayout.getContext(), R.anim.slide_out_left));
        epgList.setVisibility(View.GONE);
        backImage.setVisibility(View.VISIBLE);
    }
}
