/*
 * Builds a dashboard strip of up to three promotional banners: a wide one followed by two narrow
 * ones. onCreate fixes the slot order and reads whether the device is a tablet; onCreateView then
 * shapes the layout into either two stacked rows (tablet) or one row split into two halves
 * (otherwise). In both cases the fields firstLine and secondLine end up pointing at the containers
 * that receive the banners. onCreateView then starts an async task that fetches the banners; its
 * callback places each one through addPromotion, which sizes the tile, loads the matching image
 * and wires the click.
 */
package tv.fenlebex.home;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.AsyncLibraryTask;
import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.library.managers.content.api.banner.model.Banner;
import tv.fenlebex.library.managers.content.impl.PromotionsManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.ResponseCallback;
import tv.fenlebex.promotions.views.PromoImageView;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.widgets.PromotionView.PromotionType;
import tv.mult.fasternet.mobile.R;

public class PromotionsWidgetFragment extends AbstractFragment {

    /**
     * Slot kind per banner index: index 0 is WIDE and indexes 1 and 2 are NARROW, set in onCreate
     * before onCreateView reads it.
     */
    private List<PromotionType> promotionTypes;
    private boolean twoLineLayout;
    /**
     * Target for banner 0. On non-tablets onCreateView replaces this with the left half-row it
     * creates, so it stops being the inflated first_line view.
     */
    private LinearLayout firstLine;
    /**
     * Target for banners 1 and 2. On non-tablets it is replaced with the right half-row inside the
     * first line.
     */
    private LinearLayout secondLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<PromotionType> types = new ArrayList<PromotionType>();
        types.add(PromotionType.WIDE);
        types.add(PromotionType.NARROW);
        types.add(PromotionType.NARROW);

