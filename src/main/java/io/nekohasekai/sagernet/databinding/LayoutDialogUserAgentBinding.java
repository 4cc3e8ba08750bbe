/*
 * Binds the LinearLayout root of R.layout.layout_dialog_user_agent and holds typed references to a
 * CheckBox, a TextInputEditText and an AppCompatSpinner. inflate builds the tree and hands its
 * root to bind. bind finds each view in order and either returns a complete binding or throws
 * naming the first missing view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

/**
 * edit_user_agent and spinner_ua_presets are the same ids that LayoutDialogGroupUserAgentBinding
 * looks up. Each bind searches only under the root it is given, so the two bindings never share
 * views.
 */
public final class LayoutDialogUserAgentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbUpdateAllSubs;

  @NonNull
  public final TextInputEditText editUserAgent;

  @NonNull
  public final AppCompatSpinner spinnerUaPresets;

  private LayoutDialogUserAgentBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox cbUpdateAllSubs, @NonNull TextInputEditText editUserAgent,
      @NonNull AppCompatSpinner spinnerUaPresets) {
    this.rootView = rootView;
    this.cbUpdateAllSubs = cbUpdateAllSubs;
    this.editUserAgent = editUserAgent;
    this.spinnerUaPresets = spinnerUaPresets;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDialogUserAgentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDialogUserAgentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled after inflation, so a true value needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_dialog_user_agent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDialogUserAgentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each null lookup leaves the block with id naming the missing view. cb_update_all_subs is
    // checked first, so if it is absent nothing else is looked up.
    missingId: {
      id = R.id.cb_update_all_subs;
      CheckBox cbUpdateAllSubs = ViewBindings.findChildViewById(rootView, id);
      if (cbUpdateAllSubs == null) {
        break missingId;
      }

      id = R.id.edit_user_agent;
      TextInputEditText editUserAgent = ViewBindings.findChildViewById(rootView, id);
      if (editUserAgent == null) {
        break missingId;
      }

      id = R.id.spinner_ua_presets;
      AppCompatSpinner spinnerUaPresets = ViewBindings.findChildViewById(rootView, id);
      if (spinnerUaPresets == null) {
        break missingId;
      }

      // Built only after all three views are found. The root must be a LinearLayout, or this cast
      // throws ClassCastException.
      return new LayoutDialogUserAgentBinding((LinearLayout) rootView, cbUpdateAllSubs,
          editUserAgent, spinnerUaPresets);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
