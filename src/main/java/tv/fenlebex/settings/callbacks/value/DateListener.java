/*
 * Callback that delivers a chosen Date value to its receiver.
 */
package tv.fenlebex.settings.callbacks.value;

import java.util.Date;

public interface DateListener {
    void onDateSelected(Date date);
}
