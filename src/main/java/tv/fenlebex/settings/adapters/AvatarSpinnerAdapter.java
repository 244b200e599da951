/*
 * Supplies avatar rows for a spinner. Both the closed spinner view and each dropdown row inflate
 * the same layout and keep the image view in a holder stored as the row's tag. The image view is
 * handed to the avatar's own loader with a callback that swaps in the loaded drawable. The two
 * Android entry points differ only in a flag that pins the image to the end of its row in the
 * closed spinner.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.user.api.model.Avatar;
import tv.mult.fasternet.mobile.R;

public class AvatarSpinnerAdapter extends ArrayAdapter<Avatar> {

    private LayoutInflater inflater;

    public AvatarSpinnerAdapter(Context context, List<Avatar> avatars) {
        super(context, R.layout.layout_avatar_spinner_dropdown_item, avatars);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, false);
    }

    /**
     * Inflates only when no recycled row is given, so every view reaching the bind step below
     * carries the holder tag.
     */
    private View bindView(final int position, View v, ViewGroup parent, boolean isSpinner) {
        if (v == null) {
            v = inflater.inflate(R.layout.layout_avatar_spinner_dropdown_item, parent, false);
            final AvatarHolder holder = new AvatarHolder();
            holder.avatar = (CircleImageView) v.findViewById(R.id.avatar_image);
            v.setTag(holder);
        }

        final AvatarHolder holder = (AvatarHolder) v.getTag();
        final Avatar avatar = getItem(position);
        if (isSpinner) {
            // The cast needs the image's parent in the layout to be a FrameLayout; END combined
            // with CENTER_VERTICAL places the avatar at the trailing edge, centred vertically.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.avatar.getLayoutParams();
            params.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
            holder.avatar.setLayoutParams(params);
        }
        ImageCallback icon = new ImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmapDrawable) {
                // Clearing first drops the previous bitmap, which a recycled row may still show,
                // before the new drawable is set.
                holder.avatar.setImageBitmap(null);
                holder.avatar.setImageDrawable(bitmapDrawable);
            }

            @Override
            public void onFailure(Throwable throwable) {
                holder.avatar.setImageBitmap(null);
            }
        };
        avatar.loadAvatar(holder.avatar, icon);
        return v;
    }

    private class AvatarHolder {
        public CircleImageView avatar;
    }
}
