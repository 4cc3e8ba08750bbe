/*
 * Holds typed references to the views of R.layout.layout_stun, so callers reach them as fields
 * instead of looking each one up by id. Either inflate overload creates the layout and passes the
 * new view to bind. bind looks up thirty-three views by id in a fixed order, casts each to its
 * expected class, and only then calls the private constructor with all of them. The root view
 * itself serves as both the private rootView and the public coordinator field, so the two always
 * refer to the same LinearLayout. If any lookup yields null, bind stops there and throws a
 * NullPointerException naming the first missing id, so a returned binding never holds a null
 * field.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.NatMetricRingView;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, since the constructor is private. Callers use inflate when they
 * need a fresh layout, and bind when they already hold a view tree built from this layout.
 */
public final class LayoutStunBinding {
    /**
     * Every public view field is final and set once in the constructor. bind constructs only after
     * every lookup succeeds, so none is ever null, and each holds the class declared here because
     * a mismatching view would already have failed its cast.
     */
    public final FrameLayout bottomBar;
    /**
     * coordinator is not looked up by id: bind takes it from the root view passed in, so it is the
     * same object as rootView.
     */
    public final LinearLayout coordinator;
    public final NestedScrollView mainLayout;
    public final LinearLayout natBehaviorRow;
    public final MaterialCardView natConfigCard;
    public final MaterialCardView natDetailsCard;
    public final LinearLayout natDetailsGrid;
    public final FrameLayout natEmptyIconBg;
    public final LinearLayout natEmptyState;
    public final TextView natFilteringValue;
    public final TextView natMappingValue;
    public final LinearLayout natNodeRow;
    public final TextView natOutboundValue;
    public final MaterialCardView natQualityCard;
    public final TextView natRouteValue;
    public final LinearLayout natRuleRow;
    public final TextView natSelectedServerText;
    public final TextView natStepBinding;
    public final TextView natStepFiltering;
    public final TextView natStepMapping;
    public final TextView natTypeBadge;
    public final TextView natTypeDesc;
    public final TextView natTypeHeadline;
    public final FrameLayout natVerdictIconBg;
    public final ImageView natVerdictIconImg;
    public final LinearLayout natVerdictPanel;
    public final NatMetricRingView ringUdpJitter;
    public final NatMetricRingView ringUdpLatency;
    public final NatMetricRingView ringUdpLoss;
    /**
     * Kept private and exposed through getRoot as a View and through getRoot_2 as a LinearLayout;
     * it is the same instance as coordinator.
     */
    private final LinearLayout rootView;
    public final TextView stunPhaseText;
    public final LinearProgressIndicator stunProgressBar;
    public final LinearLayout stunServerCard;
    public final MaterialButton stunTest;
    public final LinearLayout waitLayout;

    /**
     * Arguments are positional and many share a type, so their order must match the single call in
     * bind exactly. Swapping two TextView arguments would still compile but wire those fields to
     * the wrong views. The first and third arguments are the same root object.
     */
    private LayoutStunBinding(LinearLayout rootView, FrameLayout bottomBar, LinearLayout coordinator, NestedScrollView mainLayout, LinearLayout natBehaviorRow, MaterialCardView natConfigCard, MaterialCardView natDetailsCard, LinearLayout natDetailsGrid, FrameLayout natEmptyIconBg, LinearLayout natEmptyState, TextView natFilteringValue, TextView natMappingValue, LinearLayout natNodeRow, TextView natOutboundValue, MaterialCardView natQualityCard, TextView natRouteValue, LinearLayout natRuleRow, TextView natSelectedServerText, TextView natStepBinding, TextView natStepFiltering, TextView natStepMapping, TextView natTypeBadge, TextView natTypeDesc, TextView natTypeHeadline, FrameLayout natVerdictIconBg, ImageView natVerdictIconImg, LinearLayout natVerdictPanel, NatMetricRingView ringUdpJitter, NatMetricRingView ringUdpLatency, NatMetricRingView ringUdpLoss, TextView stunPhaseText, LinearProgressIndicator stunProgressBar, LinearLayout stunServerCard, MaterialButton stunTest, LinearLayout waitLayout) {
        // Plain assignments with no checks; the fields are non-null only because bind is the sole
        // caller and checks every view first.
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.coordinator = coordinator;
        this.mainLayout = mainLayout;
        this.natBehaviorRow = natBehaviorRow;
        this.natConfigCard = natConfigCard;
        this.natDetailsCard = natDetailsCard;
        this.natDetailsGrid = natDetailsGrid;
        this.natEmptyIconBg = natEmptyIconBg;
        this.natEmptyState = natEmptyState;
        this.natFilteringValue = natFilteringValue;
        this.natMappingValue = natMappingValue;
        this.natNodeRow = natNodeRow;
        this.natOutboundValue = natOutboundValue;
        this.natQualityCard = natQualityCard;
        this.natRouteValue = natRouteValue;
        this.natRuleRow = natRuleRow;
        this.natSelectedServerText = natSelectedServerText;
        this.natStepBinding = natStepBinding;
        this.natStepFiltering = natStepFiltering;
        this.natStepMapping = natStepMapping;
        this.natTypeBadge = natTypeBadge;
        this.natTypeDesc = natTypeDesc;
        this.natTypeHeadline = natTypeHeadline;
        this.natVerdictIconBg = natVerdictIconBg;
        this.natVerdictIconImg = natVerdictIconImg;
        this.natVerdictPanel = natVerdictPanel;
        this.ringUdpJitter = ringUdpJitter;
        this.ringUdpLatency = ringUdpLatency;
        this.ringUdpLoss = ringUdpLoss;
        this.stunPhaseText = stunPhaseText;
        this.stunProgressBar = stunProgressBar;
        this.stunServerCard = stunServerCard;
        this.stunTest = stunTest;
        this.waitLayout = waitLayout;
    }

