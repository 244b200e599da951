/*
 * Drives the playback info overlay for movies and trailers. Each new video starts a background
 * lookup of the movie, whose details fill the title, HD badge and runtime before playback starts
 * from the beginning. The share and OK actions read the loaded movie from a field, so both depend
 * on a finished lookup. Sharing fetches the poster and turns it into a share URI, then looks up
 * the store content info to build the share intent; OK looks up on-demand products and opens the
 * first one.
 */
package tv.fenlebex.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.media.api.model.ContentType;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.store.api.ContentMedia;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.ProductType;
import tv.fenlebex.library.managers.store.impl.StoreManager;
import tv.fenlebex.utils.ShareImageUtils;
import tv.fenlebex.utils.helpers.PlayerLauncher;
import tv.fenlebex.utils.helpers.ShareIntents;
import tv.fenlebex.video.playback.PlayConfig;

public class MovieInfoOverlay extends VodInfoOverlay {

    /**
     * Set by showMovie; it stays null until the first media lookup succeeds.
     */
    private PurchasableMedia movie = null;

    @Override
    public void onVideoChanged(final PlayConfig config) {
        super.onVideoChanged(config);

        // Only a change of content type or id counts as a new video; a repeated config for the
        // same content keeps the current display and starts no lookup.
        if(currentVideo == null ||
                currentVideo.getContentType() != config.getContentType() ||
                !currentVideo.getContentId().equals(config.getContentId()))
        {
            // Any other content type is rejected before anything is shown or loaded.
            if(config.getContentType() != ContentType.MOVIE && config.getContentType() != ContentType.MOVIE_TRAILER) {
                throw new IllegalArgumentException("contentType should be " + ContentType.MOVIE + " or " + ContentType.MOVIE_TRAILER);
            }

            if(config.getType() == PlayConfig.PlayMode.NORMAL) {
                showOverlay(VideoOverlayFragment.VisibilityMode.AUTO);
            }

            new AsyncLibraryTask<>(
                    new AsyncWork() {
                        @Override
                        public Object run() throws Exception {
                            return loadMedia();
                        }

                        public PurchasableMedia loadMedia() throws Exception {
                            return ContentQueryManager.getInstance().getMediaById(config.getContentId());
                        }
                    }, new ResponseCallback() {
                @Override
                public void onSuccess(Object obj) {
                    onMediaLoaded((PurchasableMedia)obj);
                }

                public void onMediaLoaded(PurchasableMedia data) {
                    // The check compares by reference with the config stored below, so a result
                    // for a video that has since been replaced is dropped: if video A's lookup
                    // finishes after B's config arrived, A's movie is not shown.
                    if(currentVideo != config) {
                        return;
                    }
                    showMovie(data);
                }
            }).execute();

            currentVideo = config;
        }
    }

    @Override
    protected void onProgressChanged(Long currentMs,
            Long ticksPerSecond,
            Long totalDurationMs,
            String currentTimeString,
            String totalDurationString)
    {
        // updateProgress does not need the ticks per second or the total duration string.
        updateProgress(currentMs, totalDurationMs, currentTimeString);
    }

    @Override
    void onShareRequested() {
        // A failed poster load still shares, with a null image URI.
        ImageCallback callback = new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable img)
            {
                Uri uri = ShareImageUtils.getImageShareUri(img, getContext());
                shareMovie(uri);
            }

            @Override
            public void onFailure(Throwable error) {
                shareMovie(null);
            }
        };

        // Reads the movie field, so showMovie must have run first.
        this.movie.loadPoster(null, callback);
    }

    /**
     * Two chained store lookups run in the background: the price entry for the movie's media id
     * gives the content info id, and that id yields the content info passed to the share intent
     * builder. No chooser opens when the builder returns null.
     */
    private void shareMovie(final Uri uri) {
        try {
            new AsyncLibraryTask<>(
                    new AsyncWork() {
                        @Override
                        public Object run() throws Exception {
                            return loadContentInfo();
                        }

                        public ContentInfo loadContentInfo() throws Exception {
                            ContentMedia media = StoreManager.getInstance().getPrice(String.valueOf(movie.getMediaId()));
                            return StoreManager.getInstance().getContentInfo(media.getContentInfoId());
                        }
                    }, new ResponseCallback() {
                @Override
                public void onSuccess(Object obj) {
                    onContentInfoLoaded((ContentInfo)obj);
                }

                public void onContentInfoLoaded(ContentInfo data) {
                    android.content.Intent shareIntent = ShareIntents.createVodShareIntent(data, uri);

                    if (shareIntent != null) {
                        startActivity(android.content.Intent.createChooser(shareIntent, null));
                    }
                }
            }).execute();
        } catch(Exception ex) {
            // Logs exceptions thrown while the task is being created or started.
            Logger.exception("MovieInfoOverlayFragment", ex);
        }
    }

    @Override
    protected void onOkPressed() {
        // The activity is captured before the task starts and is used later in the callback.
        final Activity activity = this.getActivity();
        try {
            new AsyncLibraryTask<>(
                    new AsyncWork() {
                        @Override
                        public Object run() throws Exception {
                            return loadProducts();
                        }

                        public List<Product> loadProducts() throws Exception {
                            return StoreManager.getInstance().getProductsForId(String.valueOf(movie.getMediaId()),
                                    ProductType.ON_DEMAND);
                        }
                    }, new ResponseCallback() {
                @Override
                public void onSuccess(Object obj) {
                    onProductsLoaded((List<Product>) obj);
                }

                public void onProductsLoaded(List<Product> data) {
                    // Only the first on-demand product is opened; an empty list leaves the screen
                    // as it is.
                    if(data.size() > 0) {
                        PlayerLauncher.openWithSiblings(data.get(0), null, activity, String.valueOf(movie.getMediaId()));
                    }
                }
            }).execute();
        } catch(Exception ex) {
            Logger.exception("MovieInfoOverlayFragment", ex);
        }
    }

    /**
     * Resets the seek bar, stores the movie for the share and OK actions, masks the title through
     * parental control and shows the HD badge only for HD media.
     */
    private void showMovie(PurchasableMedia movie) {
        seekBar.setProgress(0);
        this.movie = movie;
        this.titleView.setText(ParentalControl.maskIfLocked(movie.getTitle(), movie));
        this.hdCapabilityView.setVisibility( movie.isHd() ? View.VISIBLE : View.GONE );

        this.runtimeView.setText("");
        // A trailer uses its own duration, unboxed to an int; a movie or any other type uses the
        // main duration.
        switch(currentVideo.getContentType()) {
            case MOVIE_TRAILER:
                setRuntime(movie.getTrailerDurationSeconds().intValue());
                break;
            case MOVIE:
            default:
                setRuntime(movie.getDurationSeconds());
                break;
        }

        playFromStart();
    }

    @Override
    public void onPlaybackCompleted() {
    }
}
