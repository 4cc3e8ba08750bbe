/*
 * Binds the config settings layout, whose LinearLayout root holds a single FragmentContainerView
 * for settings. inflate creates the tree from R.layout.layout_config_settings and passes it to
 * bind. bind returns a binding only when that child is found.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentContainerView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutConfigSettingsBinding {
  private final LinearLayout rootView;

  public final FragmentContainerView settings;

  private LayoutConfigSettingsBinding(LinearLayout rootView, FragmentContainerView settings) {
    this.rootView = rootView;
    this.settings = settings;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutConfigSettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only for layout parameters during inflation and, when attachToParent is true,
   * for addView. A null parent with true throws.
   */
  public static LayoutConfigSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_config_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutConfigSettingsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.settings;
      FragmentContainerView settings = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new LayoutConfigSettingsBinding((LinearLayout) rootView, settings);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
