/*
 * Holds a typed, non-null reference to each of the 48 id'd views in the layout_live_graphs layout,
 * so callers reach them as fields instead of looking them up each time. Both inflate overloads
 * inflate that layout and hand its root to bind, and bind can also be called on a tree inflated
 * elsewhere. bind looks the ids up in a fixed order, stops at the first one that is absent and
 * throws a NullPointerException naming it. A binding object therefore exists only when every view
 * was found. An instance keeps no state beyond these final references and never changes them.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.DailyBarChartView;
import io.nekohasekai.sagernet.widget.LiveChartView;

import androidx.viewbinding.ViewBindings;

/**
 * Final, with only a private constructor, so the only ways to get an instance are bind and the two
 * inflate methods that call it.
 */
public final class LayoutLiveGraphsBinding {
      /**
       * Kept private and exposed only through getRoot. It is typed LinearLayout because bind casts
       * the root to that class, and that cast throws ClassCastException for any other root class.
       */
      @NonNull
      private final LinearLayout rootView;

      /**
       * Every public field below is final and non-null for the life of the binding, because bind
       * calls the constructor only after each lookup has returned a view. Each field holds the
       * view whose id is its name in snake case, for example btnDimApp and R.id.btn_dim_app.
       */
      @NonNull
      public final MaterialButton btnDimApp;

      @NonNull
      public final MaterialButton btnDimDaily;

      @NonNull
      public final MaterialButton btnDimProfile;

      @NonNull
      public final MaterialButton btnStatsClear;

      @NonNull
      public final MaterialButton btnStatsExpand;

      /**
       * The five period chips are bound one by one, and statsPeriodChips is bound separately as
       * well. The binding records no relation between that group and its chips; each field is just
       * a view found by its own id.
       */
      @NonNull
      public final Chip chipPeriod30d;

      @NonNull
      public final Chip chipPeriod7d;

      @NonNull
      public final Chip chipPeriodAll;

      @NonNull
      public final Chip chipPeriodSession;

      @NonNull
      public final Chip chipPeriodToday;

      /**
       * Typed as the app's DailyBarChartView so callers can use that class's methods without a
       * cast of their own.
       */
      @NonNull
      public final DailyBarChartView dailyBarChart;

      /**
       * Declared as plain View, so bind applies no cast and any view class carrying this id is
       * accepted. The same holds for dotSummaryProxy and the three summaryBar fields.
       */
      @NonNull
      public final View dotSummaryDirect;

      @NonNull
      public final View dotSummaryProxy;

      @NonNull
      public final TextView historyPeriodTitle;

      @NonNull
      public final TextView liveColumnDown;

      @NonNull
      public final TextView liveColumnUp;

      /**
       * The connections, cpu, ram and traffic charts are four separate views of the same
       * LiveChartView class, each found by its own id.
       */
      @NonNull
      public final LiveChartView liveConnectionsChart;

      @NonNull
      public final LinearLayout liveConnectionsHeader;

      @NonNull
      public final TextView liveConnectionsValue;

      @NonNull
      public final LiveChartView liveCpuChart;

      @NonNull
      public final TextView liveCpuValue;

      @NonNull
      public final LinearLayout liveLegend;

      @NonNull
      public final LiveChartView liveRamChart;

      @NonNull
      public final TextView liveRamValue;

      /**
       * liveRange and statsDimensionGroup are MaterialButtonToggleGroups. The range buttons
       * liveRange1m through liveRange10m are also bound as individual fields, found by their own
       * ids rather than through the group.
       */
      @NonNull
      public final MaterialButtonToggleGroup liveRange;

      @NonNull
      public final MaterialButton liveRange10m;

      @NonNull
      public final MaterialButton liveRange1m;

      @NonNull
      public final MaterialButton liveRange2m;

      @NonNull
      public final MaterialButton liveRange5m;

      @NonNull
      public final NestedScrollView liveScroll;

      @NonNull
      public final LiveChartView liveTrafficChart;

      @NonNull
      public final TextView liveWindowTitle;

