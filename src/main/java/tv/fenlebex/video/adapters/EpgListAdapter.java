/*
 * Backs a sticky-header list of one channel's programs, with one date header per calendar day. The
 * adapter works on the caller's list in place. loadPrevious and loadNext fetch, on a background
 * task, the programs for the day before the earliest loaded day or after the latest one. They
 * prepend or append those programs, widen the loaded date range, and report the number added, or
 * -1 on failure, through the inherited listener. No notifyDataSetChanged call is made here, so
 * that count report is the only signal of new data.
 */
package tv.fenlebex.video.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentCategory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.mult.fasternet.mobile.R;

public class EpgListAdapter extends BaseLoadingAdapter implements StickyListHeadersAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<Program> epgItems;
    private final String channelId;
    /**
     * startDate and endDate bound the days already loaded. Both start at Clock.now(), so the first
     * loadNext asks for tomorrow and the first loadPrevious asks for yesterday.
     */
    private Date startDate;
    private Date endDate;

    public EpgListAdapter(Context context, List<Program> epgItems, String channelId) {
        this.context = context;
        this.epgItems = epgItems;
        this.channelId = channelId;
        inflater = LayoutInflater.from(context);
        endDate = startDate = Clock.now();
    }

    public int getCount() {
        return epgItems.size();
    }

    public Program getEntry(int position) {
        return epgItems.get(position);
    }

    public Object getItem(int position) {
        return getEntry(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_channel_list_epg_listview_item, parent, false);

            EpgHolder newHolder = new EpgHolder();
            newHolder.timeView = (TextView) convertView.findViewById(R.id.epg_list_item_time);
            newHolder.titleView = (TextView) convertView.findViewById(R.id.epg_list_item_title);
            newHolder.subtitleView = (TextView) convertView.findViewById(R.id.epg_list_item_subtitle);

            convertView.setTag(newHolder);
        }

        EpgHolder holder = (EpgHolder) convertView.getTag();

        Program entry = getEntry(position);
        holder.timeView.setText(LocalizationManager.getInstance().formatTime(entry.getStartDate()));
        // Title and subtitle pass through ParentalControl.maskIfLocked, which receives the program
        // along with each text.
        holder.titleView.setText(ParentalControl.maskIfLocked(entry.getTitle(), entry));
        holder.subtitleView.setText(ParentalControl.maskIfLocked(entry.getSubtitle(), entry));

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_channel_list_epg_header_item, parent, false);
            // The background colour is themed only when a header is first inflated, while the text
            // colour below is applied again on every bind.
            ThemeHelper.applyTheme(convertView, ThemeConfig.create()
                            .setBackgroundColor("color-menu-header"));
        }

        Program epgEntry = getEntry(position);

        // The header layout's root is cast straight to TextView, so that layout must be a single
        // TextView.
        TextView textView = (TextView) convertView;
        ThemeHelper.applyTheme(textView, ThemeConfig.create()
                        .setTextColor("color-text"));
        textView.setText(DateUtils.formatDateTime(context, epgEntry.getStartTime(), DateUtils.FORMAT_SHOW_DATE));
        return convertView;
    }

    // programs of the same day share a header: the id is the day's midnight
    @Override
    public long getHeaderId(int position) {
        Calendar calendar = Calendar.getInstance();
        // An out-of-range position is logged and clamped to the last item, so position 10 with 8
        // items uses item 7. With an empty list the clamp gives -1 and get throws.
        if (position >= epgItems.size()) {
            Logger.warn("EpgListViewAdapter", "Trying to get header id for position " + position + " even though max position is " + epgItems.size());
            position = epgItems.size() - 1;
        }
        calendar.setTime(epgItems.get(position).getStartDate());
        // Calendar.getInstance uses the default time zone, so a 21:30 start and a 06:00 start on
        // the same local date both end at that date's 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void loadPrevious() {
        loadRange(false);
    }

    @Override
    public void loadNext() {
        loadRange(true);
    }

    /**
     * Steps one day past the loaded edge: forward adds a day to endDate, backward subtracts a day
     * from startDate. The captured date is used for the request and also moves the edge once
     * results arrive. A failed load therefore leaves the range unchanged, and a retry asks for the
     * same day again.
     */
    private void loadRange(final boolean forward) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(forward ? endDate : startDate);
        calendar.add(Calendar.DAY_OF_MONTH, forward ? 1 : -1);
        final Date date = calendar.getTime();

        new AsyncLibraryTask<>(new AsyncWork() {
            @Override
            public Object run() throws Exception {
                return loadEntries();
            }

            public List<Program> loadEntries() throws Exception {
                return ContentCategory.getInstance().getPrograms(channelId, date);
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                updateEntries((List<Program>)result);
            }

            public void updateEntries(List<Program> EpgEntries) {
                if (forward) {
                    epgItems.addAll(EpgEntries);
                    endDate = date;
                } else {
                    // Backward results are inserted at index 0, so the earlier day's programs come
                    // before those already in the list.
                    epgItems.addAll(0, EpgEntries);
                    startDate = date;
                }
                // Reports only how many entries this load added, not the new total. The count can
                // be zero when the request returns an empty list.
                reportCount(EpgEntries.size());
            }

            @Override
            public void onFailure(Throwable t) {
                // -1 signals failure, which keeps it distinct from a successful load of zero
                // entries.
                reportCount(-1);
            }
        }).execute();
    }

    class EpgHolder {
        TextView timeView;
        TextView titleView;
        TextView subtitleView;
    }
}
