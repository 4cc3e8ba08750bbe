/*
 * Wraps the preference_dropdown_reselectable layout, whose FrameLayout root must contain a
 * ReselectableSpinner with id spinner. Both inflate overloads go through bind, which throws if
 * that child is missing, so spinner is set in every returned instance.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.ReselectableSpinner;

import androidx.viewbinding.ViewBindings;

public final class PreferenceDropdownReselectableBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ReselectableSpinner spinner;

  private PreferenceDropdownReselectableBinding(@NonNull FrameLayout rootView,
      @NonNull ReselectableSpinner spinner) {
    this.rootView = rootView;
    this.spinner = spinner;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public FrameLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static PreferenceDropdownReselectableBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceDropdownReselectableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. The root is attached afterwards when asked, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.preference_dropdown_reselectable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceDropdownReselectableBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // There is a single lookup here. On null, control leaves the block with id still R.id.spinner,
    // so the error names it.
    missingId: {
      id = R.id.spinner;
      ReselectableSpinner spinner = (ReselectableSpinner) ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails here with ClassCastException.
      return new PreferenceDropdownReselectableBinding((FrameLayout) rootView, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
