/*
 * Binds the group edit form layout: two TextInputEditText fields with their TextInputLayout
 * wrappers, and a MaterialCheckBox held alongside a MaterialCardView. inflate builds
 * R.layout.layout_edit_group and passes the root to bind. bind resolves the six children by id in
 * a fixed order and creates the binding only when all are found. The first absent view ends the
 * bind with a NullPointerException carrying its resource name.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutEditGroupBinding implements ViewBinding {
  @NonNull
  public final MaterialCheckBox deduplication;

  @NonNull
  public final MaterialCardView deduplicationCard;

  /**
   * Typed as TextInputLayout and looked up under group_links_layout, separately from the
   * groupSubscriptionLink edit text.
   */
  @NonNull
  public final TextInputLayout groupLinksLayout;

  @NonNull
  public final TextInputEditText groupName;

  @NonNull
  public final TextInputLayout groupNameLayout;

  @NonNull
  public final TextInputEditText groupSubscriptionLink;

  /**
   * Root returned by getRoot; it is the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  private LayoutEditGroupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox deduplication, @NonNull MaterialCardView deduplicationCard,
      @NonNull TextInputLayout groupLinksLayout, @NonNull TextInputEditText groupName,
      @NonNull TextInputLayout groupNameLayout,
      @NonNull TextInputEditText groupSubscriptionLink) {
    this.rootView = rootView;
    this.deduplication = deduplication;
    this.deduplicationCard = deduplicationCard;
    this.groupLinksLayout = groupLinksLayout;
    this.groupName = groupName;
    this.groupNameLayout = groupNameLayout;
    this.groupSubscriptionLink = groupSubscriptionLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the inflater from attaching; the following addView does that only when
    // asked.
    View root = inflater.inflate(R.layout.layout_edit_group, parent, false);
    // Calling with attachToParent true and a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditGroupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run from deduplication to group_subscription_link, and the first null breaks out of
    // this block, skipping the constructor. For example, if the first three views resolve and
    // group_name does not, id holds R.id.group_name and the last two lookups never run.
    missingId: {
      id = R.id.deduplication;
      MaterialCheckBox deduplication = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (deduplication == null) {
        break missingId;
      }

      id = R.id.deduplication_card;
      MaterialCardView deduplicationCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (deduplicationCard == null) {
        break missingId;
      }

      id = R.id.group_links_layout;
      TextInputLayout groupLinksLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupLinksLayout == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextInputEditText groupName = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.group_name_layout;
      TextInputLayout groupNameLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupNameLayout == null) {
        break missingId;
      }

      id = R.id.group_subscription_link;
      TextInputEditText groupSubscriptionLink = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (groupSubscriptionLink == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new LayoutEditGroupBinding((LinearLayout) rootView, deduplication, deduplicationCard,
          groupLinksLayout, groupName, groupNameLayout, groupSubscriptionLink);
    }
    // Converts the stored id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
