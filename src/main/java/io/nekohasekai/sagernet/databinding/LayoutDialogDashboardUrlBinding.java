/*
 * Binds the view tree of R.layout.layout_dialog_dashboard_url, whose root must be a
 * NestedScrollView, and holds typed references to six of its views. The view types are two
 * MaterialButtons, a MaterialCardView, a LinearLayout and two TextViews. inflate creates the tree
 * and passes its root to bind. bind is the only route to an instance and either finds every view
 * or throws naming the first one missing. Nothing here sets text or listeners; callers do that
 * through the public fields.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

/**
 * All fields are final and are set once from bind, so none is ever null on a live instance.
 */
public final class LayoutDialogDashboardUrlBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnAddDashboard;

  @NonNull
  public final MaterialButton btnCopySecret;

  @NonNull
  public final MaterialCardView cardClashApiInfo;

  @NonNull
  public final LinearLayout llDashboardItems;

  @NonNull
  public final TextView textApiEndpoint;

  @NonNull
  public final TextView textApiSecretMasked;

  /**
   * Private. The argument order must match the lookups in bind and the call that ends it.
   */
  private LayoutDialogDashboardUrlBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnAddDashboard, @NonNull MaterialButton btnCopySecret,
      @NonNull MaterialCardView cardClashApiInfo, @NonNull LinearLayout llDashboardItems,
      @NonNull TextView textApiEndpoint, @NonNull TextView textApiSecretMasked) {
    this.rootView = rootView;
    this.btnAddDashboard = btnAddDashboard;
    this.btnCopySecret = btnCopySecret;
    this.cardClashApiInfo = cardClashApiInfo;
    this.llDashboardItems = llDashboardItems;
    this.textApiEndpoint = textApiEndpoint;
    this.textApiSecretMasked = textApiSecretMasked;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDialogDashboardUrlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDialogDashboardUrlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater call and done below, so bind always gets the inflated
    // root itself. A given parent still shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.layout_dialog_dashboard_url, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDialogDashboardUrlBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each null lookup breaks out with id naming the missing view. If btn_copy_secret and
    // text_api_endpoint were both absent, id would hold R.id.btn_copy_secret, because lookups stop
    // at the first failure.
    missingId: {
      id = R.id.btn_add_dashboard;
      MaterialButton btnAddDashboard = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDashboard == null) {
        break missingId;
      }

      id = R.id.btn_copy_secret;
      MaterialButton btnCopySecret = ViewBindings.findChildViewById(rootView, id);
      if (btnCopySecret == null) {
        break missingId;
      }

      id = R.id.card_clash_api_info;
      MaterialCardView cardClashApiInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardClashApiInfo == null) {
        break missingId;
      }

      id = R.id.ll_dashboard_items;
      LinearLayout llDashboardItems = ViewBindings.findChildViewById(rootView, id);
      if (llDashboardItems == null) {
        break missingId;
      }

      id = R.id.text_api_endpoint;
      TextView textApiEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (textApiEndpoint == null) {
        break missingId;
      }

      id = R.id.text_api_secret_masked;
      TextView textApiSecretMasked = ViewBindings.findChildViewById(rootView, id);
      if (textApiSecretMasked == null) {
        break missingId;
      }

      // Reached only once all six lookups succeed. The cast throws ClassCastException if the root
      // is not a NestedScrollView.
      return new LayoutDialogDashboardUrlBinding((NestedScrollView) rootView, btnAddDashboard,
          btnCopySecret, cardClashApiInfo, llDashboardItems, textApiEndpoint, textApiSecretMasked);
    }
    // getResourceName gives the package:type/entry name for id, so the exception names the missing
    // layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
