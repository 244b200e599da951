/*
 * Builds the avatar dropdown. loadOptions fetches all avatars from UserManager through an
 * AsyncLibraryTask. The callback then wraps them in an AvatarSpinnerAdapter and selects the one
 * whose id equals the stored avatarId. A null list or a failed load resets the listener.
 */
package tv.fenlebex.settings.options;

import android.content.Context;

import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.user.api.model.Avatar;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.adapters.AvatarSpinnerAdapter;
import tv.fenlebex.settings.callbacks.value.ItemListener;
import tv.fenlebex.settings.callbacks.value.SpinnerListener;
import tv.fenlebex.utils.localization.MessageKey;

public class UserAvatarOptionSetting extends OptionSetting<Avatar> {
 /**
  * Id of the avatar to preselect; if none of the loaded avatars carries it, the first entry is
  * selected.
  */
 private   long avatarId;

 public UserAvatarOptionSetting(long avatarId, ItemListener<Avatar> setting) {
  super(MessageKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_AVATAR, setting);
  this.avatarId = avatarId;
 }

 @Override
 public void loadOptions(final Context context, final SpinnerListener<Avatar> optionListener) {
  new AsyncLibraryTask<List<Avatar>>(new AsyncWork<List<Avatar>>() {
   @Override
   public List<Avatar> run() throws Exception {
    return loadAvatars();
   }

   public List<Avatar> loadAvatars() throws Exception {
    return UserManager.getInstance().getAvatars();
   }
  }, new ResponseCallback<List<Avatar>>() {
   @Override
   public void onSuccess(List<Avatar> avatars) {
    showAvatars(avatars);
   }

   public void showAvatars(List<Avatar> avatars) {
    if (avatars != null) {
     // Example: ids [3, 7, 9] with avatarId 7 give index 1, while avatarId 5 leaves 0; an empty
     // list is still populated here, unlike the null case.
     int selectedIndex = 0;
     for (Avatar avatar : avatars) {
      if (avatar.getAvatarId() == avatarId) {
       selectedIndex = avatars.indexOf(avatar);
       break;
      }
     }
     AvatarSpinnerAdapter adapter = new AvatarSpinnerAdapter(context, avatars);
     optionListener.populate(avatars, adapter, selectedIndex);
    } else {
     optionListener.onReset();
    }
   }

   @Override
   public void onFailure(Throwable error) {
    optionListener.onReset();
   }
  }).execute();
 }
}
