/*
 * Places the settings rows returned by getSettingItems in a vertically padded column inside a
 * ScrollView, built once in the constructor, and routes addContent into that column so added views
 * scroll with the rows.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

import tv.fenlebex.settings.rows.SettingsRow;
import tv.mult.fasternet.mobile.R;

public abstract class AbstractSettingsScrollableContentView extends AbstractSettingsContentView {

    private LinearLayout contentLayout;

    protected AbstractSettingsScrollableContentView(Context context) {
        super(context);

        // create content into scroll layout
        View scrollContent = createScrollContent();
        addView(scrollContent);
    }

    protected LinearLayout getSettingLayout() {

        return contentLayout;
    }

    @Override
    protected void addContent(View v) {

        // Appends after the rows in the same layout getItemAt reads, so with three rows an added
        // view becomes item 3.
        contentLayout.addView(v);
    }

    private View createScrollContent() {

        // create fragment content inside scroll enabled layout
        contentLayout = buildItems(getSettingItems());

        // add some padding to the content layout
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.settings_fragment_content_vertical_padding);
        contentLayout.setPadding(0, verticalPadding, 0, verticalPadding);

        ScrollView scrollLayout = new ScrollView(getContext());
        scrollLayout.addView(contentLayout);

        return scrollLayout;
    }


    protected abstract List<SettingsRow> getSettingItems();
}