      @NonNull
      public final MaterialButtonToggleGroup statsDimensionGroup;

      @NonNull
      public final ChipGroup statsPeriodChips;

      @NonNull
      public final LinearLayout statsTableRows;

      @NonNull
      public final View summaryBarDirect;

      @NonNull
      public final View summaryBarEmpty;

      @NonNull
      public final View summaryBarProxy;

      @NonNull
      public final TextView tvStatsEmpty;

      @NonNull
      public final TextView tvSummaryDirect;

      @NonNull
      public final TextView tvSummaryDirectDetail;

      @NonNull
      public final TextView tvSummaryProxy;

      @NonNull
      public final TextView tvSummaryProxyDetail;

      @NonNull
      public final TextView tvSummaryTotal;

      @NonNull
      public final TextView tvTableCol1;

      @NonNull
      public final TextView tvTableCol2;

      @NonNull
      public final TextView tvTableColName;

      @NonNull
      public final TextView tvTableColTotal;

  /**
   * Private, so instances come only from bind, which is what guarantees the non-null fields. The
   * parameter order follows the alphabetical field order and must match the argument order in
   * bind's final call. Many parameters share a type such as TextView, so a swapped pair would
   * still compile and silently bind the wrong views.
   */
  private LayoutLiveGraphsBinding(@NonNull LinearLayout rootView,
          @NonNull MaterialButton btnDimApp, @NonNull MaterialButton btnDimDaily,
          @NonNull MaterialButton btnDimProfile, @NonNull MaterialButton btnStatsClear,
          @NonNull MaterialButton btnStatsExpand, @NonNull Chip chipPeriod30d,
          @NonNull Chip chipPeriod7d, @NonNull Chip chipPeriodAll, @NonNull Chip chipPeriodSession,
          @NonNull Chip chipPeriodToday, @NonNull DailyBarChartView dailyBarChart,
          @NonNull View dotSummaryDirect, @NonNull View dotSummaryProxy,
          @NonNull TextView historyPeriodTitle, @NonNull TextView liveColumnDown,
          @NonNull TextView liveColumnUp, @NonNull LiveChartView liveConnectionsChart,
          @NonNull LinearLayout liveConnectionsHeader, @NonNull TextView liveConnectionsValue,
          @NonNull LiveChartView liveCpuChart, @NonNull TextView liveCpuValue,
          @NonNull LinearLayout liveLegend, @NonNull LiveChartView liveRamChart,
          @NonNull TextView liveRamValue, @NonNull MaterialButtonToggleGroup liveRange,
          @NonNull MaterialButton liveRange10m, @NonNull MaterialButton liveRange1m,
          @NonNull MaterialButton liveRange2m, @NonNull MaterialButton liveRange5m,
          @NonNull NestedScrollView liveScroll, @NonNull LiveChartView liveTrafficChart,
          @NonNull TextView liveWindowTitle, @NonNull MaterialButtonToggleGroup statsDimensionGroup,
          @NonNull ChipGroup statsPeriodChips, @NonNull LinearLayout statsTableRows,
          @NonNull View summaryBarDirect, @NonNull View summaryBarEmpty,
          @NonNull View summaryBarProxy, @NonNull TextView tvStatsEmpty,
          @NonNull TextView tvSummaryDirect, @NonNull TextView tvSummaryDirectDetail,
          @NonNull TextView tvSummaryProxy, @NonNull TextView tvSummaryProxyDetail,
          @NonNull TextView tvSummaryTotal, @NonNull TextView tvTableCol1,
          @NonNull TextView tvTableCol2, @NonNull TextView tvTableColName,
          @NonNull TextView tvTableColTotal) {
    this.rootView = rootView;
    this.btnDimApp = btnDimApp;
    this.btnDimDaily = btnDimDaily;
    this.btnDimProfile = btnDimProfile;
    this.btnStatsClear = btnStatsClear;
    this.btnStatsExpand = btnStatsExpand;
    this.chipPeriod30d = chipPeriod30d;
    this.chipPeriod7d = chipPeriod7d;
    this.chipPeriodAll = chipPeriodAll;
    this.chipPeriodSession = chipPeriodSession;
    this.chipPeriodToday = chipPeriodToday;
    this.dailyBarChart = dailyBarChart;
    this.dotSummaryDirect = dotSummaryDirect;
    this.dotSummaryProxy = dotSummaryProxy;
    this.historyPeriodTitle = historyPeriodTitle;
    this.liveColumnDown = liveColumnDown;
    this.liveColumnUp = liveColumnUp;
    this.liveConnectionsChart = liveConnectionsChart;
    this.liveConnectionsHeader = liveConnectionsHeader;
    this.liveConnectionsValue = liveConnectionsValue;
    this.liveCpuChart = liveCpuChart;
    this.liveCpuValue = liveCpuValue;
    this.liveLegend = liveLegend;
    this.liveRamChart = liveRamChart;
    this.liveRamValue = liveRamValue;
    this.liveRange = liveRange;
    this.liveRange10m = liveRange10m;
    this.liveRange1m = liveRange1m;
    this.liveRange2m = liveRange2m;
    this.liveRange5m = liveRange5m;
    this.liveScroll = liveScroll;
    this.liveTrafficChart = liveTrafficChart;
    this.liveWindowTitle = liveWindowTitle;
    this.statsDimensionGroup = statsDimensionGroup;
    this.statsPeriodChips = statsPeriodChips;
    this.statsTableRows = statsTableRows;
    this.summaryBarDirect = summaryBarDirect;
    this.summaryBarEmpty = summaryBarEmpty;
    this.summaryBarProxy = summaryBarProxy;
    this.tvStatsEmpty = tvStatsEmpty;
    this.tvSummaryDirect = tvSummaryDirect;
    this.tvSummaryDirectDetail = tvSummaryDirectDetail;
    this.tvSummaryProxy = tvSummaryProxy;
    this.tvSummaryProxyDetail = tvSummaryProxyDetail;
    this.tvSummaryTotal = tvSummaryTotal;
    this.tvTableCol1 = tvTableCol1;
    this.tvTableCol2 = tvTableCol2;
    this.tvTableColName = tvTableColName;
    this.tvTableColTotal = tvTableColTotal;
  }

