/*
 * Callback that delivers entered text together with the EditText it came from.
 */
package tv.fenlebex.settings.callbacks.value;

import android.widget.EditText;

public interface TextEntryListener {
    void onTextEntered(String text, EditText editText);
}
