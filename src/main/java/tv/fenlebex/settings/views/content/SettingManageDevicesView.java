/*
 * Fetches the user's devices, leaving out cast devices, as soon as the view is built and shows
 * them in a list with no dividers. Each removal goes through a confirmation dialog. The
 * constructor starts loadDevices, and its success callback builds the list and the adapter in
 * showDevices. So confirmRemove and removeDevice can only be reached after a successful load, and
 * both rely on that adapter. A removal that the manager confirms drops the row and notifies the
 * host. A false result or an exception reports a failed save instead.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.device.chromecast.DeviceManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.settings.adapters.DeviceAdapter;
import tv.fenlebex.settings.callbacks.SelectionListener;
import tv.fenlebex.settings.views.dialog.ConfirmDialog;
import tv.fenlebex.utils.localization.MessageKey;

/**
 * Lists the devices registered for the subscriber, this device first, and removes a removable one
 * after confirmation. Removing this device logs the user out.
 */
public class SettingManageDevicesView extends AbstractSettingsContentView {

    /**
     * Tag for the error log in both the loading and the removal callbacks.
     */
    private static final String TAG = "SettingManageDevicesView";

    /**
     * Assigned only in showDevices, after a successful load. If loading fails it stays null and no
     * list is ever added, so nothing can use it.
     */
    private DeviceAdapter adapter;

    public SettingManageDevicesView(Context context) {
        super(context);
        loadDevices();
    }

    private void loadDevices() {
        showProgress();
        // The progress indicator shown just before this is hidden in both callbacks, so it never
        // stays up whether the fetch succeeds or fails.
        new AsyncLibraryTask<List<UserDevice>>(new AsyncWork<List<UserDevice>>() {
            @Override
            public List<UserDevice> run() throws Exception {
                // Cast devices are not registered devices, so they are left out.
                return DeviceManager.getInstance().getDevicesByKind(DeviceType.ALL.value() & ~DeviceType.CAST.value());
            }
        }, new ResponseCallback<List<UserDevice>>() {
            @Override
            public void onSuccess(List<UserDevice> devices) {
                // The list is added before the progress is hidden, so the screen never shows an
                // empty gap between the two.
                showDevices(devices);
                hideProgress();
            }

            @Override
            public void onFailure(Throwable e) {
                // After a failed fetch no list is added, so the screen stays empty with only the
                // log entry.
                Logger.error(TAG, e);
                hideProgress();
            }
        }).execute();
    }

    private void showDevices(List<UserDevice> devices) {
        final ListView listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        // The listener reads the adapter field, which this same statement assigns before any
        // selection can be reported.
        adapter = new DeviceAdapter(getContext(), devices, new SelectionListener() {
            @Override
            public void onSelectedWithId(int position, long id) {
                confirmRemove(adapter.getItem(position));
            }

            @Override
            public void onSelected(int position) {
                // DeviceAdapter reports only the remove button, through onSelectedWithId.
            }
        });
        listView.setAdapter(adapter);
        // Remote control: OK on a row acts like the row's remove button.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A non-removable row ignores OK, so this device or other fixed entries cannot be
                // removed from the remote.
                if (adapter.getItem(position).isRemovable()) {
                    confirmRemove(adapter.getItem(position));
                }
            }
        });
        addContent(listView);
    }

    private void confirmRemove(final UserDevice device) {
        // This needs the view's context to be a FragmentActivity, or the cast throws. The device
        // description is passed as the dialog's message.
        ConfirmDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_DEVICES_MANAGE, String.class),
                device.getDescription(), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Removal starts only from the confirm callback, so dismissing the dialog
                        // leaves the device in place.
                        removeDevice(device);
                    }
                }, true);
    }

    private void removeDevice(final UserDevice device) {
        new AsyncLibraryTask<Boolean>(new AsyncWork<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                return DeviceManager.getInstance().removeDevice(device.getId());
            }
        }, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean removed) {
                if (removed) {
                    // Only the row for this device is dropped locally, and the devices are not
                    // fetched again.
                    adapter.remove(device);
                    notifyHost(MessageKey.BEETV_CONTENT_OPTION_REMOVED);
                } else {
                    // A false result and an exception (below) both end in the same failed-save
                    // notice.
                    notifySaveFailed();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.error(TAG, e);
                notifySaveFailed();
            }
        }).execute();
    }
}
