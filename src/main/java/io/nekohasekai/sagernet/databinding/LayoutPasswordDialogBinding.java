/*
 * Wraps the layout_password_dialog layout, a ScrollView, and exposes its text input and message
 * text. Unlike the app ids used by the other bindings, both children are looked up by the platform
 * ids android.R.id.edit and android.R.id.message. The layout must therefore declare them with
 * those framework ids.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutPasswordDialogBinding {
  private final ScrollView rootView;

  public final TextInputEditText edit;

  public final TextView message;

  private LayoutPasswordDialogBinding(ScrollView rootView, TextInputEditText edit, TextView message) {
    this.rootView = rootView;
    this.edit = edit;
    this.message = message;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static LayoutPasswordDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutPasswordDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_password_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutPasswordDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = android.R.id.edit;
      TextInputEditText edit = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }
      id = android.R.id.message;
      TextView message = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }
      return new LayoutPasswordDialogBinding((ScrollView) rootView, edit, message);
    }
    // getResourceName turns the failing id into a package:type/entry name for the message, and it
    // runs only after a lookup returned null. The exception is an unchecked NullPointerException,
    // so callers need no throws clause.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