  /**
   * Returns the exact view that was passed to bind. When the binding came from inflate, this is
   * the freshly inflated layout root, whether or not it was attached to a parent.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the inflater has nothing to build LayoutParams from and the root's
   * layout_ attributes are not applied until a container adds the view.
   */
  @NonNull
  public static LayoutLiveGraphsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is handed to the inflater only so it can turn the root's layout_ attributes into
   * LayoutParams of the parent's type. The inflater is always told not to attach, so it returns
   * the layout root rather than parent, and attachment is done by the addView below.
   */
  @NonNull
  public static LayoutLiveGraphsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_live_graphs, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is absent, the root has already been added to parent
    // by the time the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static LayoutLiveGraphsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed, which the code after the block turns into a resource name.
    int id;
    // The labeled block serves as a forward jump: every failed lookup breaks out to the error
    // path. The return at the end of the block is reached only when all 48 lookups succeed.
    missingId: {
      // Each step assigns id before its lookup. With the order reversed, a failure would report
      // the previous, found id instead of the absent one.
      id = R.id.btn_dim_app;
      // A null result means no view with this id exists under rootView. A view of the wrong class
      // does not give null; instead the cast throws ClassCastException, which bypasses the message
      // built below.
      MaterialButton btnDimApp = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      // Lookups run in field order, so if several views are absent, only the first of them in that
      // order is reported and the rest are never checked.
      if (btnDimApp == null) {
        break missingId;
      }

      id = R.id.btn_dim_daily;
      MaterialButton btnDimDaily = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnDimDaily == null) {
        break missingId;
      }

