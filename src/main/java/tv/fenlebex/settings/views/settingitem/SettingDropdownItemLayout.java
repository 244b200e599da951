/*
 * Builds a dropdown setting row around a Spinner, filled according to the option type. A
 * ListOptionSetting supplies labels, options and the selected index at once. An OptionSetting
 * loads them through a SpinnerListener callback while a progress bar shows, and any other type
 * makes the constructor throw. In both cases populateSpinner sets the adapter and selection, then
 * attaches the listener that reports choices to the setting.
 */
package tv.fenlebex.settings.views.settingitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

import tv.fenlebex.settings.adapters.ThemedStringAdapter;
import tv.fenlebex.settings.callbacks.value.SpinnerListener;
import tv.fenlebex.settings.options.BaseOptionSetting;
import tv.fenlebex.settings.options.ListOptionSetting;
import tv.fenlebex.settings.options.OptionSetting;
import tv.fenlebex.utils.ViewUtils;
import tv.mult.fasternet.mobile.R;

/**
 * Class to create layout for dropdown setting item. Extends `AbstractSettingItemLayout`.
 */
@SuppressLint("ViewConstructor")
public class SettingDropdownItemLayout extends AbstractSettingItemLayout {

    private BaseOptionSetting item;
    private Spinner spinner;
    private ProgressBar progressBar;

    /**
     * Constructor for this class.
     *
     * @param context Context.
     * @param item    Reference to `BaseOptionSetting`.
     */
    public SettingDropdownItemLayout(Context context, BaseOptionSetting item) {
        super(context, R.layout.layout_settings_second_lvl_dropdown, item);

        this.item = item;
        setupViews();
    }

    /**
     * Constructor for this class, which accepts different layout for rendering.
     *
     * @param context Context.
     * @param layout  Layout resource id.
     * @param item    Reference to `BaseOptionSetting`.
     */
    public SettingDropdownItemLayout(Context context, int layout, BaseOptionSetting item) {
        // Lets a subclass inflate a different layout, which must still contain the spinner and
        // progressBar2 ids that setupViews looks up.
        super(context, layout, item);

        this.item = item;
        setupViews();
    }

    private void setupViews() {
        spinner = (Spinner) findViewById(R.id.spinner);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        ViewUtils.setupView(spinner);

        if (item instanceof ListOptionSetting) {
            ListOptionSetting item1 = (ListOptionSetting) item;
            populateSpinner(createAdapter(getContext(), item1.getLabels()),
                    item1,
                    item1.getOptions(),
                    item1.getSelectedIndex());
        } else if (item instanceof OptionSetting) {
            // INVISIBLE keeps the spinner's space in the layout while the progress bar shows, so
            // the row does not jump when options arrive.
            spinner.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);

            ((OptionSetting) item).loadOptions(getContext(), new SpinnerListener() {
                @Override
                public void populate(List options, SpinnerAdapter adapter, int selectedIndex) {
                    populateSpinner(adapter, item, options, selectedIndex);
                }

                @Override
                public void onReset() {
                    // On reset both views are removed from the layout, leaving only the title and
                    // separator.
                    spinner.setVisibility(GONE);
                    progressBar.setVisibility(GONE);
                }
            });
        } else {
            // Because this runs from the constructor, an unsupported option type means the layout
            // is never created.
            throw new IllegalArgumentException("invalid type of dropdownSettingItem!");
        }
    }

    /**
     * Creates new instance of {@code ThemedStringAdapter}.
     *
     * @param context Context.
     * @param options Options.
     * @return SpinnerAdapter instance.
     */
    public static SpinnerAdapter createAdapter(Context context, List<String> options) {
        ThemedStringAdapter adapter = new ThemedStringAdapter(context, R.layout.better_simple_spinner_item, options);
        adapter.setDropDownViewResource(R.layout.better_simple_spinner_dropdown_item);
        return adapter;
    }

    private void populateSpinner(SpinnerAdapter adapter, final BaseOptionSetting item,
                                 final List<?> options, int selectedIndex) {
        spinner.setAdapter(adapter);
        spinner.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);

        // -1 means no selection, and an index at or past the end of options is skipped. For
        // example, with 3 options an index of 3 leaves the spinner on its default first item.
        if (options.size() > selectedIndex && selectedIndex != -1) {
            spinner.setSelection(selectedIndex);
        }

        // A Spinner reports its initial selection through onItemSelected after layout. Attaching
        // the listener 1000 ms later keeps that initial report from reaching the setting, and any
        // selection change before then is not passed on.
        spinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position indexes both the adapter and options, so the two must hold the
                        // same items in the same order.
                        if (item.getSetting() != null) {
                            item.getSetting().onItemChanged(position, options.get(position));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if (SettingDropdownItemLayout.this.item.getSetting() != null) {
                            SettingDropdownItemLayout.this.item.getSetting().onClear();
                        }
                    }
                });
            }
        }, 1000);
    }

    /** Requests focus on action spinner. **/
    @Override
    protected void requestActionFocus() {
        spinner.requestFocus();
    }

    /**
     * Returns the same spinner that requestActionFocus focuses.
     */
    public Spinner getActionView() {
        return this.spinner;
    }
}
