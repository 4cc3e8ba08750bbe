/*
 * Binds the LinearLayout root of R.layout.layout_debug and holds typed references to its two
 * Button descendants. Both inflate overloads end in bind, which is the only place an instance is
 * built and which throws if either button is missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutDebugBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button debugCrash;

  @NonNull
  public final Button resetSettings;

  private LayoutDebugBinding(@NonNull LinearLayout rootView, @NonNull Button debugCrash,
      @NonNull Button resetSettings) {
    this.rootView = rootView;
    this.debugCrash = debugCrash;
    this.resetSettings = resetSettings;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand only when asked, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.layout_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDebugBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // If debug_crash is absent, the block ends with id at R.id.debug_crash and reset_settings is
    // never looked up.
    missingId: {
      id = R.id.debug_crash;
      Button debugCrash = ViewBindings.findChildViewById(rootView, id);
      if (debugCrash == null) {
        break missingId;
      }

      id = R.id.reset_settings;
      Button resetSettings = ViewBindings.findChildViewById(rootView, id);
      if (resetSettings == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new LayoutDebugBinding((LinearLayout) rootView, debugCrash, resetSettings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
