/*
 * Wraps an ExoPlayer SubtitleView that fills a RelativeLayout parent and is styled from the system
 * caption settings, and exposes it as a PlayerView. ExoMediaPlayer casts its subtitle layout
 * argument to this type and posts cues to the wrapped view.
 */
package library.exoimpl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ui.SubtitleView;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;

public class ExoSubtitleRendererLayout implements PlayerView {

    private SubtitleView subtitleView;

    public ExoSubtitleRendererLayout(final Context context) {
        final SubtitleView subtitleView = new SubtitleView(context);
        setRelativeLayoutParams(subtitleView);
        setSubLayout(subtitleView);
        // Runs after setSubLayout so the view already exists; it takes style and text size from
        // the system captioning preferences.
        setUserDefaults();

    }

    public SubtitleView getSubLayout() {
        return subtitleView;
    }

    /**
     * A view set here gets neither the layout params nor the user defaults; those are applied only
     * to the view built in the constructor.
     */
    public void setSubLayout(final SubtitleView subtitleView) {
        this.subtitleView = subtitleView;
    }

    private static void setRelativeLayoutParams(final View view) {
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setUserDefaults() {
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
    }

    @Override
    public void setTextSize(final int size) {

    }

    @Override
    public android.view.View asView() {
        return this.subtitleView;
    }
}
