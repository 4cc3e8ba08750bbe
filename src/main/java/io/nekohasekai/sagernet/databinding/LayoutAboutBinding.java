/*
 * Collects typed references to the about screen's views inflated from layout_about. These are the
 * version and battery text, logo, link list, scroll container, a fragment container, and a
 * contributors card with its cloud, progress bar and refresh button. The inflate overloads build
 * the tree and hand it to bind, which resolves all ten ids in order and throws with the name of
 * the first missing one. Callers therefore only ever get an instance with every field set.
 * contributors_cloud is cast to ContributorCloudView, so the layout must hold that class or a
 * subclass there.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.about.ContributorCloudView;

import androidx.viewbinding.ViewBindings;

public final class LayoutAboutBinding implements ViewBinding {
    /**
     * Returned by getRoot; not available as a public field.
     */
    private final LinearLayout rootView;

    public final TextView aboutBattery;

    /**
     * bind only looks this container up; it places no fragment in it.
     */
    public final FragmentContainerView aboutFragmentHolder;

    public final TextView aboutHeroVersion;

    public final LinearLayout aboutLinks;

    public final ImageView aboutLogo;

    public final NestedScrollView aboutScroll;

    public final MaterialCardView contributorsCard;

    /**
     * Cast from the looked-up view in bind, so the layout's contributors_cloud must be this class
     * or a subclass.
     */
    public final ContributorCloudView contributorsCloud;

    public final ProgressBar contributorsProgress;

    public final ImageButton contributorsRefresh;

    private LayoutAboutBinding(LinearLayout rootView, TextView aboutBattery,
            FragmentContainerView aboutFragmentHolder, TextView aboutHeroVersion,
            LinearLayout aboutLinks, ImageView aboutLogo, NestedScrollView aboutScroll,
            MaterialCardView contributorsCard, ContributorCloudView contributorsCloud,
            ProgressBar contributorsProgress, ImageButton contributorsRefresh) {
        this.rootView = rootView;
        this.aboutBattery = aboutBattery;
        this.aboutFragmentHolder = aboutFragmentHolder;
        this.aboutHeroVersion = aboutHeroVersion;
        this.aboutLinks = aboutLinks;
        this.aboutLogo = aboutLogo;
        this.aboutScroll = aboutScroll;
        this.contributorsCard = contributorsCard;
        this.contributorsCloud = contributorsCloud;
        this.contributorsProgress = contributorsProgress;
        this.contributorsRefresh = contributorsRefresh;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and no attaching, leaving the caller to place the returned root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params here; the attach is done by addView below,
        // which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.layout_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutAboutBinding bind(@NonNull View rootView) {
        // Shared by all lookups and by the error path, so it always names the last id tried.
        int id;
        missingId: {
            id = R.id.about_battery;
            // A null from _UtilKt.findChildViewById breaks to the code after the block, skipping
            // every later lookup.
            TextView aboutBattery = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (aboutBattery == null) {
                break missingId;
            }

            id = R.id.about_fragment_holder;
            // A view under this id that is not a FragmentContainerView throws ClassCastException
            // here rather than the missing-view exception.
            FragmentContainerView aboutFragmentHolder = (FragmentContainerView) ViewBindings.findChildViewById(rootView,
                    id);
            if (aboutFragmentHolder == null) {
                break missingId;
            }

            id = R.id.about_hero_version;
            TextView aboutHeroVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (aboutHeroVersion == null) {
                break missingId;
            }

            id = R.id.about_links;
            LinearLayout aboutLinks = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (aboutLinks == null) {
                break missingId;
            }

            id = R.id.about_logo;
            ImageView aboutLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (aboutLogo == null) {
                break missingId;
            }

            id = R.id.about_scroll;
            // The scroll container is matched by id like any other child, so its position in the
            // tree does not matter to bind.
            NestedScrollView aboutScroll = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (aboutScroll == null) {
                break missingId;
            }

            id = R.id.contributors_card;
            MaterialCardView contributorsCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (contributorsCard == null) {
                break missingId;
            }

            id = R.id.contributors_cloud;
            // Cast to the app's own view class; the null check below only covers absence, not a
            // wrong type.
            ContributorCloudView contributorsCloud = (ContributorCloudView) ViewBindings.findChildViewById(rootView,
                    id);
            if (contributorsCloud == null) {
                break missingId;
            }

            id = R.id.contributors_progress;
            ProgressBar contributorsProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (contributorsProgress == null) {
                break missingId;
            }

            id = R.id.contributors_refresh;
            ImageButton contributorsRefresh = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (contributorsRefresh == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only here, once all ten lookups have passed.
            return new LayoutAboutBinding((LinearLayout) rootView, aboutBattery,
                    aboutFragmentHolder, aboutHeroVersion, aboutLinks, aboutLogo, aboutScroll,
                    contributorsCard, contributorsCloud, contributorsProgress, contributorsRefresh);
        }
        // Example: if every view exists except contributors_refresh, id holds
        // R.id.contributors_refresh and its full resource name completes the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException, so a partly bound about screen never leaves bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
