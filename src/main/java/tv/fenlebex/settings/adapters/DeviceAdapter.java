/*
 * Shows a user's registered devices as rows with a type icon, a name and a remove button. The
 * first item is labelled as the current device by appending a localized suffix. Remove is shown
 * only for devices marked removable, and remove taps go to the SelectionListener with the row
 * position and a fixed id of -1.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.device.api.DeviceKind;
import tv.fenlebex.library.managers.device.api.model.UserDevice;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.callbacks.SelectionListener;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.localization.MessageKey;
import tv.mult.fasternet.mobile.R;

public class DeviceAdapter extends ArrayAdapter<UserDevice> {

    private LayoutInflater inflater;
    private SelectionListener listener;

    public class DeviceViewHolder {
        ImageView icon;
        TextView nameText;
        ImageView removeButton;
    }

    public DeviceAdapter(Context context, List<UserDevice> devices, SelectionListener listener) {
        // Resource 0 is passed because getView builds its own rows and never uses the base class's
        // inflation.
        super(context, 0, devices);

        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Get the layout of each device
            view = inflater.inflate(R.layout.layout_device_listview_item, parent, false);
            // Create a holder of the views from the layout to avoid having to find them every time
            final DeviceViewHolder holder = new DeviceViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon_image);
            holder.nameText = (TextView) view.findViewById(R.id.txt_name);

            // Theme it
            ThemeHelper.applyTheme(holder.nameText, ThemeConfig.create().setTextColor("color-text"));
            ThemeHelper.applyThemeToChild(view, R.id.separator, ThemeConfig.create().setBackgroundColor("color-separator"));
            holder.removeButton = (ImageView) view.findViewById(R.id.click_remove);

            ThemeHelper.applyTheme(holder.removeButton, ThemeConfig.create().setImageRes(R.drawable.close_icon));
            // SRC_ATOP tints every opaque pixel of the close icon white while keeping its
            // transparent areas.
            holder.removeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            view.setTag(holder);
        }

        DeviceViewHolder holder = (DeviceViewHolder) view.getTag();

        // Fill the views of the holder with the values of this device
        UserDevice device = getItem(position);

        // The first position is treated as this device. With a description of X, the row reads X,
        // then a space, then the localized this-device text.
        if (position == 0) {
            String deviceName = device.getDescription() + " " + LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_DEVICES_THIS_DEVICE, String.class);
            holder.nameText.setText(deviceName);
        } else {
            holder.nameText.setText(device.getDescription());
        }

        // Visibility is set on every bind, not only at inflation, because it varies per device and
        // a recycled row keeps its previous state.
        if (device.isRemovable()) {
            holder.removeButton.setVisibility(View.VISIBLE);
        } else {
            holder.removeButton.setVisibility(View.GONE);
        }
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Because the id is always -1, the receiver has only the position to tell
                    // which device was chosen.
                    listener.onSelectedWithId(position, -1L);
                }
            }
        });

        // Only STB, Android tablet and iPhone have their own icons; every other kind, including
        // null, falls through to the Android icon.
        if (device.getConsumerType() == DeviceKind.STB) {
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_stb));
        } else if (device.getConsumerType() == DeviceKind.ANDROID_TABLET) {
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_tablet));
        } else if (device.getConsumerType() == DeviceKind.IPHONE) {
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_iphone));
        } else {
            holder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_android));
        }

        return view;
    }
}