        promotionTypes = types;
        // Chooses between the two-row and the single-row layout that onCreateView builds.
        twoLineLayout = DeviceHelper.isTabletDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_promotions_widget, container, false);
        final Resources resources = getResources();

        firstLine = (LinearLayout) fragmentView.findViewById(R.id.first_line);
        LinearLayout.LayoutParams firstLineParams = (LinearLayout.LayoutParams) firstLine.getLayoutParams();
        // Both rows share one fixed height from dashboard_promotions_height.
        firstLineParams.height = resources.getDimensionPixelSize(R.dimen.dashboard_promotions_height);
        firstLine.setLayoutParams(firstLineParams);

        secondLine = (LinearLayout) fragmentView.findViewById(R.id.second_line);
        if (twoLineLayout) {
            LinearLayout.LayoutParams secondLineParams = (LinearLayout.LayoutParams) secondLine.getLayoutParams();
            secondLineParams.height = resources.getDimensionPixelSize(R.dimen.dashboard_promotions_height);
            // The second row gets a top gap of half of dashboard_promotions_extra_margin; the full
            // value is used as the fragment's bottom margin further down.
            secondLineParams.setMargins(0, resources.getDimensionPixelSize(R.dimen.dashboard_promotions_extra_margin) / 2, 0,
                    0);
            secondLine.setLayoutParams(secondLineParams);
        } else {
            // Single row: split the first line into two halves that take the roles of both lines
            secondLine.setVisibility(View.GONE);
            // container.getContext() assumes a non-null parent, which the fragment gets when it is
            // hosted inside a view group.
            LinearLayout firstPromo = new LinearLayout(container.getContext());
            LinearLayout secondPromo = new LinearLayout(container.getContext());

            // One params object is shared by both halves: zero width with weight 0.5, so each half
            // takes half the row width.
            LinearLayout.LayoutParams promoLp = new LinearLayout.LayoutParams(0,
                    getResources().getDimensionPixelSize(R.dimen.dashboard_promotions_height), 0.5f);

            firstPromo.setLayoutParams(promoLp);
            secondPromo.setLayoutParams(promoLp);

            // Anything declared in the layout's first row is dropped so that only the two halves
            // remain.
            firstLine.removeAllViews();
            firstLine.addView(firstPromo);
            firstLine.addView(secondPromo);

            // Re-pointing the fields is what sends banner 0 to the left half and banners 1 and 2
            // to the right half, without changes to showPromotions.
            firstLine = firstPromo;
            secondLine = secondPromo;
        }

        // PromotionsManager supplies the banner list in the AsyncWork step. The ResponseCallback
        // receives that list and lays it out.
        AsyncLibraryTask<List<Banner>> task = new AsyncLibraryTask<List<Banner>>(new AsyncWork() {
            @Override
            public List<Banner> run() throws Exception {
                return loadPromotions();
            }

            public List<Banner> loadPromotions() throws Exception {
                PromotionsManager manager = PromotionsManager.getInstance();
                return manager.getBanners();
            }
        }, new ResponseCallback<List<Banner>>() {
            @Override
            public void onSuccess(List<Banner> result) {
                showPromotions(result);
            }

            public void showPromotions(List<Banner> promos) {

                int margin = resources.getDimensionPixelSize(R.dimen.dashboard_promotions_seperator_width);
                // Walks the fixed slot list and skips indexes beyond the returned banners, so 0, 1
                // or 2 banners fill only the first slots and extra banners are ignored. Example on
                // a phone with separator width m: banner 0 gets right margin m, banner 1 gets left
                // margin m, and banner 2 also gets left margin m. That leaves a gap of m between
                // each pair of tiles. On a tablet only banner 2 gets a margin (left m), because
                // banners 0 and 1 start separate rows.
                for (int i = 0; i < promotionTypes.size(); i++) {
                    final PromotionType promoType = promotionTypes.get(i);
                    if (i < promos.size()) {
                        if (i == 0) {
                            addPromotion(promos.get(i), promoType, 0, twoLineLayout ? 0 : margin, firstLine);
                        } else if (i == 1) {
                            addPromotion(promos.get(i), promoType, twoLineLayout ? 0 : margin, 0, secondLine);

                        } else {
                            addPromotion(promos.get(i), promoType, margin, 0, secondLine);
                        }
                    }
                }
            }

        });
        task.execute();

        // The cast works because inflate() was given the container, so the root view carries
        // params generated by that parent.
        LinearLayout.LayoutParams fragmentMainLp = (LinearLayout.LayoutParams) fragmentView.getLayoutParams();

        int topMargin = resources.getDimensionPixelSize(R.dimen.dashboard_widget_top_margin);
        int margin = resources.getDimensionPixelSize(R.dimen.dashboard_main_content_horizontal_margin);
        fragmentMainLp.setMargins(margin, topMargin, margin, resources.getDimensionPixelSize(R.dimen.dashboard_promotions_extra_margin));

        fragmentView.setLayoutParams(fragmentMainLp);
        return fragmentView;
    }

    private void addPromotion(final Banner promotion, PromotionType type, int leftMargin, int rightMargin, LinearLayout container) {
        final PromoImageView promoImageView = new PromoImageView(getActivity());
        // On a phone the right half holds two NARROW tiles at 0.25 each, so they split it equally;
        // the WIDE tile at 0.5 fills its own row or half.
        float weight = type == PromotionType.WIDE ? 0.5f : 0.25f;
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.dashboard_promotions_height), weight);

        parms.setMargins(leftMargin, 0, rightMargin, 0);

        promoImageView.setLayoutParams(parms);
        // The slot type picks which banner artwork is requested. Both callback overloads just put
        // the loaded drawable into an image view.
        if (type == PromotionType.WIDE) {
            promotion.loadWideBanner(promoImageView.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmap) {
                    promoImageView.getImageView().setImageDrawable(bitmap);
                }

                @Override
                public void onImageLoaded(BitmapDrawable bitmap, ImageView imageView) {
                    imageView.setImageDrawable(bitmap);
                }
            });
        } else if (type == PromotionType.NARROW) {
            promotion.loadNarrowBanner(promoImageView.getImageView(), new ImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable bitmap) {
                    promoImageView.getImageView().setImageDrawable(bitmap);
                }

                @Override
                public void onImageLoaded(BitmapDrawable bitmap, ImageView imageView) {
                    imageView.setImageDrawable(bitmap);
                }
            });
        }

        promoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner id is unboxed here, so a banner without an id fails on click, not
                // when it is laid out.
                ContentActions.openPromotion(promotion.getId().longValue(), getActivity());
            }
        });
        // Tiles are appended in call order, which keeps banner 1 before banner 2 in the shared
        // second container.
        container.addView(promoImageView);
    }


}
