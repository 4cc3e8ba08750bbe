/*
 * Binds the LinearLayout root of R.layout.layout_dialog_group_user_agent and holds typed
 * references to a TextInputEditText, an AppCompatSpinner and a SwitchMaterial under it. inflate
 * creates the tree and passes the root to bind. bind looks up the three views in turn and either
 * builds the instance or throws naming the first one missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

/**
 * Its fields are final and set once from bind, so an instance always holds all three views. The
 * class sets no listeners or values on them.
 */
public final class LayoutDialogGroupUserAgentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editUserAgent;

  @NonNull
  public final AppCompatSpinner spinnerUaPresets;

  @NonNull
  public final SwitchMaterial switchLockUserAgent;

  private LayoutDialogGroupUserAgentBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editUserAgent, @NonNull AppCompatSpinner spinnerUaPresets,
      @NonNull SwitchMaterial switchLockUserAgent) {
    this.rootView = rootView;
    this.editUserAgent = editUserAgent;
    this.spinnerUaPresets = spinnerUaPresets;
    this.switchLockUserAgent = switchLockUserAgent;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDialogGroupUserAgentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDialogGroupUserAgentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater. The root is added by hand when it is true,
    // which then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_dialog_group_user_agent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDialogGroupUserAgentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A null lookup breaks out with id holding that view's id. For example, a missing
    // spinner_ua_presets ends the block with id at R.id.spinner_ua_presets, and
    // switch_lock_user_agent is never searched.
    missingId: {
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

      id = R.id.switch_lock_user_agent;
      SwitchMaterial switchLockUserAgent = ViewBindings.findChildViewById(rootView, id);
      if (switchLockUserAgent == null) {
        break missingId;
      }

      // Runs only after all three views are found. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new LayoutDialogGroupUserAgentBinding((LinearLayout) rootView, editUserAgent,
          spinnerUaPresets, switchLockUserAgent);
    }
    // getResourceName converts the numeric id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
