/*
 * Binds the balancer settings screen: a LinearLayout root with one FragmentContainerView for the
 * settings content. inflate creates the tree and delegates to bind, which throws
 * NullPointerException naming settings when that child is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentContainerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutBalancerSettingsBinding {
  private final LinearLayout rootView;

  public final FragmentContainerView settings;

  private LayoutBalancerSettingsBinding(LinearLayout rootView, FragmentContainerView settings) {
    this.rootView = rootView;
    this.settings = settings;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutBalancerSettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is always inflated detached and added to parent only when asked, so bind sees the
   * same view either way.
   */
  public static LayoutBalancerSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_balancer_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutBalancerSettingsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.settings;
      FragmentContainerView settings = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      return new LayoutBalancerSettingsBinding((LinearLayout) rootView, settings);
    }
    // Builds the message from the resource name of the missing ID, so the failure names the view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
