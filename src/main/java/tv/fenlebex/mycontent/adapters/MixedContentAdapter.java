/*
 * Shows one list that mixes recordings and store products, using a program tile or a movie tile
 * for each item. getItemViewType and getViewTypeCount keep the two layouts in separate recycling
 * pools, so a reused view always has the holder type the cast expects. A recording row gets a
 * masked title, a date and time range, and the channel name as a fallback title. A product row
 * gets a masked title, director and cast rows, a poster and an info line. The info line is built
 * by an asynchronous task, and pendingInfo records which product each info view currently expects,
 * so a late result for a recycled view is dropped.
 */
package tv.fenlebex.mycontent.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

import common.TimeRangeFormatter;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.recording.entries.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.sharedviews.MovieItemView;
import tv.fenlebex.sharedviews.ProgramItemView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.detail.info.DetailInfoFormatter;

/**
 * Adapter for combined list of products and recordings.
 */
public class MixedContentAdapter extends BaseAdapter {

    /**
     * Context.
     */
    private Context context;
    /**
     * Items.
     */
    private List<MyContentDataProvider.MixedItem> items;

    /**
     * Tile size passed to every new view of either type.
     */
    private final int itemWidth;

    private final int itemHeight;

    /**
     * Product whose info is currently expected in each info view.
     */
    private final Map<TextView, Product> pendingInfo = new WeakHashMap<>();

    /**
     * Constructor.
     * @param context context
     * @param items items
     */
    public MixedContentAdapter(final Context context, final List<MyContentDataProvider.MixedItem> items, int itemWidth, int itemHeight) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values, 0 and 1, that getItemViewType returns.
        return 2;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Returns item at position.
     * @param position position
     * @return item at position
     */
    public MyContentDataProvider.MixedItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 = recording item, 1 = product item
        return items.get(position).isProduct() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For example, a product at position 4 gives type 1. It gets a MovieItemView, either new
        // or recycled from the type 1 pool.
        int layoutType = getItemViewType(position);

        if (convertView == null) {
            if (layoutType == 0) {
                convertView = ProgramItemView.createView(context, parent, this.itemWidth, this.itemHeight);
            } else {
                convertView = MovieItemView.createView(context, parent, this.itemWidth, this.itemHeight);
            }
        }

        final MyContentDataProvider.MixedItem mixedItem = items.get(position);

        if (layoutType == 0) {
            final ProgramItemView.ProgramItemViewHolder viewHolder = (ProgramItemView.ProgramItemViewHolder) convertView.getTag();

            RecordingItem item = mixedItem.getRecording();

            // The recording's title goes through ParentalControl.maskIfLocked together with the
            // recording and its channel id.
            viewHolder.title.setText(ParentalControl.maskIfLocked(item.getTitle(), item, item.getChannelId()));

            String recordingDateCaption = LocalizationManager.getInstance().formatDateTime(item.getStart(), true);
            // The caption combines the localized start date with the range from start to end.
            viewHolder.time.setText(TimeRangeFormatter.format(recordingDateCaption, item.getStart(), item.getEnd()));

            ProgramItemView.bind(viewHolder, item.getProgramId(), item.getChannelId(), false, null, new ProgramItemView.OnChannelLoadedListener() {

                @Override
                public void onChannelLoaded(Channel channel) {
                    // When the title is blank (empty or whitespace only), the channel name takes
                    // its place once the channel loads. A title with text is never replaced.
                    if (StringUtils.isBlank(viewHolder.title.getText().toString())) {
                        viewHolder.title.setText(channel.getName());
                    }
                }
            });
        } else {
            final MovieItemView.MovieItemViewHolder viewHolder = (MovieItemView.MovieItemViewHolder) convertView.getTag();

            final Product item = mixedItem.getProduct();

            // Products use their localized title, masked through the overload that takes only the
            // product.
            viewHolder.title.setText(ParentalControl.maskIfLocked(item.getLocalizedTitle(), item));
            // info & synopsis
            bindProduct(item, viewHolder.info, viewHolder.directorText, viewHolder.directorContainer, viewHolder.castText, viewHolder.castContainer);

            //poster
            item.loadPoster(viewHolder.poster, new ImageCallback() {

                @Override
                public void onImageLoaded(BitmapDrawable image, ImageView imageView) {

                    if (imageView != null) {
                        // cover
                        imageView.setImageDrawable(image);
                    }
                }
            });
        }

