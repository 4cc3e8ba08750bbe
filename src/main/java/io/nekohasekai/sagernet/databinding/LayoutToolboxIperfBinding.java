/*
 * Binds the views of the layout_toolbox_iperf resource to typed, final fields so callers can reach
 * each widget without repeated ID lookups. A caller either inflates the layout through one of the
 * two inflate overloads, which both end in bind, or passes an already inflated root straight to
 * bind. bind looks up every required child by its R.id in a fixed order and casts each one to its
 * expected widget type. Only when all lookups succeed does it hand them to the private
 * constructor. The first ID that cannot be found stops the lookups and becomes a
 * NullPointerException naming that resource, so a returned binding never holds a null view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SpeedWaveChartView;

import androidx.viewbinding.ViewBindings;

/**
 * Holds one view tree. Every field is final and set once in the constructor, and only bind calls
 * that constructor, so the references stay tied to the root that was bound. Holding on to a
 * binding keeps every view below it reachable, even after the root has left the screen.
 */
public final class LayoutToolboxIperfBinding {
    /**
     * The object passed to bind, cast to LinearLayout. It is private and exposed only through
     * getRoot, so callers cannot swap the root while the child fields still point into the old
     * tree.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * First ID that bind checks, so a layout that lacks it fails at once with an error naming
     * bottomBar, before any other lookup runs.
     */
    @NonNull
    public final FrameLayout bottomBar;

    @NonNull
    public final MaterialButton iperfActionBtn;

    /**
     * Fields are sorted by ID name as plain text, not by numeric value. That is why iperfBw100
     * comes before iperfBw50 and iperfBw500, and iperfDur10 comes before iperfDur5. bind and the
     * constructor use the same order.
     */
    @NonNull
    public final TextView iperfBw100;

    @NonNull
    public final TextView iperfBw50;

    @NonNull
    public final TextView iperfBw500;

    /**
     * iperfBwRow and iperfBwTrack are separate LinearLayouts with their own IDs. Both are
     * required, so a layout variant without either one fails in bind.
     */
    @NonNull
    public final LinearLayout iperfBwRow;

    @NonNull
    public final LinearLayout iperfBwTrack;

    @NonNull
    public final ImageView iperfClearBtn;

    @NonNull
    public final LinearLayout iperfClientConfig;

    @NonNull
    public final TextView iperfCommandPill;

    @NonNull
    public final TextView iperfDirBidir;

    @NonNull
    public final TextView iperfDirDown;

    @NonNull
    public final LinearLayout iperfDirTrack;

    @NonNull
    public final TextView iperfDirUp;

    @NonNull
    public final TextView iperfDur10;

    @NonNull
    public final TextView iperfDur30;

    @NonNull
    public final TextView iperfDur5;

    @NonNull
    public final TextView iperfDurCustom;

    @NonNull
    public final LinearLayout iperfDurTrack;

    @NonNull
    public final FrameLayout iperfEmptyIconBg;

    @NonNull
    public final LinearLayout iperfEmptyState;

    @NonNull
    public final TextView iperfEmptySubtitle;

    @NonNull
    public final TextView iperfEmptyTitle;

    /**
     * The only EditText in the binding. The cast at its lookup requires the layout to declare an
     * EditText or a subclass there; any other widget type throws ClassCastException instead of the
     * missing-ID error.
     */
    @NonNull
    public final EditText iperfHostInput;

    @NonNull
    public final LinearLayout iperfIntervalsContainer;

    @NonNull
    public final TextView iperfKeepAwakeHint;

    @NonNull
    public final TextView iperfLiveMbps;

    @NonNull
    public final LinearLayout iperfLivePanel;

    @NonNull
    public final TextView iperfLocalIpText;

    /**
     * iperfP1, iperfP4, iperfP8 and iperfPCustom come before iperfParallelTrack because upper-case
     * C sorts ahead of lower-case a in plain text order.
     */
    @NonNull
    public final TextView iperfP1;

    @NonNull
    public final TextView iperfP4;

