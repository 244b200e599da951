/*
 * Shows the channels of one channel category as a drag-sort list that a remote control can drive,
 * so the user can reorder channels, remove them or assign a channel to other categories.
 * setContentId must be called first. It loads the category and its channels on a background task,
 * sets the reorderable and deletable flags, and only then installs the adapter that the listeners
 * read. Drags, key presses and dialog choices change a ChannelCategory fetched from ContentManager
 * and then queue a save through scheduleCategoryUpdate. That method reaches the enclosing
 * SettingsContentLayout through a weak reference that is held only while the view is attached to a
 * window.
 */
package tv.fenlebex.settings.views.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.List;

import app.remote.RemoteKeyHandler;
import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.library.managers.content.api.channel.model.Channel;
import tv.fenlebex.library.managers.content.api.channel.model.ChannelCategory;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.settings.adapters.ChannelReorderAdapter;
import tv.fenlebex.settings.callbacks.SelectionListener;
import tv.fenlebex.settings.views.SettingsContentLayout;
import com.mobeta.android.dslv.DragSortListView;
import tv.fenlebex.utils.localization.MessageKey;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.mult.fasternet.mobile.R;

/**
 * Displays a list of all channels in a channel category allowing you to
 * reorder and remove the channels.
 *
 */

public class SettingChannelCategoriesView extends DragSortListView {

    /**
     * Set on attach and cleared on detach; while it is null, scheduleCategoryUpdate queues
     * nothing, so category changes made in that time are not queued for saving.
     */
    private WeakReference<SettingsContentLayout> contentLayoutRef;

    /**
     * Null until the load started by setContentId returns a non-null channel list; the drop and
     * remove listeners read it directly.
     */
    ChannelReorderAdapter adapter;
    /**
     * Id of the displayed category, used both to load it and to build the key of its queued save.
     */
    private Long contentId;

    /**
     * Copied from the category on the background thread in setContentId and false until then;
     * while both are false, ENTER opens the category-assignment dialog.
     */
    private boolean reorderable = false, deletable = false;
    /**
     * True while ENTER has put the selected row into move mode; cleared again by a second ENTER or
     * when the list loses focus.
     */
    private boolean reordering = false;

