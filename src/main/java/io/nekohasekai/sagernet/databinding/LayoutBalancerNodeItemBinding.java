/*
 * Wraps one inflated row layout and holds typed references to its eight child views, so callers
 * can set text, icons and listeners without repeated lookups. Either inflate overload builds the
 * view tree from R.layout.layout_balancer_node_item and hands it to bind. bind finds each child by
 * ID in a fixed order and only then calls the private constructor. A binding is built only after
 * every child was found, so none of the public fields is ever null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutBalancerNodeItemBinding {
  /**
   * Root of the row. bind casts the passed view to LinearLayout, so a root of any other type ends
   * in ClassCastException.
   */
  private final LinearLayout rootView;

  public final ImageView dragHandle;

  public final TextView nodeGroupMeta;

  public final TextView nodeName;

  public final TextView nodeProtocol;

  public final TextView nodeStatus;

  public final TextView priorityIndex;

  public final ImageButton removeButton;

  public final TextView tierBadge;

  private LayoutBalancerNodeItemBinding(LinearLayout rootView, ImageView dragHandle,
      TextView nodeGroupMeta, TextView nodeName, TextView nodeProtocol, TextView nodeStatus,
      TextView priorityIndex, ImageButton removeButton, TextView tierBadge) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.nodeGroupMeta = nodeGroupMeta;
    this.nodeName = nodeName;
    this.nodeProtocol = nodeProtocol;
    this.nodeStatus = nodeStatus;
    this.priorityIndex = priorityIndex;
    this.removeButton = removeButton;
    this.tierBadge = tierBadge;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutBalancerNodeItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false so that parent only supplies layout parameters, then adds
   * the root by hand. When attachToParent is true, parent must not be null or addView throws.
   */
  public static LayoutBalancerNodeItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_balancer_node_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutBalancerNodeItemBinding bind(View rootView) {
    // Holds the ID of the lookup in progress, so the code after the labeled block can name
    // whichever view was missing.
    int id;
    // Each failed lookup breaks out of this block. If both drag_handle and tier_badge are absent,
    // only drag_handle is reported because it is checked first.
    missingId: {
      id = R.id.drag_handle;
      ImageView dragHandle = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.node_group_meta;
      TextView nodeGroupMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nodeGroupMeta == null) {
        break missingId;
      }

      id = R.id.node_name;
      TextView nodeName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.node_protocol;
      TextView nodeProtocol = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nodeProtocol == null) {
        break missingId;
      }

      id = R.id.node_status;
      TextView nodeStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nodeStatus == null) {
        break missingId;
      }

      id = R.id.priority_index;
      TextView priorityIndex = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (priorityIndex == null) {
        break missingId;
      }

      id = R.id.remove_button;
      ImageButton removeButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.tier_badge;
      TextView tierBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tierBadge == null) {
        break missingId;
      }

      return new LayoutBalancerNodeItemBinding((LinearLayout) rootView, dragHandle, nodeGroupMeta,
          nodeName, nodeProtocol, nodeStatus, priorityIndex, removeButton, tierBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
