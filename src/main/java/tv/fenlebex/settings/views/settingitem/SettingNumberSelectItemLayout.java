/*
 * Builds a number select setting row. The button first shows the row's minimum value, and a click
 * opens NumberDialogFragment with the row's default, minimum and maximum through the activity's
 * support fragment manager. The chosen number comes back through numberSetListener, which updates
 * the button text and calls the row's listener. The dialog only opens when the view's context is a
 * FragmentActivity; otherwise the click logs an error.
 */
package tv.fenlebex.settings.views.settingitem;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import tv.fenlebex.library.core.Logger;
import tv.fenlebex.settings.rows.NumberSelectRow;
import tv.fenlebex.settings.views.dialog.NumberPickerDialog;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for number select setting item. Extends `AbstractSettingItemLayout`.
 */
public class SettingNumberSelectItemLayout extends AbstractSettingItemLayout {

    private NumberSelectRow item;
    private ThemmedButton numberButton;
    Context context;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `NumberSelectRow`.
     */
    public SettingNumberSelectItemLayout(Context context, NumberSelectRow item) {
        super(context, R.layout.layout_settings_second_lvl_number, item);
        this.context = context;
        this.item = item;
        setupViews();
    }

    private void setupViews() {
        numberButton = (ThemmedButton) findViewById(R.id.button);
        // The button starts at the minimum, while the dialog opens at the default value. With min
        // 1 and default 5, the button shows "1" and the picker starts on 5.
        numberButton.setText(String.valueOf(item.getMinValue()));

        ThemeHelper.applyTheme(numberButton, ThemeConfig.create().setTextColor("color-text"));
        ViewUtils.setupView(numberButton);
        ThemeHelper.applyTheme(numberButton,
                ThemeConfig.create().setStateColors(new String[] {"color-button-light", "color-button"}));
        numberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getContext() instanceof FragmentActivity) {
                    // Each click builds a new fragment from the row's default, not from the last
                    // chosen number. After picking 8, the next dialog again starts at the default.
                    NumberDialogFragment dialogFragment =
                            NumberDialogFragment.newInstance(item.getDefaultValue(),
                                    item.getMinValue(),
                                    item.getMaxValue());

                    dialogFragment.setListener(numberSetListener);
                    // The class's toString serves as the fragment tag, the same pattern the date
                    // row uses.
                    dialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                            NumberDialogFragment.class.toString());
                } else {
                    Logger.error("SettingNumberSelectItemLayout",
                            "DialogFragment could not be shown! Context must be an instance of FragmentActivity.");
                }
            }
        });
    }

    /**
     * Custom `OnNumberSetListener` for `NumberPickerDialog`.
     */
    private NumberPickerDialog.OnNumberSetListener numberSetListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(int number) {
            // The button text is updated before the listener runs, and it changes even when the
            // row has no listener.
            numberButton.setText(String.valueOf(number));
            if (item.getListener() != null) {
                item.getListener().onIndexChanged(number);
            }
        }
    };

    /** Requests focus on action button. **/
    @Override
    protected void requestActionFocus() {
        numberButton.requestFocus();
    }

    /**
     * `DialogFragment` that represents `NumberPickerDialog` view.
     */
    public static class NumberDialogFragment extends DialogFragment
            implements NumberPickerDialog.OnNumberSetListener {

        /**
         * Bundle keys written by newInstance and read back in onCreateDialog.
         */
        public static final String ARGS_NUMBER = "ARGS_NUMBER";
        public static final String ARGS_MIN = "ARGS_MIN";
        public static final String ARGS_MAX = "ARGS_MAX";
        private NumberPickerDialog.OnNumberSetListener listener;

        /**
         * Factory method for this class.
         *
         * @param number Starting selected number.
         * @param min Minimum value.
         * @param max Maximum value.
         */
        public static NumberDialogFragment newInstance(int number, int min, int max) {
            NumberDialogFragment fragment = new NumberDialogFragment();

            Bundle args = new Bundle();
            args.putInt(ARGS_NUMBER, number);
            args.putInt(ARGS_MIN, min);
            args.putInt(ARGS_MAX, max);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Any missing argument reads as 0, so a fragment created without newInstance opens
            // with start, min and max all at 0.
            int currentNumber = getArguments().getInt(ARGS_NUMBER, 0);
            int min = getArguments().getInt(ARGS_MIN, 0);
            int max = getArguments().getInt(ARGS_MAX, 0);

            // The fragment passes itself as the callback, so a picked number goes through its
            // onNumberSet and on to the listener that was set.
            return new NumberPickerDialog(getActivity(), this, currentNumber, min, max,"Start frequency");
        }

        @Override
        public void onNumberSet(int number) {
            // If no listener was set, the chosen number is dropped.
            if (listener != null) {
                listener.onNumberSet(number);
            }
        }

        /**
         * Set custom listener for `DialogFragment`.
         *
         * @param listener Custom `OnNumberSetListener` listener.
         */
        public void setListener(NumberPickerDialog.OnNumberSetListener listener) {
            this.listener = listener;
        }
    }
}