      id = R.id.btn_dim_profile;
      MaterialButton btnDimProfile = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnDimProfile == null) {
        break missingId;
      }

      id = R.id.btn_stats_clear;
      MaterialButton btnStatsClear = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnStatsClear == null) {
        break missingId;
      }

      id = R.id.btn_stats_expand;
      MaterialButton btnStatsExpand = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnStatsExpand == null) {
        break missingId;
      }

      id = R.id.chip_period_30d;
      Chip chipPeriod30d = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipPeriod30d == null) {
        break missingId;
      }

      id = R.id.chip_period_7d;
      Chip chipPeriod7d = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipPeriod7d == null) {
        break missingId;
      }

      id = R.id.chip_period_all;
      Chip chipPeriodAll = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipPeriodAll == null) {
        break missingId;
      }

      id = R.id.chip_period_session;
      Chip chipPeriodSession = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipPeriodSession == null) {
        break missingId;
      }

      id = R.id.chip_period_today;
      Chip chipPeriodToday = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (chipPeriodToday == null) {
        break missingId;
      }

      id = R.id.daily_bar_chart;
      DailyBarChartView dailyBarChart = (DailyBarChartView) ViewBindings.findChildViewById(rootView, id);
      if (dailyBarChart == null) {
        break missingId;
      }

      id = R.id.dot_summary_direct;
      // No cast here, since the field is a plain View.
      View dotSummaryDirect = ViewBindings.findChildViewById(rootView, id);
      if (dotSummaryDirect == null) {
        break missingId;
      }

      id = R.id.dot_summary_proxy;
      View dotSummaryProxy = ViewBindings.findChildViewById(rootView, id);
      if (dotSummaryProxy == null) {
        break missingId;
      }

      id = R.id.history_period_title;
      TextView historyPeriodTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (historyPeriodTitle == null) {
        break missingId;
      }

      id = R.id.live_column_down;
      TextView liveColumnDown = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveColumnDown == null) {
        break missingId;
      }

      id = R.id.live_column_up;
      TextView liveColumnUp = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveColumnUp == null) {
        break missingId;
      }

      id = R.id.live_connections_chart;
      LiveChartView liveConnectionsChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
      if (liveConnectionsChart == null) {
        break missingId;
      }

      id = R.id.live_connections_header;
      LinearLayout liveConnectionsHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (liveConnectionsHeader == null) {
        break missingId;
      }

      id = R.id.live_connections_value;
      TextView liveConnectionsValue = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveConnectionsValue == null) {
        break missingId;
      }

      id = R.id.live_cpu_chart;
      LiveChartView liveCpuChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
      if (liveCpuChart == null) {
        break missingId;
      }

      id = R.id.live_cpu_value;
      TextView liveCpuValue = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveCpuValue == null) {
        break missingId;
      }

      id = R.id.live_legend;
      LinearLayout liveLegend = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (liveLegend == null) {
        break missingId;
      }

      id = R.id.live_ram_chart;
      LiveChartView liveRamChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
      if (liveRamChart == null) {
        break missingId;
      }

      id = R.id.live_ram_value;
      TextView liveRamValue = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveRamValue == null) {
        break missingId;
      }

      // The toggle group is looked up by its own id, and its buttons are found by separate lookups
      // further down.
      id = R.id.live_range;
      MaterialButtonToggleGroup liveRange = (MaterialButtonToggleGroup) ViewBindings.findChildViewById(rootView, id);
      if (liveRange == null) {
        break missingId;
      }

      id = R.id.live_range_10m;
      MaterialButton liveRange10m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (liveRange10m == null) {
        break missingId;
      }

      id = R.id.live_range_1m;
      MaterialButton liveRange1m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (liveRange1m == null) {
        break missingId;
      }

      id = R.id.live_range_2m;
      MaterialButton liveRange2m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (liveRange2m == null) {
        break missingId;
      }

      id = R.id.live_range_5m;
      MaterialButton liveRange5m = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (liveRange5m == null) {
        break missingId;
      }

      id = R.id.live_scroll;
      NestedScrollView liveScroll = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (liveScroll == null) {
        break missingId;
      }

      id = R.id.live_traffic_chart;
      LiveChartView liveTrafficChart = (LiveChartView) ViewBindings.findChildViewById(rootView, id);
      if (liveTrafficChart == null) {
        break missingId;
      }

      id = R.id.live_window_title;
      TextView liveWindowTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveWindowTitle == null) {
        break missingId;
      }

      id = R.id.stats_dimension_group;
      MaterialButtonToggleGroup statsDimensionGroup = (MaterialButtonToggleGroup) ViewBindings.findChildViewById(rootView, id);
      if (statsDimensionGroup == null) {
        break missingId;
      }

      id = R.id.stats_period_chips;
      ChipGroup statsPeriodChips = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (statsPeriodChips == null) {
        break missingId;
      }

      id = R.id.stats_table_rows;
      LinearLayout statsTableRows = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (statsTableRows == null) {
        break missingId;
      }

      id = R.id.summary_bar_direct;
      View summaryBarDirect = ViewBindings.findChildViewById(rootView, id);
      if (summaryBarDirect == null) {
        break missingId;
      }

      id = R.id.summary_bar_empty;
      View summaryBarEmpty = ViewBindings.findChildViewById(rootView, id);
      if (summaryBarEmpty == null) {
        break missingId;
      }

      id = R.id.summary_bar_proxy;
      View summaryBarProxy = ViewBindings.findChildViewById(rootView, id);
      if (summaryBarProxy == null) {
        break missingId;
      }

      id = R.id.tv_stats_empty;
      TextView tvStatsEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvStatsEmpty == null) {
        break missingId;
      }

      id = R.id.tv_summary_direct;
      TextView tvSummaryDirect = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryDirect == null) {
        break missingId;
      }

      id = R.id.tv_summary_direct_detail;
      TextView tvSummaryDirectDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryDirectDetail == null) {
        break missingId;
      }

      id = R.id.tv_summary_proxy;
      TextView tvSummaryProxy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryProxy == null) {
        break missingId;
      }

      id = R.id.tv_summary_proxy_detail;
      TextView tvSummaryProxyDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryProxyDetail == null) {
        break missingId;
      }

      id = R.id.tv_summary_total;
      TextView tvSummaryTotal = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryTotal == null) {
        break missingId;
      }

      id = R.id.tv_table_col_1;
      TextView tvTableCol1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTableCol1 == null) {
        break missingId;
      }

      id = R.id.tv_table_col_2;
      TextView tvTableCol2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTableCol2 == null) {
        break missingId;
      }

      id = R.id.tv_table_col_name;
      TextView tvTableColName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTableColName == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means every argument passed to the constructor is
      // non-null.
      id = R.id.tv_table_col_total;
      TextView tvTableColTotal = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTableColTotal == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all child lookups succeed. A root of another
      // class therefore throws ClassCastException only when every id has matched, and a missing
      // child is reported first.
      return new LayoutLiveGraphsBinding((LinearLayout) rootView, btnDimApp, btnDimDaily,
          btnDimProfile, btnStatsClear, btnStatsExpand, chipPeriod30d, chipPeriod7d, chipPeriodAll,
          chipPeriodSession, chipPeriodToday, dailyBarChart, dotSummaryDirect, dotSummaryProxy,
          historyPeriodTitle, liveColumnDown, liveColumnUp, liveConnectionsChart,
          liveConnectionsHeader, liveConnectionsValue, liveCpuChart, liveCpuValue, liveLegend,
          liveRamChart, liveRamValue, liveRange, liveRange10m, liveRange1m, liveRange2m,
          liveRange5m, liveScroll, liveTrafficChart, liveWindowTitle, statsDimensionGroup,
          statsPeriodChips, statsTableRows, summaryBarDirect, summaryBarEmpty, summaryBarProxy,
          tvStatsEmpty, tvSummaryDirect, tvSummaryDirectDetail, tvSummaryProxy,
          tvSummaryProxyDetail, tvSummaryTotal, tvTableCol1, tvTableCol2, tvTableColName,
          tvTableColTotal);
    }
    // getResourceName gives the full package:type/entry form of the id, so the message names the
    // exact view. If id is not a resource known to these Resources, this call throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