    /**
     * Returns the root widened to View by delegating to getRoot_2, so both accessors always return
     * the same instance.
     */
    public View getRoot() {
        return getRoot_2();
    }

    /**
     * Inflates with no parent and without attaching, so the result is detached and the caller must
     * add getRoot to a hierarchy itself.
     */
    public static LayoutStunBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * z means attach. When z is true, viewGroup must be non-null because addView is called on it.
     * When z is false, viewGroup may be null and is only handed to the inflater.
     */
    public static LayoutStunBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // attachToRoot is always false here. Passing viewGroup still lets the inflater build
        // layout params for that parent, and any attach is done explicitly below. As a result the
        // inflater returns the layout's own root, never the parent, and that root is what bind
        // receives.
        View viewInflate = layoutInflater.inflate(R.layout.layout_stun, viewGroup, false);
        if (z) {
            // The view is added before bind runs, so if bind then throws for a missing view, the
            // inflated view is already attached to viewGroup.
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    /**
     * Each lookup passes an id and the root view to _UtilKt.findChildViewById, and a null result
     * counts as missing. Lookups stop at the first miss, so views after it are never searched. On
     * success every reference goes to the constructor; on failure control drops out of the nested
     * ifs to the throw at the end.
     */
    public static LayoutStunBinding bind(View view) {
        // id of the child being looked up, reported if it is missing
        int id = R.id.bottomBar;
        // bottomBar is checked before the root is cast. If it is missing, id still holds
        // R.id.bottomBar and the cast to LinearLayout is never reached.
        FrameLayout bottomBar = (FrameLayout) ViewBindings.findChildViewById(view, R.id.bottomBar);
        if (bottomBar != null) {
            // The root itself must be a LinearLayout. Any other class throws ClassCastException
            // here, not the missing-view NullPointerException below.
            LinearLayout coordinator = (LinearLayout) view;
            // childId is set just before each lookup, so at any failure it holds the id of the
            // view that came back null.
            int childId = R.id.main_layout;
            // The id is R.id.main_layout while the field is mainLayout, and likewise
            // R.id.wait_layout maps to waitLayout. Searching the layout for these field names will
            // not find them.
            NestedScrollView mainLayout = (NestedScrollView) ViewBindings.findChildViewById(view, R.id.main_layout);
            if (mainLayout != null) {
                childId = R.id.natBehaviorRow;
                LinearLayout natBehaviorRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.natBehaviorRow);
                if (natBehaviorRow != null) {
                    childId = R.id.natConfigCard;
                    // A view found under this id that is not a MaterialCardView throws
                    // ClassCastException, which bind does not catch. Every lookup below works the
                    // same way, so a wrong class in the layout surfaces as that exception rather
                    // than as a missing view.
                    MaterialCardView natConfigCard = (MaterialCardView) ViewBindings.findChildViewById(view, R.id.natConfigCard);
                    if (natConfigCard != null) {
                        childId = R.id.natDetailsCard;
                        MaterialCardView natDetailsCard = (MaterialCardView) ViewBindings.findChildViewById(view, R.id.natDetailsCard);
                        if (natDetailsCard != null) {
                            childId = R.id.natDetailsGrid;
                            LinearLayout natDetailsGrid = (LinearLayout) ViewBindings.findChildViewById(view, R.id.natDetailsGrid);
                            if (natDetailsGrid != null) {
                                childId = R.id.natEmptyIconBg;
                                FrameLayout natEmptyIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.natEmptyIconBg);
                                if (natEmptyIconBg != null) {
                                    childId = R.id.natEmptyState;
                                    LinearLayout natEmptyState = (LinearLayout) ViewBindings.findChildViewById(view, R.id.natEmptyState);
                                    if (natEmptyState != null) {
                                        childId = R.id.natFilteringValue;
                                        TextView natFilteringValue = (TextView) ViewBindings.findChildViewById(view, R.id.natFilteringValue);
                                        if (natFilteringValue != null) {
                                            childId = R.id.natMappingValue;
                                            TextView natMappingValue = (TextView) ViewBindings.findChildViewById(view, R.id.natMappingValue);
                                            if (natMappingValue != null) {
                                                childId = R.id.natNodeRow;
                                                LinearLayout natNodeRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.natNodeRow);
                                                if (natNodeRow != null) {
                                                    childId = R.id.natOutboundValue;
                                                    TextView natOutboundValue = (TextView) ViewBindings.findChildViewById(view, R.id.natOutboundValue);
                                                    if (natOutboundValue != null) {
                                                        childId = R.id.natQualityCard;
                                                        MaterialCardView natQualityCard = (MaterialCardView) ViewBindings.findChildViewById(view, R.id.natQualityCard);
                                                        if (natQualityCard != null) {
                                                            childId = R.id.natRouteValue;
                                                            TextView natRouteValue = (TextView) ViewBindings.findChildViewById(view, R.id.natRouteValue);
                                                            if (natRouteValue != null) {
                                                                childId = R.id.natRuleRow;
                                                                // Example: if this lookup returns null, childId
                                                                // already holds R.id.natRuleRow and every enclosing
                                                                // if is skipped. id then takes that value, so the
                                                                // exception message names natRuleRow, and
                                                                // natSelectedServerText and the later views are
                                                                // never looked up.
                                                                LinearLayout natRuleRow = (LinearLayout) ViewBindings.findChildViewById(view, R.id.natRuleRow);
                                                                if (natRuleRow != null) {
                                                                    childId = R.id.natSelectedServerText;
                                                                    TextView natSelectedServerText = (TextView) ViewBindings.findChildViewById(view, R.id.natSelectedServerText);
                                                                    if (natSelectedServerText != null) {
                                                                        childId = R.id.natStepBinding;
                                                                        TextView natStepBinding = (TextView) ViewBindings.findChildViewById(view, R.id.natStepBinding);
                                                                        if (natStepBinding != null) {
                                                                            childId = R.id.natStepFiltering;
                                                                            TextView natStepFiltering = (TextView) ViewBindings.findChildViewById(view, R.id.natStepFiltering);
                                                                            if (natStepFiltering != null) {
                                                                                childId = R.id.natStepMapping;
                                                                                TextView natStepMapping = (TextView) ViewBindings.findChildViewById(view, R.id.natStepMapping);
                                                                                if (natStepMapping != null) {
                                                                                    childId = R.id.natTypeBadge;
                                                                                    TextView natTypeBadge = (TextView) ViewBindings.findChildViewById(view, R.id.natTypeBadge);
                                                                                    if (natTypeBadge != null) {
                                                                                        childId = R.id.natTypeDesc;
                                                                                        TextView natTypeDesc = (TextView) ViewBindings.findChildViewById(view, R.id.natTypeDesc);
                                                                                        if (natTypeDesc != null) {
                                                                                            childId = R.id.natTypeHeadline;
                                                                                            TextView natTypeHeadline = (TextView) ViewBindings.findChildViewById(view, R.id.natTypeHeadline);
                                                                                            if (natTypeHeadline != null) {
                                                                                                childId = R.id.natVerdictIconBg;
                                                                                                FrameLayout natVerdictIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.natVerdictIconBg);
                                                                                                if (natVerdictIconBg != null) {
                                                                                                    childId = R.id.natVerdictIconImg;
                                                                                                    // natVerdictIconBg and natVerdictIconImg are each
                                                                                                    // looked up independently from the same root, so
                                                                                                    // bind does not check how they are nested in the
                                                                                                    // layout.
                                                                                                    ImageView natVerdictIconImg = (ImageView) ViewBindings.findChildViewById(view, R.id.natVerdictIconImg);
                                                                                                    if (natVerdictIconImg != null) {
                                                                                                        childId = R.id.natVerdictPanel;
                                                                                                        LinearLayout natVerdictPanel = (LinearLayout) ViewBindings.findChildViewById(view, R.id.natVerdictPanel);
                                                                                                        if (natVerdictPanel != null) {
                                                                                                            childId = R.id.ringUdpJitter;
                                                                                                            // The three ring views are cast to
                                                                                                            // NatMetricRingView, so the layout must use that
                                                                                                            // class for these ids.
                                                                                                            NatMetricRingView ringUdpJitter = (NatMetricRingView) ViewBindings.findChildViewById(view, R.id.ringUdpJitter);
                                                                                                            if (ringUdpJitter != null) {
                                                                                                                childId = R.id.ringUdpLatency;
                                                                                                                NatMetricRingView ringUdpLatency = (NatMetricRingView) ViewBindings.findChildViewById(view, R.id.ringUdpLatency);
                                                                                                                if (ringUdpLatency != null) {
                                                                                                                    childId = R.id.ringUdpLoss;
                                                                                                                    NatMetricRingView ringUdpLoss = (NatMetricRingView) ViewBindings.findChildViewById(view, R.id.ringUdpLoss);
                                                                                                                    if (ringUdpLoss != null) {
                                                                                                                        childId = R.id.stunPhaseText;
                                                                                                                        TextView stunPhaseText = (TextView) ViewBindings.findChildViewById(view, R.id.stunPhaseText);
                                                                                                                        if (stunPhaseText != null) {
                                                                                                                            childId = R.id.stunProgressBar;
                                                                                                                            LinearProgressIndicator stunProgressBar = (LinearProgressIndicator) ViewBindings.findChildViewById(view, R.id.stunProgressBar);
                                                                                                                            if (stunProgressBar != null) {
                                                                                                                                childId = R.id.stunServerCard;
                                                                                                                                LinearLayout stunServerCard = (LinearLayout) ViewBindings.findChildViewById(view, R.id.stunServerCard);
                                                                                                                                if (stunServerCard != null) {
                                                                                                                                    childId = R.id.stunTest;
                                                                                                                                    MaterialButton stunTest = (MaterialButton) ViewBindings.findChildViewById(view, R.id.stunTest);
                                                                                                                                    if (stunTest != null) {
                                                                                                                                        childId = R.id.wait_layout;
                                                                                                                                        // wait_layout is the last lookup; bind builds the
                                                                                                                                        // binding only when this one is also non-null.
                                                                                                                                        LinearLayout waitLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.wait_layout);
                                                                                                                                        if (waitLayout != null) {
                                                                                                                                            // This is the only return in bind; every other path
                                                                                                                                            // ends in the throw below.
                                                                                                                                            return new LayoutStunBinding(coordinator, bottomBar, coordinator, mainLayout, natBehaviorRow, natConfigCard, natDetailsCard, natDetailsGrid, natEmptyIconBg, natEmptyState, natFilteringValue, natMappingValue, natNodeRow, natOutboundValue, natQualityCard, natRouteValue, natRuleRow, natSelectedServerText, natStepBinding, natStepFiltering, natStepMapping, natTypeBadge, natTypeDesc, natTypeHeadline, natVerdictIconBg, natVerdictIconImg, natVerdictPanel, ringUdpJitter, ringUdpLatency, ringUdpLoss, stunPhaseText, stunProgressBar, stunServerCard, stunTest, waitLayout);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only after bottomBar was found and a later lookup failed. Copying childId
            // into id makes the message name that later view instead of bottomBar.
            id = childId;
        }
        // getResourceName turns the numeric id into its package:type/entry form, so the message
        // shows a readable resource name rather than a raw integer. It is looked up through the
        // resources of the view that was passed in.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Typed variant of getRoot that returns the root as its declared LinearLayout, so callers can
     * use LinearLayout methods without a cast.
     */
    public LinearLayout getRoot_2() {
        return this.rootView;
    }
}
