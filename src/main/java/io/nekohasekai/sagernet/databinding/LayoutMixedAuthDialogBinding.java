/*
 * Holds typed references to the password and username text fields of the layout_mixed_auth_dialog
 * layout, whose root is a LinearLayout. Callers either inflate the layout through one of the
 * inflate overloads or hand an existing root to bind. Both paths end in bind, which looks up each
 * child by id and either builds the holder or throws naming the first id whose lookup returned
 * null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutMixedAuthDialogBinding {
  private final LinearLayout rootView;

  public final TextInputEditText mixedPasswordEdit;

  public final TextInputEditText mixedUsernameEdit;

  private LayoutMixedAuthDialogBinding(LinearLayout rootView, TextInputEditText mixedPasswordEdit,
      TextInputEditText mixedUsernameEdit) {
    this.rootView = rootView;
    this.mixedPasswordEdit = mixedPasswordEdit;
    this.mixedUsernameEdit = mixedUsernameEdit;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutMixedAuthDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutMixedAuthDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent supply layout params, and the
    // view is then added by hand only when asked. This means parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.layout_mixed_auth_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutMixedAuthDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.mixed_password_edit;
      TextInputEditText mixedPasswordEdit = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (mixedPasswordEdit == null) {
        break missingId;
      }
      id = R.id.mixed_username_edit;
      TextInputEditText mixedUsernameEdit = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (mixedUsernameEdit == null) {
        break missingId;
      }
      return new LayoutMixedAuthDialogBinding((LinearLayout) rootView, mixedPasswordEdit,
          mixedUsernameEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
