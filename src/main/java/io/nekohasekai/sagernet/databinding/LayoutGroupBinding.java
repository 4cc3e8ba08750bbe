/*
 * Binds the group list screen: a CoordinatorLayout root holding a SmoothFastScrollRecyclerView and
 * a TextView. inflate builds R.layout.layout_group and passes the root to bind, which resolves the
 * two children and builds the binding only when both exist. A missing child ends binding with a
 * NullPointerException naming its id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

import androidx.viewbinding.ViewBindings;

public final class LayoutGroupBinding implements ViewBinding {
  /**
   * Private root exposed through getRoot, typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView emptyGroupSearchText;

  @NonNull
  public final SmoothFastScrollRecyclerView groupList;

  private LayoutGroupBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView emptyGroupSearchText,
      @NonNull SmoothFastScrollRecyclerView groupList) {
    this.rootView = rootView;
    this.emptyGroupSearchText = emptyGroupSearchText;
    this.groupList = groupList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; parent must be non-null when attachToParent is true, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.layout_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGroupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // If empty_group_search_text is missing, the block exits before group_list is looked up, so
    // only the first missing id is ever reported.
    missingId: {
      id = R.id.empty_group_search_text;
      TextView emptyGroupSearchText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyGroupSearchText == null) {
        break missingId;
      }

      id = R.id.group_list;
      SmoothFastScrollRecyclerView groupList = (SmoothFastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (groupList == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the top view is not a CoordinatorLayout.
      return new LayoutGroupBinding((CoordinatorLayout) rootView, emptyGroupSearchText, groupList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
