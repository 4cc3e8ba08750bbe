/*
 * Binds the view tree of R.layout.layout_custom_icon, whose root must be a ScrollView, and holds
 * typed references to nine views found under that root. Both inflate overloads build the tree and
 * then pass its root to bind. bind is the only place an instance is made. It either returns a
 * binding in which every field is set, or throws naming the first view it could not find. Callers
 * read the fields and getRoot and never change the references afterwards.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import io.nekohasekai.sagernet.R;

/**
 * Instances come only from bind, so every public field points at a view that was present under the
 * root when the binding was made. The fields are final and are never reassigned.
 */
public final class LayoutCustomIconBinding {
  /**
   * Private and returned by getRoot, so callers get the root already typed as a ScrollView without
   * casting.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnApplyPack;

  @NonNull
  public final Button btnImportPack;

  @NonNull
  public final Button btnResetDefault;

  @NonNull
  public final MaterialCardView cardSimulatedTile;

  @NonNull
  public final ShapeableImageView ivAppIconPreview;

  @NonNull
  public final ImageView ivSimulatedTileIcon;

  @NonNull
  public final LinearLayout layoutSimulatedTileContent;

  @NonNull
  public final TextView tvSimulatedTileName;

  @NonNull
  public final TextView tvSimulatedTileState;

  /**
   * Private, so the only way to get an instance is through bind, either called directly or reached
   * from inflate.
   */
  private LayoutCustomIconBinding(@NonNull ScrollView rootView, @NonNull Button btnApplyPack,
      @NonNull Button btnImportPack, @NonNull Button btnResetDefault,
      @NonNull MaterialCardView cardSimulatedTile, @NonNull ShapeableImageView ivAppIconPreview,
      @NonNull ImageView ivSimulatedTileIcon, @NonNull LinearLayout layoutSimulatedTileContent,
      @NonNull TextView tvSimulatedTileName, @NonNull TextView tvSimulatedTileState) {
    this.rootView = rootView;
    this.btnApplyPack = btnApplyPack;
    this.btnImportPack = btnImportPack;
    this.btnResetDefault = btnResetDefault;
    this.cardSimulatedTile = cardSimulatedTile;
    this.ivAppIconPreview = ivAppIconPreview;
    this.ivSimulatedTileIcon = ivSimulatedTileIcon;
    this.layoutSimulatedTileContent = layoutSimulatedTileContent;
    this.tvSimulatedTileName = tvSimulatedTileName;
    this.tvSimulatedTileState = tvSimulatedTileState;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCustomIconBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so nothing is attached and the inflater has no parent from which
    // to build layout parameters for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCustomIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. Attaching is done by hand below, so bind always
    // receives the inflated root itself. A given parent still lets the inflater build matching
    // layout parameters.
    View root = inflater.inflate(R.layout.layout_custom_icon, parent, false);
    // A true value needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCustomIconBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block with id still holding the view that was not
    // found. Only the return inside the block avoids the throw below. Lookups run in the order
    // shown, so the first absent view is the one reported. For example, if btn_import_pack and
    // tv_simulated_tile_name are both absent, the block ends with id at R.id.btn_import_pack.
    missingId: {
      id = R.id.btn_apply_pack;
      Button btnApplyPack = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPack == null) {
        break missingId;
      }

      id = R.id.btn_import_pack;
      Button btnImportPack = ViewBindings.findChildViewById(rootView, id);
      if (btnImportPack == null) {
        break missingId;
      }

      id = R.id.btn_reset_default;
      Button btnResetDefault = ViewBindings.findChildViewById(rootView, id);
      if (btnResetDefault == null) {
        break missingId;
      }

      id = R.id.card_simulated_tile;
      MaterialCardView cardSimulatedTile = ViewBindings.findChildViewById(rootView, id);
      if (cardSimulatedTile == null) {
        break missingId;
      }

      id = R.id.iv_app_icon_preview;
      ShapeableImageView ivAppIconPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIconPreview == null) {
        break missingId;
      }

      id = R.id.iv_simulated_tile_icon;
      ImageView ivSimulatedTileIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSimulatedTileIcon == null) {
        break missingId;
      }

      id = R.id.layout_simulated_tile_content;
      LinearLayout layoutSimulatedTileContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutSimulatedTileContent == null) {
        break missingId;
      }

      id = R.id.tv_simulated_tile_name;
      TextView tvSimulatedTileName = ViewBindings.findChildViewById(rootView, id);
      if (tvSimulatedTileName == null) {
        break missingId;
      }

      id = R.id.tv_simulated_tile_state;
      TextView tvSimulatedTileState = ViewBindings.findChildViewById(rootView, id);
      if (tvSimulatedTileState == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. The cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new LayoutCustomIconBinding((ScrollView) rootView, btnApplyPack, btnImportPack,
          btnResetDefault, cardSimulatedTile, ivAppIconPreview, ivSimulatedTileIcon,
          layoutSimulatedTileContent, tvSimulatedTileName, tvSimulatedTileState);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // names the layout entry rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
