/*
 * Binds the camera scanner layout: a FrameLayout root holding a CameraX PreviewView, a
 * ViewfinderView and two image buttons. Either inflate or bind returns an instance; bind requires
 * all four ids, checked in the order ivFlashlight, ivPhotoLibrary, previewView, viewfinderView,
 * and throws with the name of the first one missing.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.king.zxing.ViewfinderView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutScannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton ivFlashlight;

  @NonNull
  public final ImageButton ivPhotoLibrary;

  /**
   * The androidx.camera preview surface; the binding only exposes it, and connecting a camera is
   * left to the caller.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ViewfinderView viewfinderView;

  private LayoutScannerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton ivFlashlight,
      @NonNull ImageButton ivPhotoLibrary, @NonNull PreviewView previewView,
      @NonNull ViewfinderView viewfinderView) {
    this.rootView = rootView;
    this.ivFlashlight = ivFlashlight;
    this.ivPhotoLibrary = ivPhotoLibrary;
    this.previewView = previewView;
    this.viewfinderView = viewfinderView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is created unattached even when a parent is given, so the parent's layout params
    // apply without the inflater adding the view; attaching happens next, and only on request.
    View root = inflater.inflate(R.layout.layout_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutScannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Breaking out keeps id at the value that failed, which the code after the block turns into a
    // readable name.
    missingId: {
      id = R.id.ivFlashlight;
      ImageButton ivFlashlight = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (ivFlashlight == null) {
        break missingId;
      }

      id = R.id.ivPhotoLibrary;
      ImageButton ivPhotoLibrary = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (ivPhotoLibrary == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.viewfinderView;
      // ViewfinderView comes from the com.king.zxing library; the cast fails with
      // ClassCastException if the view under this id has another type.
      ViewfinderView viewfinderView = (ViewfinderView) ViewBindings.findChildViewById(rootView, id);
      if (viewfinderView == null) {
        break missingId;
      }

      return new LayoutScannerBinding((FrameLayout) rootView, ivFlashlight, ivPhotoLibrary,
          previewView, viewfinderView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
