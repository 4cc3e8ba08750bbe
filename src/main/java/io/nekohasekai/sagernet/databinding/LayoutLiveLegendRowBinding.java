/*
 * Binds the four id'd views of the layout_live_legend_row layout to non-null fields. inflate
 * inflates the layout and passes its root to bind, which finds each view by id and throws a
 * NullPointerException naming the first absent id. The root must be a LinearLayout, and
 * liveLegendDot is accepted as any view class because it is not cast.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutLiveLegendRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View liveLegendDot;

  @NonNull
  public final TextView liveLegendDown;

  @NonNull
  public final TextView liveLegendName;

  @NonNull
  public final TextView liveLegendUp;

  /**
   * Private, so instances come only from bind. liveLegendDown, liveLegendName and liveLegendUp
   * share the TextView type, so swapping their arguments in bind would still compile and bind the
   * wrong views.
   */
  private LayoutLiveLegendRowBinding(@NonNull LinearLayout rootView, @NonNull View liveLegendDot,
      @NonNull TextView liveLegendDown, @NonNull TextView liveLegendName,
      @NonNull TextView liveLegendUp) {
    this.rootView = rootView;
    this.liveLegendDot = liveLegendDot;
    this.liveLegendDown = liveLegendDown;
    this.liveLegendName = liveLegendName;
    this.liveLegendUp = liveLegendUp;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLiveLegendRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLiveLegendRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView, so bind always receives the row's own root. parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.layout_live_legend_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLiveLegendRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so a break leaves it naming the view that was not found. The
      // ids after that one are not checked.
      id = R.id.live_legend_dot;
      View liveLegendDot = ViewBindings.findChildViewById(rootView, id);
      if (liveLegendDot == null) {
        break missingId;
      }

      id = R.id.live_legend_down;
      TextView liveLegendDown = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveLegendDown == null) {
        break missingId;
      }

      id = R.id.live_legend_name;
      TextView liveLegendName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveLegendName == null) {
        break missingId;
      }

      id = R.id.live_legend_up;
      TextView liveLegendUp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveLegendUp == null) {
        break missingId;
      }

      return new LayoutLiveLegendRowBinding((LinearLayout) rootView, liveLegendDot, liveLegendDown,
          liveLegendName, liveLegendUp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
