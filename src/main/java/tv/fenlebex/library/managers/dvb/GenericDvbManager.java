/*
 * Chooses the DVB manager implementation for this hardware. configure sets a class name, a stream
 * protocol and a supported flag from the device model, and the first getInstance tries to load
 * that class by reflection, falling back to this class, whose methods do nothing. configure must
 * run before the first getInstance, because the instance is created only once.
 */
package tv.fenlebex.library.managers.dvb;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.device.TvServiceChecker;
import tv.fenlebex.library.managers.dvb.api.DvbManager;
import tv.fenlebex.library.managers.player.PlayerListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerView;
import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;

/**
 * Default implementation of {@link DvbManager} when the device does not have DVB function.
 * Methods on this implementation do nothing.
 */
public class GenericDvbManager implements DvbManager {

    private static final String TAG = "a";
    private static GenericDvbManager instance;
    /**
     * False until configure matches a known model; createInstance then uses className and
     * getDvbType returns dvbType, which stays null otherwise.
     */
    private static boolean supported;
    private static String className = "";

    private static StreamProtocol dvbType;

    /**
     * With a false argument nothing changes. Models without a case set supported to false, and the
     * first two models are supported only when TvServiceChecker finds the TV service.
     */
    public static synchronized void configure(Boolean province) {

        if(province) {

            switch (Build.MODEL) {
                case "Quad-Core Enjoy TV Box":
                case "XS":
                    if (TvServiceChecker.isTvServicePresent()) {
                        className = "library.geniatech.GeniatechDVBManager";
                        dvbType = StreamProtocol.DVB_TERRESTRIAL;
                        supported = true;
                    }
                    break;
                case "SH6B7C_SF001":
                    supported = true;
                    className = "library.sen5.manager.SEN5DVBManager";
                    dvbType = StreamProtocol.DVB_CABLE;
                    break;
                case "AOSP on ST6B5G_EU088_A":
                    supported = true;
                    className = "library.sen5safeview.manager.SEN5DVBManager";
                    dvbType = StreamProtocol.DVB_CABLE;
                    break;
                default:
                    supported = false;
                    break;
            }
        }
    }

    public static DvbManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * The loaded class must extend GenericDvbManager for the cast to succeed; any failure, such as
     * a missing class or a failed cast, is logged and the no-op manager is used instead.
     */
    private static void createInstance() {
        if (supported) {
            try {
                instance = (GenericDvbManager) (Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Logger.info(TAG, "Fall back to generic dvb manager, reason: " + e);
                createGenericInstance();
            }
        } else {
            createGenericInstance();
        }
    }

    private static void createGenericInstance() {
        Logger.debug(TAG, "Using generic DVBManager");
        instance = new GenericDvbManager();
    }

    public static boolean isSupported() {
        return supported;
    }

    public static StreamProtocol getDvbType() {
        return dvbType;
    }


    /**
     * No DVB data here: a new empty list is returned on each call, and the player, URL and title
     * methods below return null.
     */
    @Override
    public List<Program> getPrograms(Date event, Collection<String> tag) {
            return new ArrayList<>();
    }

    @Override
    public MediaPlayer2 createPlayer(MediaPlayerManager mediaPlayerManager, NativeSurfaceView nativeSurfaceView, PlayerView playerView, int width, int height) {
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public void addListener(PlayerListener listener) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {
    }

    @Override
    public PlayerView getMediaPlayer() {
        return null;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public String getCurrentUrl() {
        return null;
    }

    @Override
    public String getCurrentTitle() {
        return null;
    }
}
