package tv.fenlebex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.app.InitializationManager;
import tv.fenlebex.library.managers.configuration.ConfigurationItem;
import tv.fenlebex.library.managers.content.api.ContentType;
import tv.fenlebex.library.managers.events.api.EventListener;
import tv.fenlebex.library.managers.events.impl.Event;
import tv.fenlebex.library.managers.events.impl.EventBus;
import tv.fenlebex.library.managers.events.impl.EventType;
import tv.fenlebex.login.LoginActivity;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.SharingPageData;
import tv.mult.fasternet.mobile.R;

/**
 * Launcher and target of shared links. It initializes the managers once per process, waits until
 * they are ready and hands over to LoginActivity.
 */
public class SplashActivity extends Activity implements EventListener {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (InitializationManager.isInitialized()) {
            startLogin();
            return;
        }

        // Registered before initialize, which dispatches MANAGERS_INITIALIZED once the theme is in.
        EventBus.getInstance().register(this, true, EventType.MANAGERS_INITIALIZED);
        try {
            // An initialization already started in this process is only waited for.
            InitializationManager.getInstance();
        } catch (IllegalStateException e) {
            InitializationManager.initialize(getApplicationContext(), new ConfigurationItem(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, null,
                    getString(R.string.app_name), null, getVersionName(), DeviceHelper.isRestricted()));
        }
    }

    @Override
    public void onEvent(EventType eventType, Event event) {
        EventBus.getInstance().unregister(this, EventType.MANAGERS_INITIALIZED);
        startLogin();
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e);
            return "";
        }
    }

    private void startLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setData(getIntent().getData());
        intent.putExtra("SHARING_PAGE", toSharingPage(getIntent().getData()));
        startActivity(intent);
        finish();
    }

    /**
     * A shared link (local.SHARING_PAGE_LINK_TEMPLATE) names the content type, "movies" or
     * "live-programs", followed by the content id. Null for any other link.
     */
    private static SharingPageData toSharingPage(Uri link) {
        if (link == null) {
            return null;
        }
        List<String> segments = link.getPathSegments();
        for (int i = 0; i < segments.size() - 1; i++) {
            if ("movies".equals(segments.get(i))) {
                return new SharingPageData(ContentType.MOVIE, segments.get(i + 1));
            } else if ("live-programs".equals(segments.get(i))) {
                return new SharingPageData(ContentType.PROGRAM, segments.get(i + 1));
            }
        }
        return null;
    }
}
