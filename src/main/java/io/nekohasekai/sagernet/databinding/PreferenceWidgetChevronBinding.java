/*
 * Wraps the preference_widget_chevron layout, whose root is a single ImageView. No child lookups
 * are made: bind casts the root and passes it as both rootView and widgetChevron, so the two
 * fields refer to the same view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

public final class PreferenceWidgetChevronBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView widgetChevron;

  private PreferenceWidgetChevronBinding(@NonNull ImageView rootView,
      @NonNull ImageView widgetChevron) {
    this.rootView = rootView;
    this.widgetChevron = widgetChevron;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public ImageView getRootView() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetChevronBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWidgetChevronBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params, then attached by hand only if attachToParent is
    // true.
    View root = inflater.inflate(R.layout.preference_widget_chevron, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetChevronBinding bind(@NonNull View rootView) {
    // Without this guard a null root would pass both casts, because casting null never fails, and
    // produce a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type throws ClassCastException here.
    return new PreferenceWidgetChevronBinding((ImageView) rootView, (ImageView) rootView);
  }
}
