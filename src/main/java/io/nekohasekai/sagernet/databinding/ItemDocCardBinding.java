/*
 * Holds final references to the children of the item_doc_card layout: a card with title, summary,
 * description, notes and recommendation texts, a badge, an expand icon and a detail container.
 * inflate creates the card and passes its root to bind, and bind can also wrap a root inflated
 * elsewhere. bind resolves the eight children in a fixed order and constructs the holder only when
 * every one is present. Otherwise it throws with the first missing ID. getRoot and getRoot_2
 * expose the same MaterialCardView.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemDocCardBinding {
    public final TextView docDesc;
    /**
     * The only container among the fields. bind casts its lookup to LinearLayout, so the layout
     * must declare that type here.
     */
    public final LinearLayout docDetailContainer;
    public final ImageView docExpandIcon;
    public final TextView docItemTitle;
    public final TextView docNotes;
    public final TextView docRecommendBadge;
    public final TextView docRecommendation;
    public final TextView docSummary;
    private final MaterialCardView rootView;

    private ItemDocCardBinding(MaterialCardView rootView, TextView docDesc, LinearLayout docDetailContainer, ImageView docExpandIcon, TextView docItemTitle, TextView docNotes, TextView docRecommendBadge, TextView docRecommendation, TextView docSummary) {
        this.rootView = rootView;
        this.docDesc = docDesc;
        this.docDetailContainer = docDetailContainer;
        this.docExpandIcon = docExpandIcon;
        this.docItemTitle = docItemTitle;
        this.docNotes = docNotes;
        this.docRecommendBadge = docRecommendBadge;
        this.docRecommendation = docRecommendation;
        this.docSummary = docSummary;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public MaterialCardView getRoot_2() {
        return this.rootView;
    }

    public static ItemDocCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // false defers attaching, so the parent only supplies layout params here. addView below
        // runs only when attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.item_doc_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDocCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemDocCardBinding bind(View rootView) {
        // Each id assignment comes before its lookup, so the thrown message names exactly the
        // child that failed. With doc_notes missing, the first four checks pass and the error
        // names doc_notes.
        int id = R.id.doc_desc;
        TextView docDesc = (TextView) ViewBindings.findChildViewById(rootView, R.id.doc_desc);
        if (docDesc != null) {
            id = R.id.doc_detail_container;
            LinearLayout docDetailContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.doc_detail_container);
            if (docDetailContainer != null) {
                id = R.id.doc_expand_icon;
                ImageView docExpandIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.doc_expand_icon);
                if (docExpandIcon != null) {
                    id = R.id.doc_item_title;
                    TextView docItemTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.doc_item_title);
                    if (docItemTitle != null) {
                        id = R.id.doc_notes;
                        TextView docNotes = (TextView) ViewBindings.findChildViewById(rootView, R.id.doc_notes);
                        if (docNotes != null) {
                            id = R.id.doc_recommend_badge;
                            TextView docRecommendBadge = (TextView) ViewBindings.findChildViewById(rootView, R.id.doc_recommend_badge);
                            if (docRecommendBadge != null) {
                                id = R.id.doc_recommendation;
                                TextView docRecommendation = (TextView) ViewBindings.findChildViewById(rootView, R.id.doc_recommendation);
                                if (docRecommendation != null) {
                                    id = R.id.doc_summary;
                                    TextView docSummary = (TextView) ViewBindings.findChildViewById(rootView, R.id.doc_summary);
                                    if (docSummary != null) {
                                        // The root cast means bind rejects a root that is not a
                                        // MaterialCardView with a ClassCastException rather than
                                        // the missing-view message.
                                        return new ItemDocCardBinding((MaterialCardView) rootView, docDesc, docDetailContainer, docExpandIcon, docItemTitle, docNotes, docRecommendBadge, docRecommendation, docSummary);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
