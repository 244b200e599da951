/*
 * Callback that receives the PurchasableMedia variant the user chose.
 */
package tv.fenlebex.playout.multivariant;

import tv.fenlebex.library.managers.content.api.info.model.PurchasableMedia;

public interface VariantSelectionListener
{
    void onVariantSelected(PurchasableMedia m);
}
