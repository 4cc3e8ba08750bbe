/*
 * Binds the list preference layout, holding its header text and the RecyclerView of nodes. inflate
 * builds the tree from R.layout.layout_balancer_node_list_pref and passes it to bind. bind looks
 * up both children, header first, and only then constructs the binding, so neither field is ever
 * null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutBalancerNodeListPrefBinding {
  private final LinearLayout rootView;

  public final TextView nodeListHeader;

  public final RecyclerView nodeRecyclerView;

  private LayoutBalancerNodeListPrefBinding(LinearLayout rootView, TextView nodeListHeader,
      RecyclerView nodeRecyclerView) {
    this.rootView = rootView;
    this.nodeListHeader = nodeListHeader;
    this.nodeRecyclerView = nodeRecyclerView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutBalancerNodeListPrefBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent false inflates without parent layout parameters. Passing
   * true with a null parent fails at addView.
   */
  public static LayoutBalancerNodeListPrefBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_balancer_node_list_pref, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutBalancerNodeListPrefBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.node_list_header;
      TextView nodeListHeader = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nodeListHeader == null) {
        break missingId;
      }

      id = R.id.node_recycler_view;
      RecyclerView nodeRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (nodeRecyclerView == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded. The root cast requires the layout's top view to
      // be a LinearLayout.
      return new LayoutBalancerNodeListPrefBinding((LinearLayout) rootView, nodeListHeader,
          nodeRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
