/*
 * Binds a progress list layout to typed fields: a LinearLayout with two text views and both a
 * circular and a linear progress indicator. The inflate overloads build the tree and pass its root
 * to bind. bind checks the four children in order and either builds an instance or throws naming
 * the first missing id. All fields and getRoot then refer to the one tree they were bound from.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutProgressListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nowTesting;

  @NonNull
  public final TextView progress;

  /**
   * A circular and a linear indicator are both bound and both required. This class sets neither
   * one's visibility, progress or indeterminate state; callers choose which to show.
   */
  @NonNull
  public final CircularProgressIndicator progressCircular;

  @NonNull
  public final LinearProgressIndicator progressLinear;

  private LayoutProgressListBinding(@NonNull LinearLayout rootView, @NonNull TextView nowTesting,
      @NonNull TextView progress, @NonNull CircularProgressIndicator progressCircular,
      @NonNull LinearProgressIndicator progressLinear) {
    this.rootView = rootView;
    this.nowTesting = nowTesting;
    this.progress = progress;
    this.progressCircular = progressCircular;
    this.progressLinear = progressLinear;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProgressListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProgressListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent only for building layout params; the root is added to parent by hand,
    // so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_progress_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProgressListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // id is set before each search, so breaking out on a null result leaves it naming the failed
    // view. If now_testing is missing, id is R.id.now_testing and the other three are never
    // searched.
    missingId: {
      id = R.id.now_testing;
      TextView nowTesting = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nowTesting == null) {
        break missingId;
      }

      // Despite the name, the view under this id is cast to TextView, not to a progress indicator,
      // so the layout must declare a text view here.
      id = R.id.progress;
      TextView progress = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_circular;
      CircularProgressIndicator progressCircular = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
        break missingId;
      }

      id = R.id.progress_linear;
      LinearProgressIndicator progressLinear = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressLinear == null) {
        break missingId;
      }

      // nowTesting and progress are both TextViews, so their argument order must match the
      // constructor or they are swapped with no compile error.
      return new LayoutProgressListBinding((LinearLayout) rootView, nowTesting, progress,
          progressCircular, progressLinear);
    }
    // Converts the failed numeric id into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
