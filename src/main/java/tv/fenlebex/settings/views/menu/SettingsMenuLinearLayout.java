/*
 * Holds one category layout per MenuEntry and coordinates selection across them. When a row is
 * chosen in one category, every other category clears its selection. The choice is then passed to
 * the item-selected listener, either directly or only after a PIN dialog confirms it when the
 * row's model has an account. A cancelled PIN fires the select-previous listener instead. Rows can
 * also be found by screen, to select them from code or to reload their category.
 */
package tv.fenlebex.settings.views.menu;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.core.CollectionUtils;
import tv.fenlebex.library.core.Predicate;
import tv.fenlebex.settings.callbacks.ActionListener;
import tv.fenlebex.settings.callbacks.MenuSelectionListener;
import tv.fenlebex.settings.callbacks.SubcategorySelectionListener;
import tv.fenlebex.settings.menu.MenuEntry;
import tv.fenlebex.settings.menu.SettingsScreen;
import tv.fenlebex.settings.views.dialog.PinVerifyDialog;

/**
 * Basic LinearLayout for settings menu, adds listeners to inner SettingsMenuCategoryLayouts
 */
public class SettingsMenuLinearLayout extends LinearLayout {

    private List<SettingsMenuCategoryLayout> categoryLayouts;

    /**
     * Receives the chosen row once any PIN check has passed.
     */
    private SubcategorySelectionListener itemSelectedListener;

    /**
     * Fired when the PIN dialog is cancelled, so the caller can restore the earlier selection.
     */
    private ActionListener selectPreviousListener;

    public SettingsMenuLinearLayout(Context context) {
        super(context);
    }

    public SettingsMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsMenuLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds and adds one category layout per entry, in list order. It must be called before
     * selectSubcategory or trySelectSubcategory, which iterate categoryLayouts.
     */
    public void setCategories(List<MenuEntry> categories){
        categoryLayouts = new ArrayList<>();
        for(MenuEntry category : categories){
            SettingsMenuCategoryLayout layout = new SettingsMenuCategoryLayout(getContext(), category, new MenuSelectionListener() {
                @Override
                public void onMenuChanged(SettingsMenuCategoryLayout categoryLayout, final SettingsMenuSubcategoryLayout subcategoryLayout) {
                    // The sending category has already updated its own rows and dot, so only the
                    // others are cleared.
                    for(SettingsMenuCategoryLayout l : categoryLayouts)
                        if(!l.equals(categoryLayout))
                            l.clearSelection();

                    // A row whose model has an account is guarded by a PIN. A row without one is
                    // forwarded at once.
                    if(!subcategoryLayout.getSubcategoryModel().hasAccount()){
                        if(itemSelectedListener != null)
                            itemSelectedListener.onSubcategorySelected(subcategoryLayout);
                    }
                    else {
                        PinVerifyDialog dialog = PinVerifyDialog.newInstance(subcategoryLayout.getSubcategoryModel().getAccount());
                        dialog.setListener(new PinVerifyDialog.PinVerifyListener() {
                            @Override
                            public void onVerified() {
                                if(itemSelectedListener != null)
                                    itemSelectedListener.onSubcategorySelected(subcategoryLayout);
                            }

                            @Override
                            public void onCancelled() {
                                if(selectPreviousListener != null)
                                    selectPreviousListener.onAction();
                            }
                        });
                        // The view's context must be a FragmentActivity for this cast and the
                        // dialog to work.
                        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), PinVerifyDialog.TAG);
                    }
                }
            });
            categoryLayouts.add(layout);
            addView(layout);
        }
    }

    public void setOnSettingsMenuItemSelectedListener(SubcategorySelectionListener listener){
        itemSelectedListener = listener;
    }

    public void setOnSettingsMenuSelectPreviousListener(ActionListener selectPreviousListener) {
        this.selectPreviousListener = selectPreviousListener;
    }

    /**
     * Finds the first category holding a row for parentScreen and reloads that category, then
     * selects the row at selectionIndex. For example, passing USER finds the profiles category and
     * rebuilds its user rows. If no category matches, nothing happens.
     */
    public void selectSubcategory(final SettingsScreen parentScreen, final Integer selectionIndex){
        SettingsMenuCategoryLayout categoryLayout = CollectionUtils.find(categoryLayouts, new Predicate<SettingsMenuCategoryLayout>() {
            @Override
            public boolean test(SettingsMenuCategoryLayout item) {
                return CollectionUtils.find(item.getSubcategoryLayouts(), new Predicate<SettingsMenuSubcategoryLayout>() {
                    @Override
                    public boolean test(SettingsMenuSubcategoryLayout item) {
                        return item.getSubcategoryModel().getScreen() == parentScreen;
                    }
                }) != null;
            }
        });
        if(categoryLayout != null){
            categoryLayout.loadSubcategories(parentScreen, selectionIndex);
        }
    }

    /**
     * Selects the first row whose screen equals the given one, checking categories in order.
     * Categories with no rows yet, such as those still loading or whose load failed, are skipped.
     * Selecting goes through the full listener chain, which may open the PIN dialog. Returns false
     * when no row matches.
     */
    public boolean trySelectSubcategory(SettingsScreen screen){
        for(SettingsMenuCategoryLayout categoryLayout : categoryLayouts){
            if(categoryLayout == null || categoryLayout.getSubcategoryLayouts() == null)
                continue;
            for(SettingsMenuSubcategoryLayout subcategoryLayout : categoryLayout.getSubcategoryLayouts()){
                if(subcategoryLayout.getSubcategoryModel().getScreen().equals(screen)){
                    subcategoryLayout.setSelected(true);
                    return true;
                }
            }
        }
        return false;
    }
}
