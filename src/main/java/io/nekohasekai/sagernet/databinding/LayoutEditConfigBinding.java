/*
 * Binds the config editor layout, holding the four action icons, the TextProcessor editor, its
 * TextScroller, the ExtendedKeyboard and the keyboard container. inflate builds
 * R.layout.layout_edit_config and passes the root to bind, which resolves each id in order and
 * casts it. Only a complete set reaches the private constructor. A missing view stops binding with
 * a NullPointerException naming the id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.blacksquircle.ui.editorkit.widget.TextProcessor;
import com.blacksquircle.ui.editorkit.widget.TextScroller;

import io.nekohasekai.sagernet.R;

import moe.landaro.nb4a.ui.ExtendedKeyboard;

import androidx.viewbinding.ViewBindings;

public final class LayoutEditConfigBinding implements ViewBinding {
  @NonNull
  public final ImageView actionFormat;

  @NonNull
  public final ImageView actionRedo;

  @NonNull
  public final ImageView actionTab;

  @NonNull
  public final ImageView actionUndo;

  @NonNull
  public final TextProcessor editor;

  @NonNull
  public final ExtendedKeyboard extendedKeyboard;

  @NonNull
  public final LinearLayout keyboardContainer;

  @NonNull
  public final TextScroller scroller;

  /**
   * Private root returned by getRoot; it is not looked up by id but only cast from the view given
   * to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only bind calls this, so all eight child fields are set from lookups that returned non-null.
   */
  private LayoutEditConfigBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionFormat,
      @NonNull ImageView actionRedo, @NonNull ImageView actionTab, @NonNull ImageView actionUndo,
      @NonNull TextProcessor editor, @NonNull ExtendedKeyboard extendedKeyboard,
      @NonNull LinearLayout keyboardContainer, @NonNull TextScroller scroller) {
    this.rootView = rootView;
    this.actionFormat = actionFormat;
    this.actionRedo = actionRedo;
    this.actionTab = actionTab;
    this.actionUndo = actionUndo;
    this.editor = editor;
    this.extendedKeyboard = extendedKeyboard;
    this.keyboardContainer = keyboardContainer;
    this.scroller = scroller;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent for layout parameters but never attaches there; attachment is left to
    // the explicit addView.
    View root = inflater.inflate(R.layout.layout_edit_config, parent, false);
    // parent must be non-null when this flag is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditConfigBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still holding the id that failed; for
    // example, if action_format and action_redo resolve but action_tab does not, the message names
    // action_tab and the remaining five lookups never run.
    missingId: {
      id = R.id.action_format;
      ImageView actionFormat = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionFormat == null) {
        break missingId;
      }

      id = R.id.action_redo;
      ImageView actionRedo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionRedo == null) {
        break missingId;
      }

      id = R.id.action_tab;
      ImageView actionTab = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionTab == null) {
        break missingId;
      }

      id = R.id.action_undo;
      ImageView actionUndo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (actionUndo == null) {
        break missingId;
      }

      id = R.id.editor;
      // This cast and the ones for the keyboard and scroller throw ClassCastException if the
      // layout declares a different class under these ids, such as a plain EditText for editor.
      TextProcessor editor = (TextProcessor) ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      id = R.id.extended_keyboard;
      ExtendedKeyboard extendedKeyboard = (ExtendedKeyboard) ViewBindings.findChildViewById(rootView, id);
      if (extendedKeyboard == null) {
        break missingId;
      }

      id = R.id.keyboard_container;
      LinearLayout keyboardContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (keyboardContainer == null) {
        break missingId;
      }

      id = R.id.scroller;
      TextScroller scroller = (TextScroller) ViewBindings.findChildViewById(rootView, id);
      if (scroller == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the root must be a LinearLayout for this
      // cast.
      return new LayoutEditConfigBinding((LinearLayout) rootView, actionFormat, actionRedo,
          actionTab, actionUndo, editor, extendedKeyboard, keyboardContainer, scroller);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
