/*
 * Builds the date setting row. The row's date is formatted on a button, and a click opens
 * DateDialogFragment with that date in milliseconds through the activity's support fragment
 * manager. The picked date comes back through dateSetListener, which updates the button text and
 * calls the row's date listener. The dialog can only open when the view's context is a
 * FragmentActivity; otherwise the click just logs an error.
 */
package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.rows.DateRow;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for date setting item. Extends `AbstractSettingItemLayout`.
 */
@SuppressLint("ViewConstructor")
public class SettingDateItemLayout extends AbstractSettingItemLayout {

    private DateRow dateItem;
    private ThemmedButton dateButton;
    Context context;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `DateRow`.
     */
    public SettingDateItemLayout(Context context, DateRow item) {
        super(context, R.layout.layout_settings_second_lvl_date, item);
        this.context = context;
        this.dateItem = item;
        setupViews();
    }

    private void setupViews() {
        dateButton = (ThemmedButton) findViewById(R.id.button);
        // The row's date must be non-null by the time the button is clicked, because the click
        // handler calls getTime() on it.
        dateButton.setText(LocalizationManager.getInstance().formatDate(dateItem.getDate()));

        ThemeHelper.applyTheme(dateButton, ThemeConfig.create().setTextColor("color-text"));
        ViewUtils.setupView(dateButton);
        ThemeHelper.applyTheme(dateButton,
                ThemeConfig.create().setStateColors(new String[] {"color-button-light", "color-button"}));
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getContext() instanceof FragmentActivity) {
                    DateDialogFragment dialogFragment = DateDialogFragment.newInstance(dateItem.getDate().getTime());
                    // The listener is set on the fragment object itself, not stored in its
                    // arguments Bundle.
                    dialogFragment.setListener(dateSetListener);
                    // The tag is the Class toString, e.g. "class
                    // tv.fenlebex.settings.views.settingitem.SettingDateItemLayout$DateDialogFragment".
                    dialogFragment.show(
                            ((FragmentActivity) getContext()).getSupportFragmentManager(),
                            DateDialogFragment.class.toString());
                } else {
                    Logger.error("SettingDateItemLayout",
                            "DialogFragment could not be shown! Context must be an instance of FragmentActivity.");
                }
            }
        });
    }

    /**
     * Custom `OnDateSetListener` for `DatePickerDialog`.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // getInstance starts from the current moment, and set changes only the year, month and
            // day. The hour, minute and second of "now" stay in place. The month is zero-based, as
            // DatePicker reports it, so picking 5 March gives month 2.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            dateButton.setText(LocalizationManager.getInstance().formatDate(calendar.getTime()));
            // Without a date listener, only the button text changes.
            if (dateItem.getDateListener() != null) {
                dateItem.getDateListener().onDateSelected(calendar.getTime());
            }
        }
    };

    /** Requests focus on action button. **/
    @Override
    protected void requestActionFocus() {
        dateButton.requestFocus();
    }

    /**
     * `DialogFragment` that represents `DatePickerDialog` view.
     */
    public static class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Bundle key under which newInstance stores the start time and onCreateDialog reads it
         * back.
         */
        private static final String ARGS_TIME = "ARGS_TIME";
        private DatePickerDialog.OnDateSetListener listener;

        /**
         * Factory method for this class.
         *
         * @param time Starting system time in milliseconds.
         */
        public static DateDialogFragment newInstance(long time) {
            DateDialogFragment fragment = new DateDialogFragment();

            Bundle args = new Bundle();
            args.putLong(ARGS_TIME, time);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A missing argument reads as 0, and a stored time of exactly 0 is handled the same
            // way: the picker opens at the current clock time.
            long time = getArguments().getLong(ARGS_TIME, 0);

            if (time == 0) {
                time = Clock.currentTimeMillis();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // Calendar.DATE is the day of the month, and Calendar.MONTH is zero-based, which
            // matches what DatePickerDialog expects.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DATE);

            // The fragment passes itself as the callback, so the picked date goes through its
            // onDateSet and on to the listener that was set.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // If no listener was set, the picked date is dropped.
            if (listener != null) {
                listener.onDateSet(view, year, month, day);
            }
        }

        /**
         * Set custom listener for `DialogFragment`.
         *
         * @param listener Custom `OnDateSetListener` listener.
         */
        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }
    }
}
