/*
 * Shows an alert with a single NumberPicker for choosing an integer between given bounds. The
 * constructor inflates the picker layout, sets range, start value and colour, and registers the
 * dialog as its own key and button listener. D-pad keys, after mapping through RemoteKeyHandler,
 * step the value, and DONE passes the current value to the OnNumberSetListener. The value is saved
 * to and restored from the instance state under "number".
 */
package tv.fenlebex.settings.views.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import app.remote.RemoteKeyHandler;
import tv.mult.fasternet.mobile.R;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    private final OnNumberSetListener listener;
    private final NumberPicker numberPicker;

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only key-down events act, so each press steps once rather than once for down and again
        // for up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The raw code goes through RemoteKeyHandler, and only its result is compared with the
            // D-pad codes.
            int code = RemoteKeyHandler.handleKey(keyCode);
            // Down raises the value and up lowers it; with wrapping off the picker clamps to min
            // and max, so at max a further down press leaves the value there.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                numberPicker.setValue(numberPicker.getValue() + 1);
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                numberPicker.setValue(numberPicker.getValue() - 1);
                return true;
            }
        }
        // Other keys and key-up events fall through to the dialog's default handling.
        return false;
    }

    public NumberPickerDialog(Context context, OnNumberSetListener listener, int value, int min, int max, String title) {
        super(context);
        setOnKeyListener(this);
        this.listener = listener;

        setTitle(title);

        setButton(BUTTON_POSITIVE, "DONE", this);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the dialog places the view itself through setView.
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);

        numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);

        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(value);
        numberPicker.setOnLongPressUpdateInterval(0);
        // With wrapping off the value cannot jump from max back to min or the other way round.
        numberPicker.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setSelectorColor(numberPicker, Color.WHITE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is reported when no listener was given.
        if (listener != null) {
            numberPicker.clearFocus();
            listener.onNumberSet(numberPicker.getValue());
            dialog.dismiss();
        }
    }

    public interface OnNumberSetListener {
        void onNumberSet(int value);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stores the current value so a recreated dialog reopens on it.
        state.putInt("number", numberPicker.getValue());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Read back with the same key; a bundle without it gives 0, which setValue clamps into
        // range.
        int number = savedInstanceState.getInt("number");
        numberPicker.setValue(number);
    }

    // Recolours the picker's selector wheel (via its private paint field) and its text
    public static boolean setSelectorColor(NumberPicker picker, int color) {
        // Changes colour through the first EditText child: reflection reaches the private wheel
        // paint, and both it and the text get the colour before true is returned. If the field is
        // missing or unreadable, that child is skipped and the loop goes on, ending with false.
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(picker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // Redraws the wheel, which is painted with that paint, so the new colour shows
                    // at once.
                    picker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }
        }
        return false;
    }
}