    @NonNull
    public final TextView iperfP8;

    @NonNull
    public final TextView iperfPCustom;

    @NonNull
    public final LinearLayout iperfParallelTrack;

    @NonNull
    public final TextView iperfPeerFooter;

    @NonNull
    public final TextView iperfPortBadge;

    @NonNull
    public final LinearLayout iperfProtoTrack;

    @NonNull
    public final LinearLayout iperfQuickHosts;

    @NonNull
    public final LinearLayout iperfRoleTrack;

    @NonNull
    public final ImageButton iperfScanBtn;

    /**
     * The only MaterialCardView field. Its lookup casts to that type, so changing the widget in
     * the layout means changing both this field type and the cast in bind.
     */
    @NonNull
    public final MaterialCardView iperfServerConfig;

    @NonNull
    public final TextView iperfServerPortBadge;

    @NonNull
    public final ImageView iperfServerQrImage;

    @NonNull
    public final TextView iperfStatusBadge;

    @NonNull
    public final TextView iperfTcp;

    @NonNull
    public final TextView iperfUdp;

    /**
     * Typed as the app's own SpeedWaveChartView rather than a platform widget. The layout element
     * with this ID must be that class or a subclass for the cast in bind to succeed.
     */
    @NonNull
    public final SpeedWaveChartView iperfWaveChart;

    @NonNull
    public final TextView metricIperfAvg;

    @NonNull
    public final TextView metricIperfBytes;

    @NonNull
    public final TextView metricIperfExtra;

    /**
     * Looked up like any other child by R.id.scrollView. It is not the root; the root is always
     * the LinearLayout held in rootView.
     */
    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final TextView tabRoleClient;

    @NonNull
    public final TextView tabRoleServer;

    @NonNull
    public final LinearLayout tileIperfAvg;

    @NonNull
    public final LinearLayout tileIperfBytes;

    @NonNull
    public final LinearLayout tileIperfExtra;

