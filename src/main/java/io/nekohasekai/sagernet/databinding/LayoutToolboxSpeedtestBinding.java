/*
 * Holds typed, final references to every view with an ID in the layout_toolbox_speedtest layout,
 * so callers can reach those views without repeated lookups. Callers get an instance from inflate,
 * which inflates that layout and passes the root to bind, or they call bind directly on a root
 * that is already inflated. bind looks up each required ID in a fixed order. It then either builds
 * the instance through the private constructor or throws on the first ID it cannot find, so an
 * instance never holds a null view. The root is kept privately and exposed only through getRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.DualSpeedChartView;
import io.nekohasekai.sagernet.widget.SpeedGaugeView;

import androidx.viewbinding.ViewBindings;

/**
 * Instances cannot change. Every field is final and set once in the constructor, and nothing here
 * runs the lookups again, so the references stay tied to the view tree that was passed to bind.
 */
public final class LayoutToolboxSpeedtestBinding {
  /**
   * Private, so callers reach the root only through getRoot. bind casts the view it receives to
   * LinearLayout, so the layout's top-level element must be a LinearLayout, or binding fails with
   * a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Callers use these public final fields directly. Each one is non-null for the life of the
   * binding, because bind refuses to build the object if any lookup returned null.
   */
  @NonNull
  public final FrameLayout dlIconBg;

  @NonNull
  public final ImageView dlIconImg;

  @NonNull
  public final FrameLayout jitIconBg;

  @NonNull
  public final ImageView jitIconImg;

  @NonNull
  public final FrameLayout latIconBg;

  @NonNull
  public final ImageView latIconImg;

  /**
   * Typed as plain View because bind stores the lookup result without a cast. The same holds for
   * legendUlDot and the three step dots further down, so any view class is accepted for those IDs.
   */
  @NonNull
  public final View legendDlDot;

  @NonNull
  public final View legendUlDot;

  @NonNull
  public final TextView metricDownload;

  @NonNull
  public final TextView metricDownloadSub;

  @NonNull
  public final TextView metricIdleLatency;

  @NonNull
  public final TextView metricJitter;

  @NonNull
  public final TextView metricLoadedLatency;

  @NonNull
  public final TextView metricUpload;

  @NonNull
  public final TextView metricUploadSub;

  @NonNull
  public final TextView speedBytesSummary;

  @NonNull
  public final MaterialCardView speedChartCard;

  @NonNull
  public final TextView speedConfigBadge;

  @NonNull
  public final MaterialButton speedCopyResult;

  @NonNull
  public final TextView speedDisclaimer;

  /**
   * Holds an app-specific view class. bind casts to DualSpeedChartView, so the layout must declare
   * this ID on that class or a subclass; speedGaugeView follows the same rule with SpeedGaugeView.
   */
  @NonNull
  public final DualSpeedChartView speedDualChart;

  @NonNull
  public final TextView speedGaugeStatus;

  @NonNull
  public final SpeedGaugeView speedGaugeView;

  @NonNull
  public final MaterialCardView speedInfoCard;

  @NonNull
  public final LinearLayout speedNodeRow;

  @NonNull
  public final TextView speedNodeText;

  @NonNull
  public final TextView speedPhaseNotice;

  @NonNull
  public final LinearProgressIndicator speedProgress;

  @NonNull
  public final LinearLayout speedRuleRow;

  @NonNull
  public final TextView speedRuleText;

  @NonNull
  public final NestedScrollView speedScrollView;

  @NonNull
  public final ImageView speedServerChevron;

  @NonNull
  public final LinearLayout speedServerRow;

  @NonNull
  public final TextView speedServerText;

  @NonNull
  public final TextView speedSourceBadge;

  @NonNull
  public final MaterialButton speedStartBtn;

  @NonNull
  public final View stepDownloadDot;

  @NonNull
  public final TextView stepDownloadLabel;

  @NonNull
  public final View stepLatencyDot;

  @NonNull
  public final TextView stepLatencyLabel;

  @NonNull
  public final View stepUploadDot;

