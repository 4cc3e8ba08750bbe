/*
 * Inflates or wraps the dialog_connection_detail layout and exposes thirty-seven typed child views
 * together with its root LinearLayout. inflate builds the tree and passes it to bind. bind looks
 * every id up in a fixed order, then either hands all results to the private constructor or
 * throws, naming the first id it could not find. No view is optional, so a layout lacking any one
 * of these ids cannot be bound at all. The holder only stores references, adds no listeners and
 * links no view to another.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

public final class DialogConnectionDetailBinding implements ViewBinding {
  /**
   * Holds the very view bind received, cast to LinearLayout; getRoot returns it with that narrower
   * type, so callers get LinearLayout methods without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCopyRawJson;

  /**
   * Typed as ImageView even though its name starts with btn like the MaterialButton fields around
   * it, so only plain View click handling applies and MaterialButton methods such as setting text
   * are not available on it.
   */
  @NonNull
  public final ImageView btnDetailClose;

  @NonNull
  public final MaterialButton btnDetailCloseConn;

  @NonNull
  public final MaterialButton btnDetailCopy;

  @NonNull
  public final MaterialButton btnDetailCreateRule;

  /**
   * Bound as its own field, like detailGeoIpAsn, detailGeoLocation and detailGeoOrg below; each is
   * found by searching from the dialog root, so none has to be reached through another.
   */
  @NonNull
  public final MaterialCardView cardDetailGeo;

  /**
   * Like every field here it is non-null once bind returns, so callers need no null check before
   * setting a drawable on it.
   */
  @NonNull
  public final ImageView detailAppIcon;

  @NonNull
  public final TextView detailChains;

  @NonNull
  public final TextView detailDestIp;

  @NonNull
  public final TextView detailDownload;

  @NonNull
  public final TextView detailDownloadSpeed;

  @NonNull
  public final TextView detailGeoIpAsn;

  @NonNull
  public final TextView detailGeoLocation;

  @NonNull
  public final TextView detailGeoOrg;

  @NonNull
  public final TextView detailHost;

  @NonNull
  public final TextView detailId;

  @NonNull
  public final TextView detailIpVersion;

  @NonNull
  public final TextView detailOutbound;

  @NonNull
  public final TextView detailProcess;

  /**
   * A LinearLayout separate from the detailProcess TextView, so the container and the text can be
   * acted on independently; bind requires both.
   */
  @NonNull
  public final LinearLayout detailProcessRow;

  /**
   * A Material ChipGroup, so chips added to it become ordinary children of this view; bind only
   * checks that the group exists, not how many chips it holds.
   */
  @NonNull
  public final ChipGroup detailProxyChips;

  /**
   * Bound by reference only; any child views a caller adds to it are not tracked by this holder.
   */
  @NonNull
  public final LinearLayout detailProxyHopsContainer;

  @NonNull
  public final TextView detailProxyTrafficSummary;

  @NonNull
  public final TextView detailRawJson;

  @NonNull
  public final TextView detailRule;

  @NonNull
  public final TextView detailSourceIp;

  @NonNull
  public final TextView detailSourcePort;

  @NonNull
  public final TextView detailStatus;

  /**
   * The TabLayout and the three layoutTab containers are separate fields, and nothing in this
   * class connects a tab selection to a container, so the holder alone never changes which
   * container is visible.
   */
  @NonNull
  public final TabLayout detailTabs;

  @NonNull
  public final TextView detailTime;

  @NonNull
  public final TextView detailType;

  @NonNull
  public final TextView detailUpload;

  @NonNull
  public final TextView detailUploadSpeed;

  @NonNull
  public final LinearLayout layoutTabOverview;

  @NonNull
  public final LinearLayout layoutTabProxy;

  @NonNull
  public final LinearLayout layoutTabRaw;

  @NonNull
  public final TextView tvDetailTitle;

  /**
   * Private, so bind is the only source of instances and every field is set to a found view. The
   * thirty-seven arguments are positional and twenty-three are TextView, so swapping two of those
   * in the call from bind compiles yet sends each field to the other's view. Keep this list, the
   * field list and that call in the same order.
   */
  private DialogConnectionDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCopyRawJson, @NonNull ImageView btnDetailClose,
      @NonNull MaterialButton btnDetailCloseConn, @NonNull MaterialButton btnDetailCopy,
      @NonNull MaterialButton btnDetailCreateRule, @NonNull MaterialCardView cardDetailGeo,
      @NonNull ImageView detailAppIcon, @NonNull TextView detailChains,
      @NonNull TextView detailDestIp, @NonNull TextView detailDownload,
      @NonNull TextView detailDownloadSpeed, @NonNull TextView detailGeoIpAsn,
      @NonNull TextView detailGeoLocation, @NonNull TextView detailGeoOrg,
      @NonNull TextView detailHost, @NonNull TextView detailId, @NonNull TextView detailIpVersion,
      @NonNull TextView detailOutbound, @NonNull TextView detailProcess,
      @NonNull LinearLayout detailProcessRow, @NonNull ChipGroup detailProxyChips,
      @NonNull LinearLayout detailProxyHopsContainer,
      @NonNull TextView detailProxyTrafficSummary, @NonNull TextView detailRawJson,
      @NonNull TextView detailRule, @NonNull TextView detailSourceIp,
      @NonNull TextView detailSourcePort, @NonNull TextView detailStatus,
      @NonNull TabLayout detailTabs, @NonNull TextView detailTime, @NonNull TextView detailType,
      @NonNull TextView detailUpload, @NonNull TextView detailUploadSpeed,
      @NonNull LinearLayout layoutTabOverview, @NonNull LinearLayout layoutTabProxy,
      @NonNull LinearLayout layoutTabRaw, @NonNull TextView tvDetailTitle) {
    // Plain stores with no wrapping, so each field is the live view in the tree and changes made
    // through it show on screen.
    this.rootView = rootView;
    this.btnCopyRawJson = btnCopyRawJson;
    this.btnDetailClose = btnDetailClose;
    this.btnDetailCloseConn = btnDetailCloseConn;
    this.btnDetailCopy = btnDetailCopy;
    this.btnDetailCreateRule = btnDetailCreateRule;
    this.cardDetailGeo = cardDetailGeo;
    this.detailAppIcon = detailAppIcon;
    this.detailChains = detailChains;
    this.detailDestIp = detailDestIp;
    this.detailDownload = detailDownload;
    this.detailDownloadSpeed = detailDownloadSpeed;
    this.detailGeoIpAsn = detailGeoIpAsn;
    this.detailGeoLocation = detailGeoLocation;
    this.detailGeoOrg = detailGeoOrg;
    this.detailHost = detailHost;
    this.detailId = detailId;
    this.detailIpVersion = detailIpVersion;
    this.detailOutbound = detailOutbound;
    this.detailProcess = detailProcess;
    this.detailProcessRow = detailProcessRow;
    this.detailProxyChips = detailProxyChips;
    this.detailProxyHopsContainer = detailProxyHopsContainer;
    this.detailProxyTrafficSummary = detailProxyTrafficSummary;
    this.detailRawJson = detailRawJson;
    this.detailRule = detailRule;
    this.detailSourceIp = detailSourceIp;
    this.detailSourcePort = detailSourcePort;
    this.detailStatus = detailStatus;
    this.detailTabs = detailTabs;
    this.detailTime = detailTime;
    this.detailType = detailType;
    this.detailUpload = detailUpload;
    this.detailUploadSpeed = detailUploadSpeed;
    this.layoutTabOverview = layoutTabOverview;
    this.layoutTabProxy = layoutTabProxy;
    this.layoutTabRaw = layoutTabRaw;
    this.tvDetailTitle = tvDetailTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConnectionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no container-specific layout params until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConnectionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params. attachToRoot stays false
    // because inflate would otherwise return the parent rather than this layout's root. Attaching
    // is therefore done by addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_connection_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every call repeats all thirty-seven lookups from the root, so keeping the returned binding is
   * cheaper than binding the same tree again; the root must be a LinearLayout that contains every
   * id.
   */
  @NonNull
  public static DialogConnectionDetailBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups follow alphabetical field order, which matters only for reporting: if
      // btn_copy_raw_json and tv_detail_title were both absent, the exception would name
      // btn_copy_raw_json.
      id = R.id.btn_copy_raw_json;
      MaterialButton btnCopyRawJson = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyRawJson == null) {
        break missingId;
      }

      id = R.id.btn_detail_close;
      ImageView btnDetailClose = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailClose == null) {
        break missingId;
      }

      id = R.id.btn_detail_close_conn;
      MaterialButton btnDetailCloseConn = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailCloseConn == null) {
        break missingId;
      }

      id = R.id.btn_detail_copy;
      MaterialButton btnDetailCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailCopy == null) {
        break missingId;
      }

      id = R.id.btn_detail_create_rule;
      MaterialButton btnDetailCreateRule = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailCreateRule == null) {
        break missingId;
      }

      id = R.id.card_detail_geo;
      MaterialCardView cardDetailGeo = ViewBindings.findChildViewById(rootView, id);
      if (cardDetailGeo == null) {
        break missingId;
      }

      id = R.id.detail_app_icon;
      ImageView detailAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailAppIcon == null) {
        break missingId;
      }

      id = R.id.detail_chains;
      TextView detailChains = ViewBindings.findChildViewById(rootView, id);
      if (detailChains == null) {
        break missingId;
      }

      id = R.id.detail_dest_ip;
      TextView detailDestIp = ViewBindings.findChildViewById(rootView, id);
      if (detailDestIp == null) {
        break missingId;
      }

      id = R.id.detail_download;
      TextView detailDownload = ViewBindings.findChildViewById(rootView, id);
      if (detailDownload == null) {
        break missingId;
      }

      id = R.id.detail_download_speed;
      TextView detailDownloadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (detailDownloadSpeed == null) {
        break missingId;
      }

      id = R.id.detail_geo_ip_asn;
      TextView detailGeoIpAsn = ViewBindings.findChildViewById(rootView, id);
      if (detailGeoIpAsn == null) {
        break missingId;
      }

      id = R.id.detail_geo_location;
      TextView detailGeoLocation = ViewBindings.findChildViewById(rootView, id);
      if (detailGeoLocation == null) {
        break missingId;
      }

      id = R.id.detail_geo_org;
      TextView detailGeoOrg = ViewBindings.findChildViewById(rootView, id);
      if (detailGeoOrg == null) {
        break missingId;
      }

      id = R.id.detail_host;
      TextView detailHost = ViewBindings.findChildViewById(rootView, id);
      if (detailHost == null) {
        break missingId;
      }

      id = R.id.detail_id;
      TextView detailId = ViewBindings.findChildViewById(rootView, id);
      if (detailId == null) {
        break missingId;
      }

      id = R.id.detail_ip_version;
      TextView detailIpVersion = ViewBindings.findChildViewById(rootView, id);
      if (detailIpVersion == null) {
        break missingId;
      }

      id = R.id.detail_outbound;
      TextView detailOutbound = ViewBindings.findChildViewById(rootView, id);
      if (detailOutbound == null) {
        break missingId;
      }

      id = R.id.detail_process;
      TextView detailProcess = ViewBindings.findChildViewById(rootView, id);
      if (detailProcess == null) {
        break missingId;
      }

      id = R.id.detail_process_row;
      LinearLayout detailProcessRow = ViewBindings.findChildViewById(rootView, id);
      if (detailProcessRow == null) {
        break missingId;
      }

      id = R.id.detail_proxy_chips;
      ChipGroup detailProxyChips = ViewBindings.findChildViewById(rootView, id);
      if (detailProxyChips == null) {
        break missingId;
      }

      id = R.id.detail_proxy_hops_container;
      LinearLayout detailProxyHopsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailProxyHopsContainer == null) {
        break missingId;
      }

      id = R.id.detail_proxy_traffic_summary;
      TextView detailProxyTrafficSummary = ViewBindings.findChildViewById(rootView, id);
      if (detailProxyTrafficSummary == null) {
        break missingId;
      }

      id = R.id.detail_raw_json;
      TextView detailRawJson = ViewBindings.findChildViewById(rootView, id);
      if (detailRawJson == null) {
        break missingId;
      }

      id = R.id.detail_rule;
      TextView detailRule = ViewBindings.findChildViewById(rootView, id);
      if (detailRule == null) {
        break missingId;
      }

      id = R.id.detail_source_ip;
      TextView detailSourceIp = ViewBindings.findChildViewById(rootView, id);
      if (detailSourceIp == null) {
        break missingId;
      }

      id = R.id.detail_source_port;
      TextView detailSourcePort = ViewBindings.findChildViewById(rootView, id);
      if (detailSourcePort == null) {
        break missingId;
      }

      id = R.id.detail_status;
      TextView detailStatus = ViewBindings.findChildViewById(rootView, id);
      if (detailStatus == null) {
        break missingId;
      }

      // The generic lookup result is checked against TabLayout at this assignment, so a view of
      // another class under this id throws ClassCastException here instead of being reported as
      // missing.
      id = R.id.detail_tabs;
      TabLayout detailTabs = ViewBindings.findChildViewById(rootView, id);
      if (detailTabs == null) {
        break missingId;
      }

      id = R.id.detail_time;
      TextView detailTime = ViewBindings.findChildViewById(rootView, id);
      if (detailTime == null) {
        break missingId;
      }

      id = R.id.detail_type;
      TextView detailType = ViewBindings.findChildViewById(rootView, id);
      if (detailType == null) {
        break missingId;
      }

      id = R.id.detail_upload;
      TextView detailUpload = ViewBindings.findChildViewById(rootView, id);
      if (detailUpload == null) {
        break missingId;
      }

      id = R.id.detail_upload_speed;
      TextView detailUploadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (detailUploadSpeed == null) {
        break missingId;
      }

      id = R.id.layout_tab_overview;
      LinearLayout layoutTabOverview = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabOverview == null) {
        break missingId;
      }

      id = R.id.layout_tab_proxy;
      LinearLayout layoutTabProxy = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabProxy == null) {
        break missingId;
      }

      id = R.id.layout_tab_raw;
      LinearLayout layoutTabRaw = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabRaw == null) {
        break missingId;
      }

      id = R.id.tv_detail_title;
      TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTitle == null) {
        break missingId;
      }

      // Reached only after all thirty-seven lookups returned non-null; the cast of rootView throws
      // ClassCastException if the root is not a LinearLayout.
      return new DialogConnectionDetailBinding((LinearLayout) rootView, btnCopyRawJson,
          btnDetailClose, btnDetailCloseConn, btnDetailCopy, btnDetailCreateRule, cardDetailGeo,
          detailAppIcon, detailChains, detailDestIp, detailDownload, detailDownloadSpeed,
          detailGeoIpAsn, detailGeoLocation, detailGeoOrg, detailHost, detailId, detailIpVersion,
          detailOutbound, detailProcess, detailProcessRow, detailProxyChips,
          detailProxyHopsContainer, detailProxyTrafficSummary, detailRawJson, detailRule,
          detailSourceIp, detailSourcePort, detailStatus, detailTabs, detailTime, detailType,
          detailUpload, detailUploadSpeed, layoutTabOverview, layoutTabProxy, layoutTabRaw,
          tvDetailTitle);
    }
    // getResourceName maps the int back to its package:type/entry name, so a layout lacking the
    // title view fails with a message ending in id/tv_detail_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
