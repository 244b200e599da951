/*
 * Turns a list of search hits into list rows of three kinds: program hits, YOUTUBE hits and all
 * other hits, each drawn with its own shared item view. getItemViewType picks the kind, and
 * getView creates a row only when none is recycled, then binds it from the hit. All other hits are
 * treated as products. Their title is masked through ParentalControl, director and cast rows are
 * shown or hidden, the poster loads asynchronously, and bindDetails fills the info line from a
 * background lookup. infoOwners lets those late results land only on a row that still shows the
 * same product.
 */
package tv.fenlebex.search.results;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.ParentalControl;
import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.impl.ContentQueryManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.library.managers.search.model.HitType;
import tv.fenlebex.library.managers.search.model.SearchHit;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.sharedviews.ChannelItemView;
import tv.fenlebex.sharedviews.MovieItemView;
import tv.fenlebex.sharedviews.ProgramItemView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.video.detail.info.DetailInfoFormatter;

public class SearchResultListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Both specs are passed unchanged to every createView call, so rows of every kind are created
     * with the same size specs.
     */
    private final int widthSpec;
    private final int heightSpec;
    /**
     * Held by reference and read on each getCount and getView call, so changes to this list show
     * once the adapter is told its data changed.
     */
    private List<SearchHit> entries;
    // The product each info line was last bound to, so a late lookup only writes to its own row.
    private final Map<TextView, Product> infoOwners = new WeakHashMap<>();

    public SearchResultListAdapter(Context context, List<SearchHit> entries, int widthSpec, int heightSpec) {
        this.context = context;
        this.entries = entries;
        this.widthSpec = widthSpec;
        this.heightSpec = heightSpec;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0, 1 and 2), so the
        // list view can keep a separate recycle pool for each row kind.
        return 3;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    public SearchHit getEntry(int position) {
        return this.entries.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // PROGRAM maps to 0 and YOUTUBE to 2. Every other type, a null type included, falls to 1,
        // the product row. For example, a YOUTUBE hit gives 2, and getView then builds a
        // ChannelItemView row for it.
        if(entries.get(position).getType() == HitType.PROGRAM)
        {
            viewType = 0;
        }
        else if(entries.get(position).getType() == HitType.YOUTUBE)
        {
            viewType = 2;
        }
        else
        {
            viewType = 1;
        }

        return viewType;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when the list is reordered or
        // filtered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int itemViewType = getItemViewType(position);

        // The list view only hands back a recycled view for a position of the same view type,
        // which is why the holder casts below can rely on the tag matching the row kind.
        if (view == null) {
            if (itemViewType == 0) {
                view = ProgramItemView.createView(context, parent, widthSpec, heightSpec);
            } else if (itemViewType == 2) {
                view = ChannelItemView.createView(context, parent, widthSpec, heightSpec);
            } else {
                view = MovieItemView.createView(context, parent, widthSpec, heightSpec);
            }
        }

        final SearchHit entry = this.entries.get(position);

        if (itemViewType == 0) {
            ProgramItemView.ProgramItemViewHolder holder = (ProgramItemView.ProgramItemViewHolder)view.getTag();
            Program program = entry.getProgram();
            // Program rows are bound by program id and channel id rather than by the Program
            // object itself.
            ProgramItemView.bind(holder, program.getProgramId(), program.getChannelId(), true, null, null);
        } else if (itemViewType == 2) {
            ChannelItemView.ChannelItemViewHolder holder = (ChannelItemView.ChannelItemViewHolder)view.getTag();
            // YOUTUBE hits reuse the channel row layout and are bound with the hit's video.
            ChannelItemView.bind(holder, entry.getYoutubeVideo());
        } else {
            final MovieItemView.MovieItemViewHolder holder = (MovieItemView.MovieItemViewHolder)view.getTag();
            Product product = entry.getProduct();

            holder.title.setText(ParentalControl.maskIfLocked(product.getLocalizedTitle(), product));

            bindDetails(product, holder.info, holder.directorText, holder.directorContainer, holder.castText, holder.castContainer);
            // The poster loads asynchronously and is set on the holder's poster view from the
            // callback.
            product.loadPoster(holder.poster, new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable drawable) {
                    holder.poster.setImageDrawable(drawable);
                }
            });
        }

        return view;
    }

    public List<SearchHit> getEntries() { return entries; }

    /**
     * Returns without touching any view when product is null. Director and cast rows collapse when
     * their text is empty. The info line is cleared at once and filled only if the background
     * lookup succeeds and the row still belongs to this product.
     */
    public void bindDetails(final Product product, final TextView tvInfo, TextView tvDirector, View llDirector, TextView tvCast, View llCast) {
        if (product == null) {
            return;
        }

        String director = product.getDirector();
        String cast = product.getCast();
        if (TextUtils.isEmpty(director)) {
            llDirector.setVisibility(View.GONE);
        } else {
            llDirector.setVisibility(View.VISIBLE);
            tvDirector.setText(director);
        }
        if (TextUtils.isEmpty(cast)) {
            llCast.setVisibility(View.GONE);
        } else {
            llCast.setVisibility(View.VISIBLE);
            tvCast.setText(cast);
        }

        // Ownership is recorded before the task starts. Suppose this row view is rebound from
        // product A to product B before A's lookup finishes: the map then holds B, A's result
        // fails the check in onSuccess, and it is dropped. Weak keys let row views be released
        // without clearing the map.
        infoOwners.put(tvInfo, product);
        tvInfo.setText("");

        AsyncLibraryTask<String> libraryTask = new AsyncLibraryTask<>(new AsyncWork<String>() {
            @Override
            public String run() throws Exception {
                // Picks the note for the info line. A single-item product whose media lookup finds
                // more than one key gets the several-products note. A multi-item product with more
                // than one item gets the several-movies note. Otherwise the result is null,
                // meaning no note.
                if (product.hasSingleItem()) {
                    if (ContentQueryManager.getInstance().getMediaItemsByInfo(product).keySet().size() > 1) {
                        return LocalizationManager.getInstance().translate(MessageKey.BEETV_CONTENT_AVAILABLE_IN_SEVERAL_PRODUCTS.getKey());
                    }
                } else if (product.getItems()!=null && product.getItems().size()>1) {
                    return LocalizationManager.getInstance().translate(MessageKey.BEETV_PRODUCT_CONTAINS_SEVERAL_MOVIES.getKey());
                }
                return null;
            }
        }, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Identity comparison against the product captured for this call, so a different
                // Product object on the same row, even an equal one, rejects the result.
                if (infoOwners.get(tvInfo) == product) {
                    bindNote(response);
                }
            }

            private void bindNote(String note) {
                ArrayList<String> tags = new ArrayList<>();
                // A null note just gives an empty tag list, and the formatter still builds the
                // line from duration, age rating and genres.
                if (note != null) {
                    tags.add(note);
                }
                String result = DetailInfoFormatter.format(tags, new DetailInfoFormatter.MetaInfo() {
                    @Override
                    public int getDurationMinutes() {
                        // Duration is narrowed to int minutes by a plain cast.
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
                // The formatter's output is parsed as HTML before it is shown.
                tvInfo.setText(Html.fromHtml(result));
            }

            // On failure nothing is written, leaving the info line as the empty text set before
            // the task started.
            @Override
            public void onFailure(Throwable e) {
            }
        });
        libraryTask.execute();
    }
}
