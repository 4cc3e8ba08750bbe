/*
 * Inflates or wraps the placeholder layout and exposes its message text and settings button as
 * typed fields. Both inflate overloads end in bind. bind looks up each child by id, reports the
 * first absent one by its resource name, and casts the root to LinearLayout. The constructor is
 * private, so every instance comes from bind with both views already checked for presence.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class LayoutAppPlaceholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final MaterialButton openSettings;

  private LayoutAppPlaceholderBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyMessage,
      @NonNull MaterialButton openSettings) {
    this.rootView = rootView;
    this.emptyMessage = emptyMessage;
    this.openSettings = openSettings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no parent to build layout params from, so
    // the inflater does not apply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent gives the root layout params that match the parent, but passing
    // false means it is never attached here; attachment happens below and only when asked. If
    // attachToParent is true while parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_app_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppPlaceholderBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.empty_message;
      // findChildViewById searches the root's descendants, so a match on the root's own id is
      // never returned.
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.open_settings;
      MaterialButton openSettings = ViewBindings.findChildViewById(rootView, id);
      if (openSettings == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, only after both children
      // were found.
      return new LayoutAppPlaceholderBinding((LinearLayout) rootView, emptyMessage, openSettings);
    }
    // getResourceName returns a package:type/entry name, so the message names the absent view
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
