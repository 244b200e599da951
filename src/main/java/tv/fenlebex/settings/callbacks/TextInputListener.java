/*
 * Separate hooks for validating and for applying text, each given the source field.
 */
package tv.fenlebex.settings.callbacks;

import android.widget.EditText;

public interface TextInputListener {
        void validateText(String text, EditText field);

        void applyText(String text, EditText field);
    }
