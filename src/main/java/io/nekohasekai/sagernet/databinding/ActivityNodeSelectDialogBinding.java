/*
 * Holds the views of the activity_node_select_dialog layout, whose root FrameLayout serves as the
 * backdrop. inflate creates the tree and passes the root to bind. bind finds four child views by
 * ID, takes the backdrop directly from the root, and throws naming the first missing ID. A
 * returned binding therefore always has every field non-null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

public final class ActivityNodeSelectDialogBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView btnCloseDialog;
    @NonNull
    public final FrameLayout dialogBackdrop;
    @NonNull
    public final LinearLayout dialogCard;
    @NonNull
    public final TextView emptyHint;
    @NonNull
    public final TabLayout groupTabLayout;
    @NonNull
    public final RecyclerView nodeRecyclerView;

    /**
     * Only bind calls this, once every lookup has succeeded.
     */
    private ActivityNodeSelectDialogBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnCloseDialog, @NonNull FrameLayout dialogBackdrop, @NonNull LinearLayout dialogCard,
            @NonNull TextView emptyHint, @NonNull TabLayout groupTabLayout, @NonNull RecyclerView nodeRecyclerView) {
        this.rootView = rootView;
        this.btnCloseDialog = btnCloseDialog;
        this.dialogBackdrop = dialogBackdrop;
        this.dialogCard = dialogCard;
        this.emptyHint = emptyHint;
        this.groupTabLayout = groupTabLayout;
        this.nodeRecyclerView = nodeRecyclerView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNodeSelectDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attach set to false means the root returned by inflate is the layout's own
     * top view, which bind needs for its FrameLayout cast. parent must be non-null when
     * attachToParent is true.
     */
    @NonNull
    public static ActivityNodeSelectDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_node_select_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityNodeSelectDialogBinding bind(@NonNull View rootView) {
        int id;

        missing_id:
        {
            // findChildViewById searches only the root's descendants, never the root itself, so
            // the backdrop cannot be found this way and is taken from the root directly below.
            id = R.id.btn_close_dialog;
            ImageView btnCloseDialog = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseDialog == null)
                break missing_id;

            // The backdrop is the root view itself
            FrameLayout dialogBackdrop = (FrameLayout) rootView;

            // The root has already been cast to FrameLayout by this point, so a root of another
            // type throws ClassCastException before dialog_card is searched.
            id = R.id.dialog_card;
            LinearLayout dialogCard = ViewBindings.findChildViewById(rootView, id);
            if (dialogCard == null)
                break missing_id;

            id = R.id.empty_hint;
            TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
            if (emptyHint == null)
                break missing_id;

            id = R.id.group_tab_layout;
            // The generic lookup casts to TabLayout at this assignment; a view of another type at
            // group_tab_layout throws ClassCastException instead of the missing-ID exception.
            TabLayout groupTabLayout = ViewBindings.findChildViewById(rootView, id);
            if (groupTabLayout == null)
                break missing_id;

            id = R.id.node_recycler_view;
            RecyclerView nodeRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (nodeRecyclerView == null)
                break missing_id;

            // dialogBackdrop appears twice on purpose: once as the root and once as the backdrop
            // field.
            return new ActivityNodeSelectDialogBinding(dialogBackdrop, btnCloseDialog, dialogBackdrop, dialogCard, emptyHint, groupTabLayout, nodeRecyclerView);
        }

        // id holds the last ID tried, so the message names the first missing view; the backdrop
        // never appears here because it is never looked up.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
