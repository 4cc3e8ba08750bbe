/*
 * Binds the profile selection screen to typed fields: a CoordinatorLayout root holding a fragment
 * container and a bottom bar with a selected-count readout and a confirm button. The inflate
 * overloads build the tree and pass its root to bind. bind looks up each child in a fixed order
 * and either builds an instance or throws naming the first missing id. The root appears twice on
 * an instance, through getRoot and through profileSelectRoot, and both are the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutProfileSelectBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView bottomBar;

  @NonNull
  public final LinearLayout bottomBarContent;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final FrameLayout fragmentHolder;

  /**
   * Always the same object as rootView. bind takes it from the root itself instead of searching
   * for it, so it can never be reported missing.
   */
  @NonNull
  public final CoordinatorLayout profileSelectRoot;

  @NonNull
  public final ImageView selectedCountArrow;

  @NonNull
  public final LinearLayout selectedCountContainer;

  @NonNull
  public final TextView selectedCountText;

  private LayoutProfileSelectBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView bottomBar, @NonNull LinearLayout bottomBarContent,
      @NonNull MaterialButton btnConfirm, @NonNull FrameLayout fragmentHolder,
      @NonNull CoordinatorLayout profileSelectRoot, @NonNull ImageView selectedCountArrow,
      @NonNull LinearLayout selectedCountContainer, @NonNull TextView selectedCountText) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.bottomBarContent = bottomBarContent;
    this.btnConfirm = btnConfirm;
    this.fragmentHolder = fragmentHolder;
    this.profileSelectRoot = profileSelectRoot;
    this.selectedCountArrow = selectedCountArrow;
    this.selectedCountContainer = selectedCountContainer;
    this.selectedCountText = selectedCountText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProfileSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with attachToRoot false, so layout params are built for parent but the
    // layout's own root is what gets returned and bound.
    View root = inflater.inflate(R.layout.layout_profile_select, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView fails on a null reference.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileSelectBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // id is set before each search, so a null result breaks out here with id naming the view that
    // failed. Lookups after the failed one are skipped.
    missingId: {
      id = R.id.bottom_bar;
      MaterialCardView bottomBar = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.bottom_bar_content;
      LinearLayout bottomBarContent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomBarContent == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      MaterialButton btnConfirm = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.fragment_holder;
      FrameLayout fragmentHolder = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      // No search and no null check: the root carries this id, so the root is cast directly. A
      // root of any type other than CoordinatorLayout fails with ClassCastException.
      CoordinatorLayout profileSelectRoot = (CoordinatorLayout) rootView;

      id = R.id.selected_count_arrow;
      ImageView selectedCountArrow = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (selectedCountArrow == null) {
        break missingId;
      }

      id = R.id.selected_count_container;
      LinearLayout selectedCountContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (selectedCountContainer == null) {
        break missingId;
      }

      id = R.id.selected_count_text;
      TextView selectedCountText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (selectedCountText == null) {
        break missingId;
      }

      // The root is passed both as rootView and as profileSelectRoot. Argument order must match
      // the constructor, because the two LinearLayout parameters could be swapped without a
      // compile error.
      return new LayoutProfileSelectBinding((CoordinatorLayout) rootView, bottomBar,
          bottomBarContent, btnConfirm, fragmentHolder, profileSelectRoot, selectedCountArrow,
          selectedCountContainer, selectedCountText);
    }
    // Resolves the failed numeric id into its resource name, so the NullPointerException message
    // says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