    /**
     * Moves the dropped channel in the adapter and stores the new position
     * in the channel category.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(final int from, final int to) {
                    // A drop onto the same slot changes nothing, so no fetch or save is started.
                    if (from != to) {
                        // The adapter is updated at once so the new order shows before the
                        // category is fetched; for example, a drop from 4 to 1 removes the fifth
                        // row and reinserts it as the second.
                        final Channel channel = adapter.getItem(from);
                        adapter.remove(channel);
                        adapter.insert(channel, to);

                        // The category is fetched off the UI thread, and to is then used as the
                        // target index in the category's own channel order, so that order must
                        // match the adapter's.
                        new AsyncLibraryTask<>(new AsyncWork<ChannelCategory>() {

                            @Override
                            public ChannelCategory run() throws Exception {
                                return ContentManager.getInstance().getChannelCategory(contentId);
                            }
                        }, new ResponseCallback<ChannelCategory>() {
                            @Override
                            public void onSuccess(ChannelCategory category) {
                                // If the category is missing, the adapter stays reordered but no
                                // save is queued.
                                if (category != null) {
                                    category.moveChannel(channel.getId(), to);

                                    scheduleCategoryUpdate(contentId);
                                }
                            }
                        }).execute();
                    }
                }
            };

    /**
     * Removes the channel at the given index from the adapter.
     */
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(final int index) {
                    // Only the adapter changes here; no category update is queued.
                    Channel channel = adapter.getItem(index);
                    adapter.remove(channel);
                }
            };

    /**
     * Handles per-row actions: a confirmed removal of the row's channel from a category, and a
     * multi-choice dialog that assigns the row's channel to categories.
     */
    private SelectionListener actionListener = new SelectionListener() {
        @Override
        public void onSelectedWithId(final int position, final long id) {
            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(getContext());
            builder.setTitle(LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_DELETE_TITLE, String.class))
                    .setMessage(LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_DELETE_MESSAGE, String.class))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Runs only after the user confirms; the category with the passed id
                            // is fetched in the background before the channel id is taken out of
                            // it.
                            new AsyncLibraryTask<>(new AsyncWork<ChannelCategory>() {

                                @Override
                                public ChannelCategory run() throws Exception {
                                    return ContentManager.getInstance().getChannelCategory(id);
                                }
                            }, new ResponseCallback<ChannelCategory>() {
                                @Override
                                public void onSuccess(ChannelCategory category) {
                                    if (category != null) {
                                        scheduleCategoryUpdate(id);

                                        // The channel is looked up by position when the fetch
                                        // completes, so position must still point at the same row
                                        // by then.
                                        final Channel channel = (Channel) getAdapter().getItem(position);
                                        // Removes the id from the list returned by getChannelIds;
                                        // the adapter row is not touched here.
                                        category.getChannelIds().remove(channel.getId());

                                        scheduleCategoryUpdate(contentId);
                                    }
                                }
                            }).execute();

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // Cancelling closes the dialog without any change.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        @Override
        public void onSelected(final int position) {

            // Only categories whose isDeletable returns true are offered as targets; the filtering
            // runs on the background thread.
            new AsyncLibraryTask<>(new AsyncWork<List<ChannelCategory>>() {

                @Override
                public List<ChannelCategory> run() throws Exception {
                    return CollectionUtils.filter(ContentManager.getInstance().getCategories(), new Predicate<ChannelCategory>() {
                        @Override
                        public boolean test(ChannelCategory channelCategory) {
                            return channelCategory.isDeletable();
                        }
                    });
                }
            }, new ResponseCallback<List<ChannelCategory>>() {

                @Override
                public void onSuccess(final List<ChannelCategory> channelCategories) {

                    // A null result shows nothing, and a failure is ignored by onFailure below.
                    if (channelCategories != null) {
                        final int length = channelCategories.size();

                        // With no candidate categories, a toast is shown instead of an empty
                        // dialog.
                        if (length > 0) {
                            // Two parallel arrays, indexed like channelCategories, feed
                            // setMultiChoiceItems: names for the labels and flags for the initial
                            // checks.
                            final String[] categoryNames = new String[length];
                            final boolean[] selectedCategories = new boolean[length];

                            for (ChannelCategory category : channelCategories) {
                                // Each slot is found with indexOf, which matches the loop position
                                // as long as no two entries in the list are equal.
                                categoryNames[channelCategories.indexOf(category)] = category.getName();
                            }

                            for (ChannelCategory category : channelCategories) {
                                final Channel channel = (Channel) getAdapter().getItem(position);
                                // A box starts checked when the category already lists the
                                // channel's id; for example, if the channel belongs only to the
                                // second of three categories, the flags are false, true, false.
                                selectedCategories[channelCategories.indexOf(category)] = category.getChannelIds().contains(channel.getId());
                            }

                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_ADD_MESSAGE, String.class))
                                    .setMultiChoiceItems(categoryNames, selectedCategories, new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                            // which indexes channelCategories in the same order as
                                            // the labels.
                                            final Channel channel = (Channel) getAdapter().getItem(position);

                                            // Each tick or untick edits that category at once;
                                            // closing the dialog does not undo earlier clicks.
                                            if (isChecked) {
                                                channelCategories.get(which).addChannel(channel.getId());
                                            }
                                            else {
                                                channelCategories.get(which).removeChannel(channel.getId());
                                            }

                                            // The save is queued per category id, so toggling
                                            // several categories queues one key for each of them.
                                            scheduleCategoryUpdate(channelCategories.get(which).getId());
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        // The positive button only closes the dialog, because
                                        // every change was already applied on its click.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                            builder.create().show();
                        }
                        else {
                            ToastHelper.showToast(getContext(), LocalizationManager.getInstance().get(MessageKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_NO_CATEGORIES_TO_ADD_TO_MESSAGE, String.class));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {

                }
            }).execute();
        }
    };

    /**
     * Maps raw key codes through RemoteKeyHandler and handles delete, move-mode toggling and row
     * moves. Each handled branch acts only on ACTION_DOWN but also returns true for the matching
     * up event, so a key press triggers its action once.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            int keyCommand = RemoteKeyHandler.handleKey(keyCode);

            // key command 2032 asks to delete the selected channel from the category
            if (deletable && keyCommand == 2032) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The category id is passed as id, and the row is identified by the selected
                    // position.
                    actionListener.onSelectedWithId(getSelectedItemPosition(), contentId);
                }
                return true;
            }

            // ENTER toggles move mode on reorderable lists and shows or hides the row's background
            // view, which marks the row being moved.
            if (keyCommand == KeyEvent.KEYCODE_ENTER) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (reorderable) {
                        reordering = !reordering;

                        if (reordering) {
                            // Child views exist only for visible rows, so the adapter position is
                            // converted to a child index; for example, selection 12 with first
                            // visible position 9 is child 3.
                            int selectedViewIndex = getSelectedItemPosition() - getFirstVisiblePosition();

                            View selectedView = getChildAt(selectedViewIndex);
                            if (selectedView != null) {
                                View backgroundView = selectedView.findViewById(R.id.background);
                                backgroundView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            int selectedViewIndex = getSelectedItemPosition() - getFirstVisiblePosition();

                            View selectedView = getChildAt(selectedViewIndex);
                            if (selectedView != null) {
                                View backgroundView = selectedView.findViewById(R.id.background);
                                backgroundView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // On lists that are neither reorderable nor deletable, ENTER opens the
                    // category-assignment dialog instead.
                    if (!reorderable && !deletable) {
                        actionListener.onSelected(getSelectedItemPosition());
                    }
                }

                return true;
            }
            else if (reorderable && reordering && (keyCommand == KeyEvent.KEYCODE_DPAD_UP || keyCommand == KeyEvent.KEYCODE_CHANNEL_UP)) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // The top row cannot move up; the key is then consumed with no change.
                    if (getSelectedItemPosition() - 1 >= 0) {

                        // DragSortListView's moveItem hands the move to the drop listener, which
                        // reorders the adapter and queues the save.
                        moveItem(getSelectedItemPosition(), getSelectedItemPosition() - 1);

                        // The selection has not moved yet, so this child now shows the
                        // neighbouring row and its marker is hidden.
                        View selectedView = getChildAt(getSelectedItemPosition() - getFirstVisiblePosition());
                        View backgroundView = selectedView.findViewById(R.id.background);
                        backgroundView.setVisibility(View.GONE);

                        // The marker moves to the slot one above, which the moved channel now
                        // occupies.
                        View newSelectedView = getChildAt(getSelectedItemPosition() - 1 - getFirstVisiblePosition());
                        if (newSelectedView != null) {
                            View newBackgroundView = newSelectedView.findViewById(R.id.background);
                            newBackgroundView.setVisibility(View.VISIBLE);
                        }

                        // Returning false leaves the key unconsumed, so the list's own handling
                        // still processes the up key.
                        return false;
                    }
                }
                return true;
            }
            else if (reorderable && reordering && (keyCommand == KeyEvent.KEYCODE_DPAD_DOWN || keyCommand == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    // The last row cannot move down; for example, with 10 rows, selection 9 fails
                    // 9 + 1 < 10.
                    if (getSelectedItemPosition() + 1 < getAdapter().getCount()) {

                        moveItem(getSelectedItemPosition(), getSelectedItemPosition() + 1);

                        View selectedView = getChildAt(getSelectedItemPosition() - getFirstVisiblePosition());
                        View backgroundView = selectedView.findViewById(R.id.background);
                        backgroundView.setVisibility(View.GONE);

                        // The marker moves to the slot one below, which the moved channel now
                        // occupies.
                        View newSelectedView = getChildAt(getSelectedItemPosition() + 1 - getFirstVisiblePosition());
                        if (newSelectedView != null) {
                            View newBackgroundView = newSelectedView.findViewById(R.id.background);
                            newBackgroundView.setVisibility(View.VISIBLE);
                        }

                        return false;
                    }
                }
                return true;
            }
            // Any other key falls through to the list's default handling.
            return false;
        }
    };

    /**
     * Wires the drag-sort and key listeners and builds a selector that is transparent by default
     * and semi-white when focused, pressed or selected.
     */
    public SettingChannelCategoriesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setDropListener(dropListener);
        setRemoveListener(removeListener);

        setOnKeyListener(keyListener);

        // transparent by default, highlighted when focused, pressed or selected
        ColorDrawable transparentDrawable = new ColorDrawable();
        transparentDrawable.setColor(Color.TRANSPARENT);

        ColorDrawable selector = new ColorDrawable();
        selector.setColor(getContext().getResources().getColor(R.color.white30));

        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, selector);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed }, selector);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, selector);
        // The wildcard entry must come last, because StateListDrawable uses the first entry that
        // matches and the wildcard matches every state.
        stateDrawable.addState(StateSet.WILD_CARD, transparentDrawable);

        setSelector(stateDrawable);
    }

    /**
     * Stores the id and loads the category and its channels on a background task; if the category
     * is missing or its channel list is null, no adapter is set and the list keeps its previous
     * content.
     */
    @SuppressWarnings("unused")
    public void setContentId(Long contentId) {
        this.contentId = contentId;

        new AsyncLibraryTask<>(new AsyncWork<Pair<ChannelCategory, List<Channel>>>() {

            @Override
            public Pair<ChannelCategory, List<Channel>> run() throws Exception {
                ChannelCategory category = ContentManager.getInstance().getChannelCategory(SettingChannelCategoriesView.this.contentId);

                if (category != null) {

                    // The flags are written on the background thread and read again on the UI
                    // thread when the adapter is built.
                    reorderable = category.isReorderable();
                    deletable = category.isDeletable();

                    return new Pair<>(category, ContentManager.getInstance().getChannels(SettingChannelCategoriesView.this.contentId, false));
                }
                else {
                    return null;
                }
            }
        }, new ResponseCallback<Pair<ChannelCategory, List<Channel>>>() {

            @Override
            public void onSuccess(Pair<ChannelCategory, List<Channel>> channels) {
                if (channels == null) {
                    return;
                }

                List<Channel> optionList = channels.second;
                ChannelCategory category = channels.first;

                if (optionList != null) {
                    // Each successful load builds a new adapter that replaces the previous one.
                    adapter = new ChannelReorderAdapter(getContext(),
                            category,
                            optionList,
                            reorderable,
                            deletable,
                            actionListener);

                    setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Throwable error) {

            }
        }).execute();
    }

    /**
     * Passes a save of the category to the parent fragment as a pending update keyed by category
     * id; for example, id 7 gives CHANNEL_CATEGORY_UPDATE_TYPE_7. Without an attached content
     * layout nothing is queued, and an exception from the save is rethrown unchecked when the
     * runnable runs.
     */
    private void scheduleCategoryUpdate(final long categoryId) {
        SettingsContentLayout contentLayout = getContentLayout();

        if(contentLayout != null) {
            contentLayout.getParentFragment().addPendingUpdate("CHANNEL_CATEGORY_UPDATE_TYPE_" + categoryId, new Runnable() {
                @Override
                public void run() {
                    try {
                        ContentManager.getInstance().saveChannelCategory(categoryId);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    /**
     * Returns null while detached, or once the weakly held layout has been collected.
     */
    protected SettingsContentLayout getContentLayout() {
        if(contentLayoutRef != null) {
            return contentLayoutRef.get();
        }

        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewParent parent = getParent();
        // The cast requires the direct parent to be a SettingsContentLayout; any other parent
        // throws ClassCastException on attach.
        contentLayoutRef = new WeakReference<>((SettingsContentLayout) parent);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(contentLayoutRef != null) {
            // Clearing the reference means a detached view keeps no hold on the layout.
            contentLayoutRef.clear();
            contentLayoutRef = null;
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Losing focus ends move mode and hides the marker on the selected row, so move mode never
        // carries over to the next time the list gains focus.
        if(!gainFocus) {
            reordering = false;


            View selectedView = getChildAt(getSelectedItemPosition() - getFirstVisiblePosition());
            if (selectedView != null) {
                View backgroundView = selectedView.findViewById(R.id.background);
                backgroundView.setVisibility(View.GONE);
            }
        }
    }
}
