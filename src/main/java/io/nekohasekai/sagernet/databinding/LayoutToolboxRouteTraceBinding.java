/*
 * Holds typed references to every view of the route-trace toolbox layout, so callers can reach
 * them without repeated id lookups. A caller gets an instance from inflate, which creates the
 * layout and hands its root to bind, or by calling bind directly on a view that is already
 * inflated. bind resolves twenty-six child views by id in a fixed order and builds the object only
 * once all of them are found. The first absent id ends the search and is reported by name in a
 * NullPointerException. Every field is final and non-null after construction, and getRoot returns
 * the top LinearLayout.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances cannot change. All references are fixed in the private constructor, which only bind
 * calls.
 */
public final class LayoutToolboxRouteTraceBinding {
  /**
   * Kept private and exposed through getRoot. It is the view that was passed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton clearBtn;

  @NonNull
  public final ImageButton clearHistoryBtn;

  @NonNull
  public final LinearLayout disconnectedNotice;

  @NonNull
  public final MaterialCardView heroCard;

  @NonNull
  public final LinearLayout heroDetailsContainer;

  @NonNull
  public final TextView heroLabel;

  @NonNull
  public final TextView heroSub;

  @NonNull
  public final LinearLayout historyBar;

  @NonNull
  public final LinearLayout historyRow;

  @NonNull
  public final LinearLayout modeTrack;

  @NonNull
  public final LinearLayout netProtoTrack;

  @NonNull
  public final TextView netTcpBtn;

  @NonNull
  public final TextView netUdpBtn;

  @NonNull
  public final LinearLayout portBox;

  @NonNull
  public final EditText portInput;

  @NonNull
  public final MaterialCardView protoPortCard;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout stepsContainer;

  @NonNull
  public final TextView stepsFilterBtn;

  @NonNull
  public final LinearLayout stepsHeaderRow;

  @NonNull
  public final TextView stepsTitle;

  @NonNull
  public final ImageButton submitBtn;

  @NonNull
  public final TextView tabDns;

  @NonNull
  public final TextView tabRoute;

  @NonNull
  public final EditText targetInput;

  @NonNull
  public final LinearLayout targetSurface;

  /**
   * Stores the views exactly as bind resolved them. It does no checks of its own, so the non-null
   * guarantee rests on bind having rejected every missing view first.
   */
  private LayoutToolboxRouteTraceBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton clearBtn, @NonNull ImageButton clearHistoryBtn,
      @NonNull LinearLayout disconnectedNotice, @NonNull MaterialCardView heroCard,
      @NonNull LinearLayout heroDetailsContainer, @NonNull TextView heroLabel,
      @NonNull TextView heroSub, @NonNull LinearLayout historyBar,
      @NonNull LinearLayout historyRow, @NonNull LinearLayout modeTrack,
      @NonNull LinearLayout netProtoTrack, @NonNull TextView netTcpBtn,
      @NonNull TextView netUdpBtn, @NonNull LinearLayout portBox, @NonNull EditText portInput,
      @NonNull MaterialCardView protoPortCard, @NonNull NestedScrollView scrollView,
      @NonNull LinearLayout stepsContainer, @NonNull TextView stepsFilterBtn,
      @NonNull LinearLayout stepsHeaderRow, @NonNull TextView stepsTitle,
      @NonNull ImageButton submitBtn, @NonNull TextView tabDns, @NonNull TextView tabRoute,
      @NonNull EditText targetInput, @NonNull LinearLayout targetSurface) {
    this.rootView = rootView;
    this.clearBtn = clearBtn;
    this.clearHistoryBtn = clearHistoryBtn;
    this.disconnectedNotice = disconnectedNotice;
    this.heroCard = heroCard;
    this.heroDetailsContainer = heroDetailsContainer;
    this.heroLabel = heroLabel;
    this.heroSub = heroSub;
    this.historyBar = historyBar;
    this.historyRow = historyRow;
    this.modeTrack = modeTrack;
    this.netProtoTrack = netProtoTrack;
    this.netTcpBtn = netTcpBtn;
    this.netUdpBtn = netUdpBtn;
    this.portBox = portBox;
    this.portInput = portInput;
    this.protoPortCard = protoPortCard;
    this.scrollView = scrollView;
    this.stepsContainer = stepsContainer;
    this.stepsFilterBtn = stepsFilterBtn;
    this.stepsHeaderRow = stepsHeaderRow;
    this.stepsTitle = stepsTitle;
    this.submitBtn = submitBtn;
    this.tabDns = tabDns;
    this.tabRoute = tabRoute;
    this.targetInput = targetInput;
    this.targetSurface = targetSurface;
  }

  /**
   * Returns the same view that bind received, typed as LinearLayout.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached anywhere. The caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static LayoutToolboxRouteTraceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolboxRouteTraceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. With attach
    // set, LayoutInflater returns the parent rather than the new view, and bind needs the layout's
    // own root. Passing parent still lets the inflater build layout parameters that suit it.
    View root = inflater.inflate(R.layout.layout_toolbox_route_trace, parent, false);
    // Attaching is done by hand here, so a true flag needs a non-null parent, because addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose hierarchy supplies all the ids below. The root must itself be a
   * LinearLayout, since the final constructor call casts it.
   */
  @NonNull
  public static LayoutToolboxRouteTraceBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below with its id.
    int id;
    // The labeled block gives every failure one exit path. id always holds the id being checked
    // when a break happens, so the code after the block knows which lookup failed.
    missingId: {
      // Lookups run in this order, so when several views are absent only the first one is
      // reported. For example, if both clear_btn and hero_card are absent, the message names
      // clear_btn.
      id = R.id.clear_btn;
      // Each result is cast to the type its field expects. A view found under the id but of
      // another class throws ClassCastException here instead of being reported as missing.
      ImageButton clearBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearBtn == null) {
        break missingId;
      }

      id = R.id.clear_history_btn;
      ImageButton clearHistoryBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearHistoryBtn == null) {
        break missingId;
      }

      id = R.id.disconnected_notice;
      LinearLayout disconnectedNotice = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (disconnectedNotice == null) {
        break missingId;
      }

      id = R.id.hero_card;
      MaterialCardView heroCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      id = R.id.hero_details_container;
      LinearLayout heroDetailsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (heroDetailsContainer == null) {
        break missingId;
      }

      id = R.id.hero_label;
      TextView heroLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (heroLabel == null) {
        break missingId;
      }

      id = R.id.hero_sub;
      TextView heroSub = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (heroSub == null) {
        break missingId;
      }

      id = R.id.history_bar;
      LinearLayout historyBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (historyBar == null) {
        break missingId;
      }

      id = R.id.history_row;
      LinearLayout historyRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (historyRow == null) {
        break missingId;
      }

      id = R.id.mode_track;
      LinearLayout modeTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (modeTrack == null) {
        break missingId;
      }

      id = R.id.net_proto_track;
      LinearLayout netProtoTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (netProtoTrack == null) {
        break missingId;
      }

      id = R.id.net_tcp_btn;
      TextView netTcpBtn = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (netTcpBtn == null) {
        break missingId;
      }

      id = R.id.net_udp_btn;
      TextView netUdpBtn = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (netUdpBtn == null) {
        break missingId;
      }

      id = R.id.port_box;
      LinearLayout portBox = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (portBox == null) {
        break missingId;
      }

      id = R.id.port_input;
      EditText portInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.proto_port_card;
      MaterialCardView protoPortCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (protoPortCard == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.steps_container;
      LinearLayout stepsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (stepsContainer == null) {
        break missingId;
      }

      id = R.id.steps_filter_btn;
      TextView stepsFilterBtn = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stepsFilterBtn == null) {
        break missingId;
      }

      id = R.id.steps_header_row;
      LinearLayout stepsHeaderRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (stepsHeaderRow == null) {
        break missingId;
      }

      id = R.id.steps_title;
      TextView stepsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (stepsTitle == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      ImageButton submitBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      id = R.id.tab_dns;
      TextView tabDns = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tabDns == null) {
        break missingId;
      }

      id = R.id.tab_route;
      TextView tabRoute = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tabRoute == null) {
        break missingId;
      }

      id = R.id.target_input;
      EditText targetInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (targetInput == null) {
        break missingId;
      }

      id = R.id.target_surface;
      LinearLayout targetSurface = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (targetSurface == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups returned non-null views.
      return new LayoutToolboxRouteTraceBinding((LinearLayout) rootView, clearBtn, clearHistoryBtn,
          disconnectedNotice, heroCard, heroDetailsContainer, heroLabel, heroSub, historyBar,
          historyRow, modeTrack, netProtoTrack, netTcpBtn, netUdpBtn, portBox, portInput,
          protoPortCard, scrollView, stepsContainer, stepsFilterBtn, stepsHeaderRow, stepsTitle,
          submitBtn, tabDns, tabRoute, targetInput, targetSurface);
    }
    // getResourceName turns the numeric id back into its package:type/entry name, so the message
    // is readable. For example, an absent hero_card yields a name ending in id/hero_card.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps the @NonNull promise on bind's result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
