/*
 * Binds the view tree of R.layout.layout_diagnostics, whose root must be a LinearLayout, and holds
 * typed references to twenty-one views found under it. These include a ChipGroup with six chips, a
 * RecyclerView and several TextViews. inflate builds the tree and hands its root to bind. bind
 * looks each view up in a fixed order and builds the instance only when all are present. Otherwise
 * it throws, naming the first missing id. The binding only collects references: it sets no
 * listeners, adapters, text or checked state.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.nekohasekai.sagernet.R;

/**
 * Every field is final and filled once by the private constructor from bind. A live instance
 * therefore always has all twenty-one views.
 */
public final class LayoutDiagnosticsBinding {
  /**
   * Private and returned by getRoot, typed as LinearLayout to match the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field types follow the declared view classes, not the names. btnOverviewDetails is a TextView
   * and btnPinnedSettings a FrameLayout, so callers get only what those classes offer, such as
   * View click listeners.
   */
  @NonNull
  public final TextView btnOverviewDetails;

  @NonNull
  public final FrameLayout btnPinnedSettings;

  @NonNull
  public final MaterialButton btnRetestAll;

  @NonNull
  public final MaterialCardView cardSummary;

  @NonNull
  public final Chip chipAi;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipCrypto;

  @NonNull
  public final Chip chipGamingDev;

  /**
   * The six Chip fields are each looked up under the root on their own, not through this group.
   * bind does not check that they sit inside it.
   */
  @NonNull
  public final ChipGroup chipGroupCategory;

  @NonNull
  public final Chip chipSocial;

  @NonNull
  public final Chip chipStreaming;

  @NonNull
  public final LinearLayout layoutIpBar;

  /**
   * Only the RecyclerView reference is bound here. No adapter or layout manager is set in this
   * class.
   */
  @NonNull
  public final RecyclerView recyclerServices;

  @NonNull
  public final TextView tvCountBlocked;

  @NonNull
  public final TextView tvCountOther;

  @NonNull
  public final TextView tvCountUnlocked;

  @NonNull
  public final TextView tvLabelBlocked;

  @NonNull
  public final TextView tvLabelOther;

  @NonNull
  public final TextView tvLabelUnlocked;

  @NonNull
  public final TextView tvOverviewFlag;

  @NonNull
  public final TextView tvOverviewSummary;

