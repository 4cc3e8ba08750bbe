/*
 * Keeps typed references to the views of one strategy-member row inflated from
 * item_strategy_member, with the root LinearLayout also exposed as rowRoot. inflate builds the
 * tree and defers to bind. bind looks up the eight child ids in order and throws on the first one
 * absent, so a returned instance always has every field set. The lookups and the error path share
 * one local id that records which view was being sought.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemStrategyMemberBinding implements ViewBinding {
    /**
     * Same object as rowRoot; returned by getRoot.
     */
    private final LinearLayout rootView;

    public final ImageView imgMemberPin;

    /**
     * bind fills this by casting the root, not by an id lookup.
     */
    public final LinearLayout rowRoot;

    public final TextView textMemberBadge;

    public final TextView textMemberDelay;

    public final TextView textMemberError;

    public final TextView textMemberGroup;

    public final TextView textMemberIndex;

    public final TextView textMemberName;

    public final TextView textMemberTime;

    private ItemStrategyMemberBinding(LinearLayout rootView, ImageView imgMemberPin,
            LinearLayout rowRoot, TextView textMemberBadge, TextView textMemberDelay,
            TextView textMemberError, TextView textMemberGroup, TextView textMemberIndex,
            TextView textMemberName, TextView textMemberTime) {
        this.rootView = rootView;
        this.imgMemberPin = imgMemberPin;
        this.rowRoot = rowRoot;
        this.textMemberBadge = textMemberBadge;
        this.textMemberDelay = textMemberDelay;
        this.textMemberError = textMemberError;
        this.textMemberGroup = textMemberGroup;
        this.textMemberIndex = textMemberIndex;
        this.textMemberName = textMemberName;
        this.textMemberTime = textMemberTime;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemStrategyMemberBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and leaves the root unattached, so the caller must add it to a
        // container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemStrategyMemberBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is handled by the addView below rather than by the inflater, and that
        // call needs a non-null parent whenever the flag is true.
        View root = inflater.inflate(R.layout.item_strategy_member, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemStrategyMemberBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so after a break it names the view that was not found.
        int id;
        missingId: {
            id = R.id.img_member_pin;
            // A null from _UtilKt.findChildViewById for any id jumps past the return to the error
            // code after the block.
            ImageView imgMemberPin = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imgMemberPin == null) {
                break missingId;
            }

            // This cast comes after the img_member_pin lookup. With a root that is not a
            // LinearLayout, a missing pin is reported first; otherwise the cast throws
            // ClassCastException.
            LinearLayout rowRoot = (LinearLayout) rootView;
            id = R.id.text_member_badge;
            TextView textMemberBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberBadge == null) {
                break missingId;
            }

            id = R.id.text_member_delay;
            TextView textMemberDelay = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberDelay == null) {
                break missingId;
            }

            id = R.id.text_member_error;
            TextView textMemberError = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberError == null) {
                break missingId;
            }

            id = R.id.text_member_group;
            TextView textMemberGroup = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberGroup == null) {
                break missingId;
            }

            id = R.id.text_member_index;
            TextView textMemberIndex = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberIndex == null) {
                break missingId;
            }

            id = R.id.text_member_name;
            TextView textMemberName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberName == null) {
                break missingId;
            }

            id = R.id.text_member_time;
            TextView textMemberTime = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textMemberTime == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded; the root is cast again for the
            // rootView parameter.
            return new ItemStrategyMemberBinding((LinearLayout) rootView, imgMemberPin, rowRoot,
                    textMemberBadge, textMemberDelay, textMemberError, textMemberGroup,
                    textMemberIndex, textMemberName, textMemberTime);
        }
        // Example: with text_member_error absent, the block breaks at that check and id still
        // holds R.id.text_member_error, so the message carries that id's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException, so no partly filled row binding ever escapes bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