        return convertView;
    }


    /**
     * Binds product title and details to views.
     * @param product product
     * @param infoView info view
     * @param synopsisView synopsis view
     */
    public void bindProduct(final Product product, final TextView infoView, final TextView synopsisView, final View synopsisTitle, final TextView actorsView, final View actorsTitle) {
        // A null product returns before touching any view, so a recycled row keeps its earlier
        // director, cast and info text.
        if (product == null) {
            return;
        }


        // The director fills the views passed as the synopsis parameters. getView passes the
        // director text and its container there.
        String synopsisValue = product.getDirector();
        String actorsValue = product.getCast();

        // TextUtils.isEmpty treats both null and "" as missing and hides the container. The text
        // view itself keeps whatever it held before.
        if (TextUtils.isEmpty(synopsisValue)) {
            synopsisTitle.setVisibility(View.GONE);

        } else {
            synopsisTitle.setVisibility(View.VISIBLE);
            synopsisView.setText(synopsisValue);
        }

        if (TextUtils.isEmpty(actorsValue)) {
            actorsTitle.setVisibility(View.GONE);
        } else {
            actorsTitle.setVisibility(View.VISIBLE);
            actorsView.setText(actorsValue);
        }

        // The extra message is computed inside an AsyncLibraryTask. The info view is filled only
        // from its callbacks.
        infoView.setText("");
        // Registering the product right after clearing the text makes it the only product whose
        // result may fill this view. A later bind of the same view replaces the entry.
        pendingInfo.put(infoView, product);
        new AsyncLibraryTask<String>(new AsyncWork<String>() {
            @Override
            public String run() throws Exception {
                return loadMessage();
            }

            public String loadMessage() throws Exception {
                String message = null;
                // A single-item product reports being in several products when the media lookup
                // returns more than one key. A multi-item product with two or more items reports
                // holding several movies. Any other case yields null, such as a product with one
                // item found in one product.
                if (product.hasSingleItem()) {
                    if (ContentQueryManager.getInstance().getMediaItemsByInfo(product).keySet().size() > 1) {
                        message = LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_AVAILABLE_IN_SEVERAL_PRODUCTS.getKey());
                    }
                } else if (product.getItems() != null && product.getItems().size() > 1) {
                    message = LocalizationManager.getInstance().translate(MessageKey.BEETV_PRODUCT_CONTAINS_SEVERAL_MOVIES.getKey());
                }
                return message;
            }
        }, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String message) {
                onMessageLoaded(message);
            }

            public void onMessageLoaded(String message) {
                // Identity check: if the view was bound to another product after this task
                // started, the result is stale and is discarded. The map holds its view keys
                // weakly, so an entry whose view is gone reads as null and also ends here.
                if (pendingInfo.get(infoView) != product) {
                    return;
                }
                // Zero or one message goes to the formatter together with the duration, age rating
                // and genres.
                ArrayList<String> messages = new ArrayList<>();
                if (message != null) {
                    messages.add(message);
                }

                String info = DetailInfoFormatter.format(messages, new DetailInfoFormatter.MetaInfo() {

                    @Override
                    public int getDurationMinutes() {
                        // The cast to int drops any fractional part of the duration.
                        return (int) product.getDuration();
                    }

                    @Override
                    public Integer getAgeRating() {
                        return product.getAgeRating();
                    }

                    @Override
                    public List<String> getGenres() {
                        return product.getGenres();
                    }
                });
                // The formatter's output is read as HTML before it is shown.
                infoView.setText(Html.fromHtml(info));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed lookup still formats the info line, just without the extra message, so
                // the view is not left empty.
                onMessageLoaded(null);
            }
        }).execute();
    }

}