  /**
   * The argument order matches the field order and the order of the lookups in bind. Adding or
   * removing a view means changing the fields, this constructor, the lookups and the final call
   * together.
   */
  private LayoutDiagnosticsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnOverviewDetails, @NonNull FrameLayout btnPinnedSettings,
      @NonNull MaterialButton btnRetestAll, @NonNull MaterialCardView cardSummary,
      @NonNull Chip chipAi, @NonNull Chip chipAll, @NonNull Chip chipCrypto,
      @NonNull Chip chipGamingDev, @NonNull ChipGroup chipGroupCategory, @NonNull Chip chipSocial,
      @NonNull Chip chipStreaming, @NonNull LinearLayout layoutIpBar,
      @NonNull RecyclerView recyclerServices, @NonNull TextView tvCountBlocked,
      @NonNull TextView tvCountOther, @NonNull TextView tvCountUnlocked,
      @NonNull TextView tvLabelBlocked, @NonNull TextView tvLabelOther,
      @NonNull TextView tvLabelUnlocked, @NonNull TextView tvOverviewFlag,
      @NonNull TextView tvOverviewSummary) {
    this.rootView = rootView;
    this.btnOverviewDetails = btnOverviewDetails;
    this.btnPinnedSettings = btnPinnedSettings;
    this.btnRetestAll = btnRetestAll;
    this.cardSummary = cardSummary;
    this.chipAi = chipAi;
    this.chipAll = chipAll;
    this.chipCrypto = chipCrypto;
    this.chipGamingDev = chipGamingDev;
    this.chipGroupCategory = chipGroupCategory;
    this.chipSocial = chipSocial;
    this.chipStreaming = chipStreaming;
    this.layoutIpBar = layoutIpBar;
    this.recyclerServices = recyclerServices;
    this.tvCountBlocked = tvCountBlocked;
    this.tvCountOther = tvCountOther;
    this.tvCountUnlocked = tvCountUnlocked;
    this.tvLabelBlocked = tvLabelBlocked;
    this.tvLabelOther = tvLabelOther;
    this.tvLabelUnlocked = tvLabelUnlocked;
    this.tvOverviewFlag = tvOverviewFlag;
    this.tvOverviewSummary = tvOverviewSummary;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root is neither attached nor given layout parameters from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The root is added by hand below, so bind
    // always gets the inflated root itself.
    View root = inflater.inflate(R.layout.layout_diagnostics, parent, false);
    // A true value needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDiagnosticsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup leaves this block with id still set to the view that was not found. Only
    // the return at its end skips the throw after it.
    missingId: {
      // Lookups run in field order, and the first null stops the search. If chip_crypto and
      // tv_label_other were both absent, the block would end with id at R.id.chip_crypto and the
      // later lookups would not run.
      id = R.id.btn_overview_details;
      TextView btnOverviewDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnOverviewDetails == null) {
        break missingId;
      }

      id = R.id.btn_pinned_settings;
      FrameLayout btnPinnedSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPinnedSettings == null) {
        break missingId;
      }

      id = R.id.btn_retest_all;
      MaterialButton btnRetestAll = ViewBindings.findChildViewById(rootView, id);
      if (btnRetestAll == null) {
        break missingId;
      }

      id = R.id.card_summary;
      MaterialCardView cardSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardSummary == null) {
        break missingId;
      }

      id = R.id.chip_ai;
      Chip chipAi = ViewBindings.findChildViewById(rootView, id);
      if (chipAi == null) {
        break missingId;
      }

      id = R.id.chip_all;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chip_crypto;
      Chip chipCrypto = ViewBindings.findChildViewById(rootView, id);
      if (chipCrypto == null) {
        break missingId;
      }

      id = R.id.chip_gaming_dev;
      Chip chipGamingDev = ViewBindings.findChildViewById(rootView, id);
      if (chipGamingDev == null) {
        break missingId;
      }

      id = R.id.chip_group_category;
      ChipGroup chipGroupCategory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupCategory == null) {
        break missingId;
      }

      id = R.id.chip_social;
      Chip chipSocial = ViewBindings.findChildViewById(rootView, id);
      if (chipSocial == null) {
        break missingId;
      }

      id = R.id.chip_streaming;
      Chip chipStreaming = ViewBindings.findChildViewById(rootView, id);
      if (chipStreaming == null) {
        break missingId;
      }

      id = R.id.layout_ip_bar;
      LinearLayout layoutIpBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutIpBar == null) {
        break missingId;
      }

      // A RecyclerView absent from the layout stops binding here, even though the chips and
      // counters above were found.
      id = R.id.recycler_services;
      RecyclerView recyclerServices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerServices == null) {
        break missingId;
      }

      id = R.id.tv_count_blocked;
      TextView tvCountBlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvCountBlocked == null) {
        break missingId;
      }

      id = R.id.tv_count_other;
      TextView tvCountOther = ViewBindings.findChildViewById(rootView, id);
      if (tvCountOther == null) {
        break missingId;
      }

      id = R.id.tv_count_unlocked;
      TextView tvCountUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvCountUnlocked == null) {
        break missingId;
      }

      id = R.id.tv_label_blocked;
      TextView tvLabelBlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelBlocked == null) {
        break missingId;
      }

      id = R.id.tv_label_other;
      TextView tvLabelOther = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelOther == null) {
        break missingId;
      }

      id = R.id.tv_label_unlocked;
      TextView tvLabelUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelUnlocked == null) {
        break missingId;
      }

      id = R.id.tv_overview_flag;
      TextView tvOverviewFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvOverviewFlag == null) {
        break missingId;
      }

      // The last lookup. If it succeeds, every required view has been found and control falls
      // through to the return.
      id = R.id.tv_overview_summary;
      TextView tvOverviewSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvOverviewSummary == null) {
        break missingId;
      }

      // The cast is the final check. A root that is not a LinearLayout throws ClassCastException
      // even when every child was found.
      return new LayoutDiagnosticsBinding((LinearLayout) rootView, btnOverviewDetails,
          btnPinnedSettings, btnRetestAll, cardSummary, chipAi, chipAll, chipCrypto, chipGamingDev,
          chipGroupCategory, chipSocial, chipStreaming, layoutIpBar, recyclerServices,
          tvCountBlocked, tvCountOther, tvCountUnlocked, tvLabelBlocked, tvLabelOther,
          tvLabelUnlocked, tvOverviewFlag, tvOverviewSummary);
    }
    // getResourceName turns the numeric id into its package:type/entry form so that the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying the resource name, so a layout missing a required
    // view fails at bind time instead of later at first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
