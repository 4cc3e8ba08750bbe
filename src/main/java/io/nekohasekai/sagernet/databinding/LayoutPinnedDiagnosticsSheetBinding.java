/*
 * Exposes the save button, the platform list and the count tip of the
 * layout_pinned_diagnostics_sheet layout, which has a LinearLayout root. Both inflate overloads
 * funnel into bind, so a holder only ever exists once all three children have been found. The
 * fields are final and set once in the private constructor.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutPinnedDiagnosticsSheetBinding {
  private final LinearLayout rootView;

  public final MaterialButton btnSavePinned;

  public final RecyclerView recyclerPinnedPlatforms;

  public final TextView tvPinnedCountTip;

  private LayoutPinnedDiagnosticsSheetBinding(LinearLayout rootView,
      MaterialButton btnSavePinned, RecyclerView recyclerPinnedPlatforms,
      TextView tvPinnedCountTip) {
    this.rootView = rootView;
    this.btnSavePinned = btnSavePinned;
    this.recyclerPinnedPlatforms = recyclerPinnedPlatforms;
    this.tvPinnedCountTip = tvPinnedCountTip;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means the inflated root gets no layout params from a container until the
   * caller attaches it.
   */
  public static LayoutPinnedDiagnosticsSheetBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutPinnedDiagnosticsSheetBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_pinned_diagnostics_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order: button, recycler, tip. The int id is reassigned before each one,
   * so the throw after the block reports whichever lookup returned null first. For example, a
   * layout lacking only tv_pinned_count_tip yields an error naming that id.
   */
  public static LayoutPinnedDiagnosticsSheetBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btn_save_pinned;
      MaterialButton btnSavePinned = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnSavePinned == null) {
        break missingId;
      }
      id = R.id.recycler_pinned_platforms;
      RecyclerView recyclerPinnedPlatforms = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerPinnedPlatforms == null) {
        break missingId;
      }
      id = R.id.tv_pinned_count_tip;
      TextView tvPinnedCountTip = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPinnedCountTip == null) {
        break missingId;
      }
      return new LayoutPinnedDiagnosticsSheetBinding((LinearLayout) rootView, btnSavePinned,
          recyclerPinnedPlatforms, tvPinnedCountTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
