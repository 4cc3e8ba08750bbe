/*
 * Binds the chain settings screen: a fast-scrolling RecyclerView for the configuration list, a
 * LinearLayout cell, and a FragmentContainerView for settings. inflate creates the tree from
 * R.layout.layout_chain_settings and hands it to bind. bind checks configuration_list, list_cell
 * and settings in that order and constructs the binding only when all three exist.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentContainerView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

import androidx.viewbinding.ViewBindings;

public final class LayoutChainSettingsBinding {
  private final LinearLayout rootView;

  /**
   * Typed as SmoothFastScrollRecyclerView, so the view under configuration_list in the layout must
   * be that class or the cast in bind fails.
   */
  public final SmoothFastScrollRecyclerView configurationList;

  public final LinearLayout listCell;

  public final FragmentContainerView settings;

  private LayoutChainSettingsBinding(LinearLayout rootView,
      SmoothFastScrollRecyclerView configurationList, LinearLayout listCell,
      FragmentContainerView settings) {
    this.rootView = rootView;
    this.configurationList = configurationList;
    this.listCell = listCell;
    this.settings = settings;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutChainSettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent gives layout parameters during inflation. It is also the target of addView when
   * attachToParent is true, so it must be non-null then.
   */
  public static LayoutChainSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_chain_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutChainSettingsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.configuration_list;
      SmoothFastScrollRecyclerView configurationList = (SmoothFastScrollRecyclerView) ViewBindings.findChildViewById(rootView,
          id);
      if (configurationList == null) {
        break missingId;
      }

      id = R.id.list_cell;
      LinearLayout listCell = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (listCell == null) {
        break missingId;
      }

      id = R.id.settings;
      FragmentContainerView settings = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      return new LayoutChainSettingsBinding((LinearLayout) rootView, configurationList, listCell,
          settings);
    }
    // If configuration_list and settings are both absent, the message names configuration_list,
    // the first ID checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
