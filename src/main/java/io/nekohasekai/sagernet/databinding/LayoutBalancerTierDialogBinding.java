/*
 * Binds the tier dialog layout: a filter text field with its TextInputLayout, a group label and
 * spinner, and move up and move down buttons with their LinearLayout. inflate builds the view tree
 * from R.layout.layout_balancer_tier_dialog and passes it to bind. bind resolves the seven
 * children in the same order as the fields and builds the binding only if all are present. Any
 * missing child throws NullPointerException naming the first absent ID, so a binding that exists
 * always has every field set.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutBalancerTierDialogBinding {
  private final LinearLayout rootView;

  /**
   * Looked up by its own ID through rootView, separately from tierFilterLayout, so the edit field
   * must carry tier_filter_edit in the layout.
   */
  public final TextInputEditText tierFilterEdit;

  public final TextInputLayout tierFilterLayout;

  public final TextView tierGroupLabel;

  public final AppCompatSpinner tierGroupSpinner;

  /**
   * Bound by its own ID, apart from tierMoveDown and tierMoveUp. The cast requires the view under
   * tier_move_actions to be a LinearLayout.
   */
  public final LinearLayout tierMoveActions;

  public final MaterialButton tierMoveDown;

  public final MaterialButton tierMoveUp;

  private LayoutBalancerTierDialogBinding(LinearLayout rootView, TextInputEditText tierFilterEdit,
      TextInputLayout tierFilterLayout, TextView tierGroupLabel, AppCompatSpinner tierGroupSpinner,
      LinearLayout tierMoveActions, MaterialButton tierMoveDown, MaterialButton tierMoveUp) {
    this.rootView = rootView;
    this.tierFilterEdit = tierFilterEdit;
    this.tierFilterLayout = tierFilterLayout;
    this.tierGroupLabel = tierGroupLabel;
    this.tierGroupSpinner = tierGroupSpinner;
    this.tierMoveActions = tierMoveActions;
    this.tierMoveDown = tierMoveDown;
    this.tierMoveUp = tierMoveUp;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutBalancerTierDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated unattached and then added with addView only when attachToParent is true.
   * A true flag with a null parent throws.
   */
  public static LayoutBalancerTierDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_balancer_tier_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutBalancerTierDialogBinding bind(View rootView) {
    int id;
    missingId: {
      // Lookups run in field order, filter edit first. Each cast assumes the view in the layout
      // has exactly this type or a subtype; otherwise it throws ClassCastException rather than the
      // missing-ID error.
      id = R.id.tier_filter_edit;
      TextInputEditText tierFilterEdit = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (tierFilterEdit == null) {
        break missingId;
      }

      id = R.id.tier_filter_layout;
      TextInputLayout tierFilterLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (tierFilterLayout == null) {
        break missingId;
      }

      id = R.id.tier_group_label;
      TextView tierGroupLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tierGroupLabel == null) {
        break missingId;
      }

      id = R.id.tier_group_spinner;
      AppCompatSpinner tierGroupSpinner = (AppCompatSpinner) ViewBindings.findChildViewById(rootView, id);
      if (tierGroupSpinner == null) {
        break missingId;
      }

      id = R.id.tier_move_actions;
      LinearLayout tierMoveActions = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tierMoveActions == null) {
        break missingId;
      }

      id = R.id.tier_move_down;
      MaterialButton tierMoveDown = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (tierMoveDown == null) {
        break missingId;
      }

      id = R.id.tier_move_up;
      MaterialButton tierMoveUp = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (tierMoveUp == null) {
        break missingId;
      }

      return new LayoutBalancerTierDialogBinding((LinearLayout) rootView, tierFilterEdit,
          tierFilterLayout, tierGroupLabel, tierGroupSpinner, tierMoveActions, tierMoveDown,
          tierMoveUp);
    }
    // Only the first absent ID in lookup order appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
