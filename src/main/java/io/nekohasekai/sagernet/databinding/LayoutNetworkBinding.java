/*
 * Binds the layout_network layout, a NestedScrollView holding three LinearLayout groups, to a
 * holder that exposes those groups as fields. Both inflate overloads route through bind. It
 * resolves advanced_tools, common_tools and more_tools in that order and stops at the first one
 * whose lookup returns null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutNetworkBinding {
  private final NestedScrollView rootView;

  public final LinearLayout advancedTools;

  public final LinearLayout commonTools;

  public final LinearLayout moreTools;

  private LayoutNetworkBinding(NestedScrollView rootView, LinearLayout advancedTools,
      LinearLayout commonTools, LinearLayout moreTools) {
    this.rootView = rootView;
    this.advancedTools = advancedTools;
    this.commonTools = commonTools;
    this.moreTools = moreTools;
  }

  public NestedScrollView getRoot() {
    return rootView;
  }

  public static LayoutNetworkBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutNetworkBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutNetworkBinding bind(View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still
    // holding the id that failed. If both common_tools and more_tools are absent, only
    // common_tools is reported.
    missingId: {
      id = R.id.advanced_tools;
      LinearLayout advancedTools = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (advancedTools == null) {
        break missingId;
      }
      id = R.id.common_tools;
      LinearLayout commonTools = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (commonTools == null) {
        break missingId;
      }
      id = R.id.more_tools;
      LinearLayout moreTools = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (moreTools == null) {
        break missingId;
      }
      // The root itself is cast here, so a root that is not a NestedScrollView fails with
      // ClassCastException rather than the missing-view error.
      return new LayoutNetworkBinding((NestedScrollView) rootView, advancedTools, commonTools,
          moreTools);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
