package library.exoimpl.helpers;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;

/**
 * Builds the data source factories the ExoPlayer media sources read through, and gives access to
 * the streams kept in ExoPlayer's download index.
 */
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    private static DownloadHelper instance;

    private final Context context;
    private final String userAgent;
    private DownloadTracker downloadTracker;

    private DownloadHelper(final Context context) {
        this.context = context;
        this.userAgent = Util.getUserAgent(context, context.getPackageName());
    }

    public static synchronized DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper(InitializationManager.getInstance().getContext().getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads file, asset and content URIs directly and everything else over HTTP.
     */
    public DataSource.Factory buildDataSourceFactory() {
        return new DefaultDataSourceFactory(context, buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    public synchronized DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(context)));
        }
        return downloadTracker;
    }

    /**
     * Looks up downloads by their id, which is the URI of the stream.
     */
    public static class DownloadTracker {

        private final DownloadIndex downloadIndex;

        DownloadTracker(final DownloadIndex downloadIndex) {
            this.downloadIndex = downloadIndex;
        }

        /**
         * The stream keys a stream was downloaded with, so that its manifest is cut down to those
         * streams; empty when the stream was not downloaded or its download failed.
         */
        public List<StreamKey> getOfflineStreamKeys(final Uri uri) {
            try {
                final Download download = downloadIndex.getDownload(uri.toString());
                if (download != null && download.state != Download.STATE_FAILED) {
                    return download.request.streamKeys;
                }
            } catch (IOException e) {
                Logger.error(TAG, "Cannot read the download index", e);
            }
            return Collections.emptyList();
        }
    }
}
