/*
 * Binds one asset card showing a name, status text and an active badge, with a set-active button,
 * an update button and a linear progress indicator. bind resolves the six children in order and
 * takes the card root itself as content midway. A wrong root type is therefore reported only after
 * the first four children were found. Any absent child ends bind with an exception naming its
 * resource id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

public final class LayoutAssetItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView assetActiveBadge;

  @NonNull
  public final TextView assetName;

  @NonNull
  public final TextView assetStatus;

  @NonNull
  public final MaterialButton btnSetActive;

  @NonNull
  public final MaterialCardView content;

  @NonNull
  public final MaterialButton rulesUpdate;

  @NonNull
  public final LinearProgressIndicator subscriptionUpdateProgress;

  /**
   * The arguments come from bind already checked; content is the same object as rootView.
   */
  private LayoutAssetItemBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView assetActiveBadge, @NonNull TextView assetName,
      @NonNull TextView assetStatus, @NonNull MaterialButton btnSetActive,
      @NonNull MaterialCardView content, @NonNull MaterialButton rulesUpdate,
      @NonNull LinearProgressIndicator subscriptionUpdateProgress) {
    this.rootView = rootView;
    this.assetActiveBadge = assetActiveBadge;
    this.assetName = assetName;
    this.assetStatus = assetStatus;
    this.btnSetActive = btnSetActive;
    this.content = content;
    this.rulesUpdate = rulesUpdate;
    this.subscriptionUpdateProgress = subscriptionUpdateProgress;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAssetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAssetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the card is added to it below only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_asset_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAssetItemBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.asset_active_badge;
      // Each lookup searches below the root card, and the generic result is cast to the declared
      // type on assignment, so a view of the wrong class at an id throws ClassCastException.
      TextView assetActiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (assetActiveBadge == null) {
        break missingId;
      }

      id = R.id.asset_name;
      TextView assetName = ViewBindings.findChildViewById(rootView, id);
      if (assetName == null) {
        break missingId;
      }

      id = R.id.asset_status;
      TextView assetStatus = ViewBindings.findChildViewById(rootView, id);
      if (assetStatus == null) {
        break missingId;
      }

      id = R.id.btn_set_active;
      MaterialButton btnSetActive = ViewBindings.findChildViewById(rootView, id);
      if (btnSetActive == null) {
        break missingId;
      }

      // This cast has no null check. A root that is not a MaterialCardView throws
      // ClassCastException here, after the first four lookups succeeded and before rules_update is
      // checked.
      MaterialCardView content = (MaterialCardView) rootView;

      id = R.id.rules_update;
      MaterialButton rulesUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rulesUpdate == null) {
        break missingId;
      }

      id = R.id.subscription_update_progress;
      // The indicator must be a LinearProgressIndicator specifically; another progress view at
      // this id fails the assignment cast.
      LinearProgressIndicator subscriptionUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionUpdateProgress == null) {
        break missingId;
      }

      // rootView and content are the same card, so the cast here cannot fail once the cast above
      // succeeded.
      return new LayoutAssetItemBinding((MaterialCardView) rootView, assetActiveBadge, assetName,
          assetStatus, btnSetActive, content, rulesUpdate, subscriptionUpdateProgress);
    }
    // id still holds the last value assigned, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