  @NonNull
  public final TextView stepUploadLabel;

  @NonNull
  public final LinearLayout tileDownload;

  @NonNull
  public final LinearLayout tileJitter;

  @NonNull
  public final LinearLayout tileLatency;

  @NonNull
  public final LinearLayout tileUpload;

  @NonNull
  public final FrameLayout ulIconBg;

  @NonNull
  public final ImageView ulIconImg;

  /**
   * Private, so only bind can create an instance, which means every argument has already passed
   * its null check. The parameters follow the alphabetical order of the IDs and must match the
   * call at the end of bind exactly. Many neighbouring parameters share a type, so a swap would
   * still compile and would silently bind the wrong view.
   */
  private LayoutToolboxSpeedtestBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout dlIconBg,
      @NonNull ImageView dlIconImg, @NonNull FrameLayout jitIconBg, @NonNull ImageView jitIconImg,
      @NonNull FrameLayout latIconBg, @NonNull ImageView latIconImg, @NonNull View legendDlDot,
      @NonNull View legendUlDot, @NonNull TextView metricDownload,
      @NonNull TextView metricDownloadSub, @NonNull TextView metricIdleLatency,
      @NonNull TextView metricJitter, @NonNull TextView metricLoadedLatency,
      @NonNull TextView metricUpload, @NonNull TextView metricUploadSub,
      @NonNull TextView speedBytesSummary, @NonNull MaterialCardView speedChartCard,
      @NonNull TextView speedConfigBadge, @NonNull MaterialButton speedCopyResult,
      @NonNull TextView speedDisclaimer, @NonNull DualSpeedChartView speedDualChart,
      @NonNull TextView speedGaugeStatus, @NonNull SpeedGaugeView speedGaugeView,
      @NonNull MaterialCardView speedInfoCard, @NonNull LinearLayout speedNodeRow,
      @NonNull TextView speedNodeText, @NonNull TextView speedPhaseNotice,
      @NonNull LinearProgressIndicator speedProgress, @NonNull LinearLayout speedRuleRow,
      @NonNull TextView speedRuleText, @NonNull NestedScrollView speedScrollView,
      @NonNull ImageView speedServerChevron, @NonNull LinearLayout speedServerRow,
      @NonNull TextView speedServerText, @NonNull TextView speedSourceBadge,
      @NonNull MaterialButton speedStartBtn, @NonNull View stepDownloadDot,
      @NonNull TextView stepDownloadLabel, @NonNull View stepLatencyDot,
      @NonNull TextView stepLatencyLabel, @NonNull View stepUploadDot,
      @NonNull TextView stepUploadLabel, @NonNull LinearLayout tileDownload,
      @NonNull LinearLayout tileJitter, @NonNull LinearLayout tileLatency,
      @NonNull LinearLayout tileUpload, @NonNull FrameLayout ulIconBg, @NonNull ImageView ulIconImg) {
    this.rootView = rootView;
    this.dlIconBg = dlIconBg;
    this.dlIconImg = dlIconImg;
    this.jitIconBg = jitIconBg;
    this.jitIconImg = jitIconImg;
    this.latIconBg = latIconBg;
    this.latIconImg = latIconImg;
    this.legendDlDot = legendDlDot;
    this.legendUlDot = legendUlDot;
    this.metricDownload = metricDownload;
    this.metricDownloadSub = metricDownloadSub;
    this.metricIdleLatency = metricIdleLatency;
    this.metricJitter = metricJitter;
    this.metricLoadedLatency = metricLoadedLatency;
    this.metricUpload = metricUpload;
    this.metricUploadSub = metricUploadSub;
    this.speedBytesSummary = speedBytesSummary;
    this.speedChartCard = speedChartCard;
    this.speedConfigBadge = speedConfigBadge;
    this.speedCopyResult = speedCopyResult;
    this.speedDisclaimer = speedDisclaimer;
    this.speedDualChart = speedDualChart;
    this.speedGaugeStatus = speedGaugeStatus;
    this.speedGaugeView = speedGaugeView;
    this.speedInfoCard = speedInfoCard;
    this.speedNodeRow = speedNodeRow;
    this.speedNodeText = speedNodeText;
    this.speedPhaseNotice = speedPhaseNotice;
    this.speedProgress = speedProgress;
    this.speedRuleRow = speedRuleRow;
    this.speedRuleText = speedRuleText;
    this.speedScrollView = speedScrollView;
    this.speedServerChevron = speedServerChevron;
    this.speedServerRow = speedServerRow;
    this.speedServerText = speedServerText;
    this.speedSourceBadge = speedSourceBadge;
    this.speedStartBtn = speedStartBtn;
    this.stepDownloadDot = stepDownloadDot;
    this.stepDownloadLabel = stepDownloadLabel;
    this.stepLatencyDot = stepLatencyDot;
    this.stepLatencyLabel = stepLatencyLabel;
    this.stepUploadDot = stepUploadDot;
    this.stepUploadLabel = stepUploadLabel;
    this.tileDownload = tileDownload;
    this.tileJitter = tileJitter;
    this.tileLatency = tileLatency;
    this.tileUpload = tileUpload;
    this.ulIconBg = ulIconBg;
    this.ulIconImg = ulIconImg;
  }

  /**
   * Returns the same view that was passed to bind. Through inflate this is the newly inflated
   * layout root, and when attachToParent was true it is already a child of parent.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment. The inflater then has no parent from which to build
   * LayoutParams for the root, and the caller must add the root to a hierarchy itself.
   */
  @NonNull
  public static LayoutToolboxSpeedtestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates R.layout.layout_toolbox_speedtest and binds it. parent may be null only when
   * attachToParent is false, because with attachToParent true the method calls parent.addView on
   * it directly.
   */
  @NonNull
  public static LayoutToolboxSpeedtestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false as the attach flag, so inflate returns the inflated root and not the
    // parent. When a parent is given it still supplies the root's LayoutParams, and the attachment
    // is done explicitly below.
    View root = inflater.inflate(R.layout.layout_toolbox_speedtest, parent, false);
    if (attachToParent) {
      // Attaching here, and not inside inflate, keeps root pointing at the layout's own top view,
      // which bind needs because it casts that view to LinearLayout.
      parent.addView(root);
    }
    // A missing ID surfaces here as the NullPointerException from bind. When attachToParent is
    // true, the root has already been added to parent by that point.
    return bind(root);
  }

  /**
   * Resolves the 48 child IDs in a fixed alphabetical order inside the labeled block missingId.
   * Any lookup that yields null breaks out of the block, which skips every later lookup and the
   * constructor call. Control then falls through to the error path, with id still holding the ID
   * that failed. If all lookups succeed, the method returns from inside the block and the error
   * path is never reached.
   */
  @NonNull
  public static LayoutToolboxSpeedtestBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last assigned value is still in scope on the
    // error path after a break.
    int id;
    // The label and the local String declared after the block share the name missingId. They live
    // in separate namespaces, and the label serves only as the break target.
    missingId: {
      id = R.id.dlIconBg;
      // Each lookup casts before the null check. A null result passes the cast, but a view of the
      // wrong class throws ClassCastException here and never reaches the missing-ID path.
      FrameLayout dlIconBg = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (dlIconBg == null) {
        // For example, if dlIconBg is absent, the break happens here with id equal to
        // R.id.dlIconBg. None of the other 47 lookups run, so the message names dlIconBg even if
        // later views are also missing.
        break missingId;
      }

      id = R.id.dlIconImg;
      ImageView dlIconImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (dlIconImg == null) {
        break missingId;
      }

      id = R.id.jitIconBg;
      FrameLayout jitIconBg = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (jitIconBg == null) {
        break missingId;
      }

      id = R.id.jitIconImg;
      ImageView jitIconImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (jitIconImg == null) {
        break missingId;
      }

      id = R.id.latIconBg;
      FrameLayout latIconBg = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (latIconBg == null) {
        break missingId;
      }

      id = R.id.latIconImg;
      ImageView latIconImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (latIconImg == null) {
        break missingId;
      }

      id = R.id.legendDlDot;
      // No cast here, because the field type is View; any view found under this ID is accepted as
      // it is.
      View legendDlDot = ViewBindings.findChildViewById(rootView, id);
      if (legendDlDot == null) {
        break missingId;
      }

      id = R.id.legendUlDot;
      View legendUlDot = ViewBindings.findChildViewById(rootView, id);
      if (legendUlDot == null) {
        break missingId;
      }

      id = R.id.metricDownload;
      TextView metricDownload = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricDownload == null) {
        break missingId;
      }

      id = R.id.metricDownloadSub;
      TextView metricDownloadSub = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricDownloadSub == null) {
        break missingId;
      }

      id = R.id.metricIdleLatency;
      TextView metricIdleLatency = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricIdleLatency == null) {
        break missingId;
      }

      id = R.id.metricJitter;
      TextView metricJitter = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricJitter == null) {
        break missingId;
      }

      id = R.id.metricLoadedLatency;
      TextView metricLoadedLatency = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricLoadedLatency == null) {
        break missingId;
      }

      id = R.id.metricUpload;
      TextView metricUpload = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricUpload == null) {
        break missingId;
      }

      id = R.id.metricUploadSub;
      TextView metricUploadSub = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (metricUploadSub == null) {
        break missingId;
      }

      id = R.id.speedBytesSummary;
      TextView speedBytesSummary = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedBytesSummary == null) {
        break missingId;
      }

      id = R.id.speedChartCard;
      MaterialCardView speedChartCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (speedChartCard == null) {
        break missingId;
      }

      id = R.id.speedConfigBadge;
      TextView speedConfigBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedConfigBadge == null) {
        break missingId;
      }

      id = R.id.speedCopyResult;
      MaterialButton speedCopyResult = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (speedCopyResult == null) {
        break missingId;
      }

      id = R.id.speedDisclaimer;
      TextView speedDisclaimer = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedDisclaimer == null) {
        break missingId;
      }

      id = R.id.speedDualChart;
      // The layout must declare this ID on a DualSpeedChartView or a subclass. Any other class
      // fails the cast here, before the null check.
      DualSpeedChartView speedDualChart = (DualSpeedChartView) ViewBindings.findChildViewById(rootView, id);
      if (speedDualChart == null) {
        break missingId;
      }

      id = R.id.speedGaugeStatus;
      TextView speedGaugeStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedGaugeStatus == null) {
        break missingId;
      }

      id = R.id.speedGaugeView;
      // Same rule as the chart: the ID must sit on a SpeedGaugeView or a subclass.
      SpeedGaugeView speedGaugeView = (SpeedGaugeView) ViewBindings.findChildViewById(rootView, id);
      if (speedGaugeView == null) {
        break missingId;
      }

      id = R.id.speedInfoCard;
      MaterialCardView speedInfoCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (speedInfoCard == null) {
        break missingId;
      }

      id = R.id.speedNodeRow;
      LinearLayout speedNodeRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (speedNodeRow == null) {
        break missingId;
      }

      id = R.id.speedNodeText;
      TextView speedNodeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedNodeText == null) {
        break missingId;
      }

      id = R.id.speedPhaseNotice;
      TextView speedPhaseNotice = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedPhaseNotice == null) {
        break missingId;
      }

      id = R.id.speedProgress;
      LinearProgressIndicator speedProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (speedProgress == null) {
        break missingId;
      }

      id = R.id.speedRuleRow;
      LinearLayout speedRuleRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (speedRuleRow == null) {
        break missingId;
      }

      id = R.id.speedRuleText;
      TextView speedRuleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedRuleText == null) {
        break missingId;
      }

      id = R.id.speedScrollView;
      // The cast requires this ID to be on a NestedScrollView. The check only needs a non-null
      // result; it says nothing about where the view sits in the tree.
      NestedScrollView speedScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (speedScrollView == null) {
        break missingId;
      }

      id = R.id.speedServerChevron;
      ImageView speedServerChevron = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (speedServerChevron == null) {
        break missingId;
      }

      id = R.id.speedServerRow;
      LinearLayout speedServerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (speedServerRow == null) {
        break missingId;
      }

      id = R.id.speedServerText;
      TextView speedServerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedServerText == null) {
        break missingId;
      }

      id = R.id.speedSourceBadge;
      TextView speedSourceBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (speedSourceBadge == null) {
        break missingId;
      }

      id = R.id.speedStartBtn;
      MaterialButton speedStartBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (speedStartBtn == null) {
        break missingId;
      }

      id = R.id.stepDownloadDot;
      // Stored uncast like the legend dots, so only the presence of the ID is checked here, not
      // its view class.
      View stepDownloadDot = ViewBindings.findChildViewById(rootView, id);
      if (stepDownloadDot == null) {
        break missingId;
      }

      id = R.id.stepDownloadLabel;
      TextView stepDownloadLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stepDownloadLabel == null) {
        break missingId;
      }

      id = R.id.stepLatencyDot;
      View stepLatencyDot = ViewBindings.findChildViewById(rootView, id);
      if (stepLatencyDot == null) {
        break missingId;
      }

      id = R.id.stepLatencyLabel;
      TextView stepLatencyLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stepLatencyLabel == null) {
        break missingId;
      }

      id = R.id.stepUploadDot;
      View stepUploadDot = ViewBindings.findChildViewById(rootView, id);
      if (stepUploadDot == null) {
        break missingId;
      }

      id = R.id.stepUploadLabel;
      TextView stepUploadLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stepUploadLabel == null) {
        break missingId;
      }

      // The four tile lookups run in alphabetical order, not in layout order. If two tiles are
      // missing, the message always names the one that sorts first.
      id = R.id.tileDownload;
      LinearLayout tileDownload = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tileDownload == null) {
        break missingId;
      }

      id = R.id.tileJitter;
      LinearLayout tileJitter = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tileJitter == null) {
        break missingId;
      }

      id = R.id.tileLatency;
      LinearLayout tileLatency = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tileLatency == null) {
        break missingId;
      }

      id = R.id.tileUpload;
      LinearLayout tileUpload = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (tileUpload == null) {
        break missingId;
      }

      id = R.id.ulIconBg;
      FrameLayout ulIconBg = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (ulIconBg == null) {
        break missingId;
      }

      // Last lookup. Reaching the constructor call below means all 48 child references are
      // non-null.
      id = R.id.ulIconImg;
      ImageView ulIconImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ulIconImg == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all children have been found. A root of
      // another class is therefore reported as a ClassCastException, not as a missing ID. The
      // arguments must follow the constructor's parameter order one for one.
      return new LayoutToolboxSpeedtestBinding((LinearLayout) rootView, dlIconBg, dlIconImg,
          jitIconBg, jitIconImg, latIconBg, latIconImg, legendDlDot, legendUlDot, metricDownload,
          metricDownloadSub, metricIdleLatency, metricJitter, metricLoadedLatency, metricUpload,
          metricUploadSub, speedBytesSummary, speedChartCard, speedConfigBadge, speedCopyResult,
          speedDisclaimer, speedDualChart, speedGaugeStatus, speedGaugeView, speedInfoCard,
          speedNodeRow, speedNodeText, speedPhaseNotice, speedProgress, speedRuleRow, speedRuleText,
          speedScrollView, speedServerChevron, speedServerRow, speedServerText, speedSourceBadge,
          speedStartBtn, stepDownloadDot, stepDownloadLabel, stepLatencyDot, stepLatencyLabel,
          stepUploadDot, stepUploadLabel, tileDownload, tileJitter, tileLatency, tileUpload,
          ulIconBg, ulIconImg);
    }
    // Reached only through a break. getResourceName turns the numeric id into a name of the form
    // package:type/entry, for example package:id/speedGaugeView when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws a NullPointerException and does not return null, so callers never receive a partly
    // bound instance. concat appends the resource name to the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