    /**
     * Private, so bind is the only way to build a binding. The parameter order must match the
     * argument list in bind's return statement exactly. Many neighbouring parameters share the
     * type TextView, so swapping two of them would still compile but would silently bind each
     * field to the wrong view.
     */
    private LayoutToolboxIperfBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout bottomBar,
            @NonNull MaterialButton iperfActionBtn, @NonNull TextView iperfBw100,
            @NonNull TextView iperfBw50, @NonNull TextView iperfBw500,
            @NonNull LinearLayout iperfBwRow, @NonNull LinearLayout iperfBwTrack,
            @NonNull ImageView iperfClearBtn, @NonNull LinearLayout iperfClientConfig,
            @NonNull TextView iperfCommandPill, @NonNull TextView iperfDirBidir,
            @NonNull TextView iperfDirDown, @NonNull LinearLayout iperfDirTrack,
            @NonNull TextView iperfDirUp, @NonNull TextView iperfDur10, @NonNull TextView iperfDur30,
            @NonNull TextView iperfDur5, @NonNull TextView iperfDurCustom,
            @NonNull LinearLayout iperfDurTrack, @NonNull FrameLayout iperfEmptyIconBg,
            @NonNull LinearLayout iperfEmptyState, @NonNull TextView iperfEmptySubtitle,
            @NonNull TextView iperfEmptyTitle, @NonNull EditText iperfHostInput,
            @NonNull LinearLayout iperfIntervalsContainer, @NonNull TextView iperfKeepAwakeHint,
            @NonNull TextView iperfLiveMbps, @NonNull LinearLayout iperfLivePanel,
            @NonNull TextView iperfLocalIpText, @NonNull TextView iperfP1, @NonNull TextView iperfP4,
            @NonNull TextView iperfP8, @NonNull TextView iperfPCustom,
            @NonNull LinearLayout iperfParallelTrack, @NonNull TextView iperfPeerFooter,
            @NonNull TextView iperfPortBadge, @NonNull LinearLayout iperfProtoTrack,
            @NonNull LinearLayout iperfQuickHosts, @NonNull LinearLayout iperfRoleTrack,
            @NonNull ImageButton iperfScanBtn, @NonNull MaterialCardView iperfServerConfig,
            @NonNull TextView iperfServerPortBadge, @NonNull ImageView iperfServerQrImage,
            @NonNull TextView iperfStatusBadge, @NonNull TextView iperfTcp,
            @NonNull TextView iperfUdp, @NonNull SpeedWaveChartView iperfWaveChart,
            @NonNull TextView metricIperfAvg, @NonNull TextView metricIperfBytes,
            @NonNull TextView metricIperfExtra, @NonNull NestedScrollView scrollView,
            @NonNull TextView tabRoleClient, @NonNull TextView tabRoleServer,
            @NonNull LinearLayout tileIperfAvg, @NonNull LinearLayout tileIperfBytes,
            @NonNull LinearLayout tileIperfExtra) {
        // Plain assignments with no checks. Non-null values are guaranteed only because bind
        // returns early on any null; the @NonNull annotations document that and enforce nothing at
        // run time.
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.iperfActionBtn = iperfActionBtn;
        this.iperfBw100 = iperfBw100;
        this.iperfBw50 = iperfBw50;
        this.iperfBw500 = iperfBw500;
        this.iperfBwRow = iperfBwRow;
        this.iperfBwTrack = iperfBwTrack;
        this.iperfClearBtn = iperfClearBtn;
        this.iperfClientConfig = iperfClientConfig;
        this.iperfCommandPill = iperfCommandPill;
        this.iperfDirBidir = iperfDirBidir;
        this.iperfDirDown = iperfDirDown;
        this.iperfDirTrack = iperfDirTrack;
        this.iperfDirUp = iperfDirUp;
        this.iperfDur10 = iperfDur10;
        this.iperfDur30 = iperfDur30;
        this.iperfDur5 = iperfDur5;
        this.iperfDurCustom = iperfDurCustom;
        this.iperfDurTrack = iperfDurTrack;
        this.iperfEmptyIconBg = iperfEmptyIconBg;
        this.iperfEmptyState = iperfEmptyState;
        this.iperfEmptySubtitle = iperfEmptySubtitle;
        this.iperfEmptyTitle = iperfEmptyTitle;
        this.iperfHostInput = iperfHostInput;
        this.iperfIntervalsContainer = iperfIntervalsContainer;
        this.iperfKeepAwakeHint = iperfKeepAwakeHint;
        this.iperfLiveMbps = iperfLiveMbps;
        this.iperfLivePanel = iperfLivePanel;
        this.iperfLocalIpText = iperfLocalIpText;
        this.iperfP1 = iperfP1;
        this.iperfP4 = iperfP4;
        this.iperfP8 = iperfP8;
        this.iperfPCustom = iperfPCustom;
        this.iperfParallelTrack = iperfParallelTrack;
        this.iperfPeerFooter = iperfPeerFooter;
        this.iperfPortBadge = iperfPortBadge;
        this.iperfProtoTrack = iperfProtoTrack;
        this.iperfQuickHosts = iperfQuickHosts;
        this.iperfRoleTrack = iperfRoleTrack;
        this.iperfScanBtn = iperfScanBtn;
        this.iperfServerConfig = iperfServerConfig;
        this.iperfServerPortBadge = iperfServerPortBadge;
        this.iperfServerQrImage = iperfServerQrImage;
        this.iperfStatusBadge = iperfStatusBadge;
        this.iperfTcp = iperfTcp;
        this.iperfUdp = iperfUdp;
        this.iperfWaveChart = iperfWaveChart;
        this.metricIperfAvg = metricIperfAvg;
        this.metricIperfBytes = metricIperfBytes;
        this.metricIperfExtra = metricIperfExtra;
        this.scrollView = scrollView;
        this.tabRoleClient = tabRoleClient;
        this.tabRoleServer = tabRoleServer;
        this.tileIperfAvg = tileIperfAvg;
        this.tileIperfBytes = tileIperfBytes;
        this.tileIperfExtra = tileIperfExtra;
    }

    /**
     * Returns the same object that was given to bind, typed as LinearLayout. All the child fields
     * refer to views inside this root, so this root is the view to add to a hierarchy when the
     * binding was made without a parent.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form for when there is no parent. The root is built with no parent layout params
     * and is never attached, so the caller must add getRoot() to a hierarchy itself.
     */
    @NonNull
    public static LayoutToolboxIperfBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attachToParent false. This reaches the general overload
        // with the one combination that never calls addView.
        return inflate(inflater, null, false);
    }

    /**
     * parent, when given, is used during inflation so the root gets layout params suited to that
     * parent. Attachment happens only through attachToParent.
     */
    @NonNull
    public static LayoutToolboxIperfBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false to LayoutInflater, even when attachToParent is true. With true,
        // LayoutInflater returns the parent instead of the inflated root, and bind needs the
        // layout's own root to cast to LinearLayout and to search below.
        View root = inflater.inflate(R.layout.layout_toolbox_iperf, parent, false);
        // Attaching happens after inflation and before bind. bind searches only below root, so
        // attachment does not change which views it finds.
        if (attachToParent) {
            // Adds root as the last child of parent, keeping the layout params that inflation
            // derived from parent.
            parent.addView(root);
        }
        // Both inflate paths end here, so the same missing-ID check applies to freshly inflated
        // and supplied views alike.
        return bind(root);
    }

    /**
     * Precondition: rootView must be the root of this layout, a LinearLayout with every listed ID
     * somewhere below it. Passing some other view usually fails on the first lookup, bottomBar,
     * with the missing-ID exception.
     */
    @NonNull
    public static LayoutToolboxIperfBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so it still holds the ID of the failed lookup after a
        // break jumps past the block.
        int id;
        // A labeled block instead of nested ifs. Any break missingId leaves the block at once and
        // falls through to the error code after it, with id left at the failing resource.
        missingId: {
            id = R.id.bottomBar;
            // findChildViewById is given the ID and the root, and a null result is treated as a
            // missing view. Casting null to FrameLayout succeeds in Java, so the null test after
            // the cast is what catches absence. A view that exists but has the wrong type throws
            // ClassCastException here instead.
            FrameLayout bottomBar = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            // Example: if the layout has no bottomBar, id is still R.id.bottomBar when the break
            // runs. The exception message then names bottomBar, and the remaining 55 lookups are
            // never attempted.
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.iperfActionBtn;
            MaterialButton iperfActionBtn = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (iperfActionBtn == null) {
                break missingId;
            }

            id = R.id.iperfBw100;
            TextView iperfBw100 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfBw100 == null) {
                break missingId;
            }

            id = R.id.iperfBw50;
            TextView iperfBw50 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfBw50 == null) {
                break missingId;
            }

            id = R.id.iperfBw500;
            TextView iperfBw500 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfBw500 == null) {
                break missingId;
            }

            id = R.id.iperfBwRow;
            LinearLayout iperfBwRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfBwRow == null) {
                break missingId;
            }

            id = R.id.iperfBwTrack;
            LinearLayout iperfBwTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfBwTrack == null) {
                break missingId;
            }

            id = R.id.iperfClearBtn;
            ImageView iperfClearBtn = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iperfClearBtn == null) {
                break missingId;
            }

            id = R.id.iperfClientConfig;
            LinearLayout iperfClientConfig = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfClientConfig == null) {
                break missingId;
            }

            id = R.id.iperfCommandPill;
            TextView iperfCommandPill = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfCommandPill == null) {
                break missingId;
            }

            id = R.id.iperfDirBidir;
            TextView iperfDirBidir = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDirBidir == null) {
                break missingId;
            }

            id = R.id.iperfDirDown;
            TextView iperfDirDown = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDirDown == null) {
                break missingId;
            }

            id = R.id.iperfDirTrack;
            LinearLayout iperfDirTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfDirTrack == null) {
                break missingId;
            }

            id = R.id.iperfDirUp;
            TextView iperfDirUp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDirUp == null) {
                break missingId;
            }

            id = R.id.iperfDur10;
            TextView iperfDur10 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDur10 == null) {
                break missingId;
            }

            id = R.id.iperfDur30;
            TextView iperfDur30 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDur30 == null) {
                break missingId;
            }

            id = R.id.iperfDur5;
            TextView iperfDur5 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDur5 == null) {
                break missingId;
            }

            id = R.id.iperfDurCustom;
            TextView iperfDurCustom = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfDurCustom == null) {
                break missingId;
            }

            id = R.id.iperfDurTrack;
            LinearLayout iperfDurTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfDurTrack == null) {
                break missingId;
            }

            id = R.id.iperfEmptyIconBg;
            FrameLayout iperfEmptyIconBg = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfEmptyIconBg == null) {
                break missingId;
            }

            id = R.id.iperfEmptyState;
            LinearLayout iperfEmptyState = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfEmptyState == null) {
                break missingId;
            }

            id = R.id.iperfEmptySubtitle;
            TextView iperfEmptySubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfEmptySubtitle == null) {
                break missingId;
            }

            id = R.id.iperfEmptyTitle;
            TextView iperfEmptyTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfEmptyTitle == null) {
                break missingId;
            }

            // Each step sets id before it looks up the view. If a step skipped the assignment, a
            // failure there would report the previous ID instead.
            id = R.id.iperfHostInput;
            EditText iperfHostInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (iperfHostInput == null) {
                break missingId;
            }

            id = R.id.iperfIntervalsContainer;
            LinearLayout iperfIntervalsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfIntervalsContainer == null) {
                break missingId;
            }

            id = R.id.iperfKeepAwakeHint;
            TextView iperfKeepAwakeHint = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfKeepAwakeHint == null) {
                break missingId;
            }

            id = R.id.iperfLiveMbps;
            TextView iperfLiveMbps = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfLiveMbps == null) {
                break missingId;
            }

            id = R.id.iperfLivePanel;
            LinearLayout iperfLivePanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfLivePanel == null) {
                break missingId;
            }

            id = R.id.iperfLocalIpText;
            TextView iperfLocalIpText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfLocalIpText == null) {
                break missingId;
            }

            id = R.id.iperfP1;
            TextView iperfP1 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfP1 == null) {
                break missingId;
            }

            id = R.id.iperfP4;
            TextView iperfP4 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfP4 == null) {
                break missingId;
            }

            id = R.id.iperfP8;
            TextView iperfP8 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfP8 == null) {
                break missingId;
            }

            id = R.id.iperfPCustom;
            TextView iperfPCustom = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfPCustom == null) {
                break missingId;
            }

            id = R.id.iperfParallelTrack;
            LinearLayout iperfParallelTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfParallelTrack == null) {
                break missingId;
            }

            id = R.id.iperfPeerFooter;
            TextView iperfPeerFooter = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfPeerFooter == null) {
                break missingId;
            }

            id = R.id.iperfPortBadge;
            TextView iperfPortBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfPortBadge == null) {
                break missingId;
            }

            id = R.id.iperfProtoTrack;
            LinearLayout iperfProtoTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfProtoTrack == null) {
                break missingId;
            }

            id = R.id.iperfQuickHosts;
            LinearLayout iperfQuickHosts = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfQuickHosts == null) {
                break missingId;
            }

            id = R.id.iperfRoleTrack;
            LinearLayout iperfRoleTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (iperfRoleTrack == null) {
                break missingId;
            }

            id = R.id.iperfScanBtn;
            ImageButton iperfScanBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (iperfScanBtn == null) {
                break missingId;
            }

            id = R.id.iperfServerConfig;
            MaterialCardView iperfServerConfig = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (iperfServerConfig == null) {
                break missingId;
            }

            id = R.id.iperfServerPortBadge;
            TextView iperfServerPortBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfServerPortBadge == null) {
                break missingId;
            }

            id = R.id.iperfServerQrImage;
            ImageView iperfServerQrImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iperfServerQrImage == null) {
                break missingId;
            }

            id = R.id.iperfStatusBadge;
            TextView iperfStatusBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfStatusBadge == null) {
                break missingId;
            }

            id = R.id.iperfTcp;
            TextView iperfTcp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfTcp == null) {
                break missingId;
            }

            id = R.id.iperfUdp;
            TextView iperfUdp = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iperfUdp == null) {
                break missingId;
            }

            // Same pattern for the app's custom chart view. Null means the ID is absent, while a
            // different class under the same ID fails at the cast.
            id = R.id.iperfWaveChart;
            SpeedWaveChartView iperfWaveChart = (SpeedWaveChartView) ViewBindings.findChildViewById(rootView, id);
            if (iperfWaveChart == null) {
                break missingId;
            }

            id = R.id.metricIperfAvg;
            TextView metricIperfAvg = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (metricIperfAvg == null) {
                break missingId;
            }

            id = R.id.metricIperfBytes;
            TextView metricIperfBytes = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (metricIperfBytes == null) {
                break missingId;
            }

            id = R.id.metricIperfExtra;
            TextView metricIperfExtra = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (metricIperfExtra == null) {
                break missingId;
            }

            id = R.id.scrollView;
            NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.tabRoleClient;
            TextView tabRoleClient = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabRoleClient == null) {
                break missingId;
            }

            id = R.id.tabRoleServer;
            TextView tabRoleServer = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tabRoleServer == null) {
                break missingId;
            }

            id = R.id.tileIperfAvg;
            LinearLayout tileIperfAvg = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (tileIperfAvg == null) {
                break missingId;
            }

            id = R.id.tileIperfBytes;
            LinearLayout tileIperfBytes = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (tileIperfBytes == null) {
                break missingId;
            }

            // Last of 56 lookups. Reaching the return below means every required child was found
            // and cast, so no constructor argument can be null.
            id = R.id.tileIperfExtra;
            LinearLayout tileIperfExtra = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (tileIperfExtra == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only here, after all children have been found. A
            // root of another type that still contains every ID therefore fails with
            // ClassCastException at this point rather than with the missing-ID message.
            return new LayoutToolboxIperfBinding((LinearLayout) rootView, bottomBar, iperfActionBtn,
                    iperfBw100, iperfBw50, iperfBw500, iperfBwRow, iperfBwTrack, iperfClearBtn,
                    iperfClientConfig, iperfCommandPill, iperfDirBidir, iperfDirDown, iperfDirTrack,
                    iperfDirUp, iperfDur10, iperfDur30, iperfDur5, iperfDurCustom, iperfDurTrack,
                    iperfEmptyIconBg, iperfEmptyState, iperfEmptySubtitle, iperfEmptyTitle,
                    iperfHostInput, iperfIntervalsContainer, iperfKeepAwakeHint, iperfLiveMbps,
                    iperfLivePanel, iperfLocalIpText, iperfP1, iperfP4, iperfP8, iperfPCustom,
                    iperfParallelTrack, iperfPeerFooter, iperfPortBadge, iperfProtoTrack,
                    iperfQuickHosts, iperfRoleTrack, iperfScanBtn, iperfServerConfig,
                    iperfServerPortBadge, iperfServerQrImage, iperfStatusBadge, iperfTcp, iperfUdp,
                    iperfWaveChart, metricIperfAvg, metricIperfBytes, metricIperfExtra, scrollView,
                    tabRoleClient, tabRoleServer, tileIperfAvg, tileIperfBytes, tileIperfExtra);
        }
        // Reached only through a break, so id is the first lookup that returned null.
        // getResourceName gives the full package:type/entry form, for example something ending in
        // :id/iperfHostInput, which is clearer in a crash report than the raw integer ID.
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing ID is reported. Other required IDs later in the order may also be
        // absent and will surface one at a time as each is corrected. The exception is unchecked,
        // so callers of bind and inflate declare nothing.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
