/*
 * Holds typed references to every view with an id in the layout_toolbox_traceroute layout, so
 * callers can reach them without repeated lookups. An instance comes from one of two paths:
 * inflate builds the view tree from the layout resource and passes its root to bind, or bind is
 * called directly on a tree that already exists. bind looks up each required child by id in a
 * fixed order and constructs the binding only when all thirty-one are present, so every public
 * field is non-null once an instance exists. All fields are final and set once by the private
 * constructor, so an instance never changes afterwards.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances are created only through bind, because the constructor is private. The layout root
 * must be a LinearLayout, since bind casts the given view to that type.
 */
public final class LayoutToolboxTracerouteBinding {
    /**
     * Views are exposed directly as public final fields rather than through getters. Which object
     * a field points to is fixed for the binding's life, but the views themselves stay mutable.
     */
    public final FrameLayout bottomBar;
    /**
     * Root of the tree is kept private and reached only through getRoot, which declares it as a
     * LinearLayout for callers.
     */
    private final LinearLayout rootView;
    /**
     * The three tab TextViews are resolved by three independent lookups, in the order continuous,
     * fast, standard. If any one is absent from the layout, bind fails even when the other two are
     * present.
     */
    public final TextView tabTraceContinuous;
    public final TextView tabTraceFast;
    public final TextView tabTraceStandard;
    /**
     * Icon fields come in pairs for avg, hops, loss and round: a FrameLayout ending in IconBg and
     * an ImageView ending in IconImg. Each half of a pair has its own lookup, so a layout that
     * drops only one half still fails bind.
     */
    public final FrameLayout traceAvgIconBg;
    public final ImageView traceAvgIconImg;
    /**
     * traceClearBtn is typed as a plain ImageView while traceClearHistoryBtn is an ImageButton.
     * The casts in bind must match the element classes in the layout, or a subclass of them, or
     * bind throws ClassCastException.
     */
    public final ImageView traceClearBtn;
    public final ImageButton traceClearHistoryBtn;
    public final ImageView traceHeroIcon;
    public final FrameLayout traceHeroIconBg;
    /**
     * The binding only holds this ProgressBar instance as found in the tree; it sets neither its
     * visibility nor its progress.
     */
    public final ProgressBar traceHeroSpinner;
    public final TextView traceHeroSubtitle;
    public final TextView traceHeroTitle;
    /**
     * Held as a LinearLayout, so code that needs ViewGroup operations such as addView or
     * removeAllViews on it can call them without a cast.
     */
    public final LinearLayout traceHopsContainer;
    public final FrameLayout traceHopsIconBg;
    public final ImageView traceHopsIconImg;
    public final LinearLayout traceLivePanel;
    public final FrameLayout traceLossIconBg;
    public final ImageView traceLossIconImg;
    /**
     * The badge, the four metric TextViews and the side label are separate lookups. When one is
     * absent, bind reports that one by name.
     */
    public final TextView traceMaxHopsBadge;
    public final TextView traceMetricAvg;
    public final TextView traceMetricHops;
    public final TextView traceMetricLoss;
    public final TextView traceMetricRound;
    public final LinearLayout traceModeTrack;
    /**
     * Like traceHopsContainer, this is held as a LinearLayout so ViewGroup methods are available
     * directly on the field.
     */
    public final LinearLayout traceQuickTargetsContainer;
    public final FrameLayout traceRoundIconBg;
    public final ImageView traceRoundIconImg;
    public final TextView traceRoundSideLabel;
    /**
     * Typed as MaterialButton rather than a plain Button. The cast in bind therefore needs the
     * layout to declare this Material component or a subclass of it.
     */
    public final MaterialButton traceStartBtn;
    /**
     * The binding reads no text from this EditText; it only stores the reference found in the
     * tree.
     */
    public final EditText traceTarget;

    /**
     * The constructor is private, so the only way to get an instance is through bind, which has
     * already checked every argument for null. Many parameters share a type (TextView, ImageView,
     * FrameLayout, LinearLayout). Swapping two arguments in the call from bind would still compile
     * but would wire the wrong view to a field, so the argument order must track this parameter
     * list exactly.
     */
    private LayoutToolboxTracerouteBinding(LinearLayout rootView, FrameLayout bottomBar, TextView tabTraceContinuous, TextView tabTraceFast, TextView tabTraceStandard, FrameLayout traceAvgIconBg, ImageView traceAvgIconImg, ImageView traceClearBtn, ImageButton traceClearHistoryBtn, ImageView traceHeroIcon, FrameLayout traceHeroIconBg, ProgressBar traceHeroSpinner, TextView traceHeroSubtitle, TextView traceHeroTitle, LinearLayout traceHopsContainer, FrameLayout traceHopsIconBg, ImageView traceHopsIconImg, LinearLayout traceLivePanel, FrameLayout traceLossIconBg, ImageView traceLossIconImg, TextView traceMaxHopsBadge, TextView traceMetricAvg, TextView traceMetricHops, TextView traceMetricLoss, TextView traceMetricRound, LinearLayout traceModeTrack, LinearLayout traceQuickTargetsContainer, FrameLayout traceRoundIconBg, ImageView traceRoundIconImg, TextView traceRoundSideLabel, MaterialButton traceStartBtn, EditText traceTarget) {
        // Each assignment only copies a reference; no view is inspected or modified here.
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.tabTraceContinuous = tabTraceContinuous;
        this.tabTraceFast = tabTraceFast;
        this.tabTraceStandard = tabTraceStandard;
        this.traceAvgIconBg = traceAvgIconBg;
        this.traceAvgIconImg = traceAvgIconImg;
        this.traceClearBtn = traceClearBtn;
        this.traceClearHistoryBtn = traceClearHistoryBtn;
        this.traceHeroIcon = traceHeroIcon;
        this.traceHeroIconBg = traceHeroIconBg;
        this.traceHeroSpinner = traceHeroSpinner;
        this.traceHeroSubtitle = traceHeroSubtitle;
        this.traceHeroTitle = traceHeroTitle;
        this.traceHopsContainer = traceHopsContainer;
        this.traceHopsIconBg = traceHopsIconBg;
        this.traceHopsIconImg = traceHopsIconImg;
        this.traceLivePanel = traceLivePanel;
        this.traceLossIconBg = traceLossIconBg;
        this.traceLossIconImg = traceLossIconImg;
        this.traceMaxHopsBadge = traceMaxHopsBadge;
        this.traceMetricAvg = traceMetricAvg;
        this.traceMetricHops = traceMetricHops;
        this.traceMetricLoss = traceMetricLoss;
        this.traceMetricRound = traceMetricRound;
        this.traceModeTrack = traceModeTrack;
        this.traceQuickTargetsContainer = traceQuickTargetsContainer;
        this.traceRoundIconBg = traceRoundIconBg;
        this.traceRoundIconImg = traceRoundIconImg;
        this.traceRoundSideLabel = traceRoundSideLabel;
        this.traceStartBtn = traceStartBtn;
        this.traceTarget = traceTarget;
    }

    /**
     * Returns the same root object on every call. After inflate with z true the root is already a
     * child of the given parent; otherwise the caller must add it to a hierarchy itself.
     */
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Shortcut with no parent and no attach. With a null parent, the LayoutInflater does not turn
     * the root element's layout_ attributes into LayoutParams, so the caller supplies them when
     * adding the root somewhere.
     */
    public static LayoutToolboxTracerouteBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * viewGroup may be null only when z is false. With z true, the addView call below needs a real
     * parent, and a null one fails there with NullPointerException.
     */
    public static LayoutToolboxTracerouteBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Attachment is always passed as false, so this method controls adding the root itself. A
        // non-null viewGroup is still used by the LayoutInflater to build LayoutParams of the
        // right type for the new root.
        View inflate = layoutInflater.inflate(R.layout.layout_toolbox_traceroute, viewGroup, false);
        // The root is added before bind runs. If bind then throws because a view is missing, the
        // root stays attached to viewGroup and the caller gets no binding for it.
        if (z) {
            viewGroup.addView(inflate);
        }
        // Both inflate overloads end here, so every binding, however created, passes through the
        // same checks in bind.
        return bind(inflate);
    }

    /**
     * Works on any view tree whose root is a LinearLayout containing all required ids, whether it
     * was inflated by this class or elsewhere. Each lookup is nested inside the previous non-null
     * check, so lookups stop at the first missing view and the remaining ones are never attempted.
     */
    public static LayoutToolboxTracerouteBinding bind(View view) {
        // i always holds the id of the lookup in progress, and it is updated before each lookup.
        // When a lookup yields null and control falls through to the throw, i names exactly that
        // view. Example: if bottomBar is found but tabTraceContinuous is not, i was set to
        // R.id.tabTraceContinuous just before that lookup, and the exception names that id.
        int i = R.id.bottomBar;
        // The cast runs before the null check. A null result passes the cast and is then treated
        // as a missing view. A view with the right id but an unrelated class throws
        // ClassCastException immediately instead of reaching the throw at the end.
        FrameLayout bottomBar = (FrameLayout) ViewBindings.findChildViewById(view, R.id.bottomBar);
        if (bottomBar != null) {
            i = R.id.tabTraceContinuous;
            TextView tabTraceContinuous = (TextView) ViewBindings.findChildViewById(view, R.id.tabTraceContinuous);
            if (tabTraceContinuous != null) {
                i = R.id.tabTraceFast;
                TextView tabTraceFast = (TextView) ViewBindings.findChildViewById(view, R.id.tabTraceFast);
                if (tabTraceFast != null) {
                    i = R.id.tabTraceStandard;
                    TextView tabTraceStandard = (TextView) ViewBindings.findChildViewById(view, R.id.tabTraceStandard);
                    if (tabTraceStandard != null) {
                        i = R.id.traceAvgIconBg;
                        FrameLayout traceAvgIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.traceAvgIconBg);
                        if (traceAvgIconBg != null) {
                            i = R.id.traceAvgIconImg;
                            ImageView traceAvgIconImg = (ImageView) ViewBindings.findChildViewById(view, R.id.traceAvgIconImg);
                            if (traceAvgIconImg != null) {
                                i = R.id.traceClearBtn;
                                ImageView traceClearBtn = (ImageView) ViewBindings.findChildViewById(view, R.id.traceClearBtn);
                                if (traceClearBtn != null) {
                                    i = R.id.traceClearHistoryBtn;
                                    // The cast here is to ImageButton, unlike the plain ImageView
                                    // cast just above. The two clear controls therefore need
                                    // different element classes in the layout.
                                    ImageButton traceClearHistoryBtn = (ImageButton) ViewBindings.findChildViewById(view, R.id.traceClearHistoryBtn);
                                    if (traceClearHistoryBtn != null) {
                                        i = R.id.traceHeroIcon;
                                        ImageView traceHeroIcon = (ImageView) ViewBindings.findChildViewById(view, R.id.traceHeroIcon);
                                        if (traceHeroIcon != null) {
                                            i = R.id.traceHeroIconBg;
                                            FrameLayout traceHeroIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.traceHeroIconBg);
                                            if (traceHeroIconBg != null) {
                                                i = R.id.traceHeroSpinner;
                                                ProgressBar traceHeroSpinner = (ProgressBar) ViewBindings.findChildViewById(view, R.id.traceHeroSpinner);
                                                if (traceHeroSpinner != null) {
                                                    i = R.id.traceHeroSubtitle;
                                                    TextView traceHeroSubtitle = (TextView) ViewBindings.findChildViewById(view, R.id.traceHeroSubtitle);
                                                    if (traceHeroSubtitle != null) {
                                                        i = R.id.traceHeroTitle;
                                                        TextView traceHeroTitle = (TextView) ViewBindings.findChildViewById(view, R.id.traceHeroTitle);
                                                        if (traceHeroTitle != null) {
                                                            i = R.id.traceHopsContainer;
                                                            // Containers are checked the same way as leaf views:
                                                            // only their presence and class are verified, not
                                                            // what they hold.
                                                            LinearLayout traceHopsContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.traceHopsContainer);
                                                            if (traceHopsContainer != null) {
                                                                i = R.id.traceHopsIconBg;
                                                                FrameLayout traceHopsIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.traceHopsIconBg);
                                                                if (traceHopsIconBg != null) {
                                                                    i = R.id.traceHopsIconImg;
                                                                    ImageView traceHopsIconImg = (ImageView) ViewBindings.findChildViewById(view, R.id.traceHopsIconImg);
                                                                    if (traceHopsIconImg != null) {
                                                                        i = R.id.traceLivePanel;
                                                                        LinearLayout traceLivePanel = (LinearLayout) ViewBindings.findChildViewById(view, R.id.traceLivePanel);
                                                                        if (traceLivePanel != null) {
                                                                            i = R.id.traceLossIconBg;
                                                                            FrameLayout traceLossIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.traceLossIconBg);
                                                                            if (traceLossIconBg != null) {
                                                                                i = R.id.traceLossIconImg;
                                                                                ImageView traceLossIconImg = (ImageView) ViewBindings.findChildViewById(view, R.id.traceLossIconImg);
                                                                                if (traceLossIconImg != null) {
                                                                                    i = R.id.traceMaxHopsBadge;
                                                                                    TextView traceMaxHopsBadge = (TextView) ViewBindings.findChildViewById(view, R.id.traceMaxHopsBadge);
                                                                                    if (traceMaxHopsBadge != null) {
                                                                                        i = R.id.traceMetricAvg;
                                                                                        TextView traceMetricAvg = (TextView) ViewBindings.findChildViewById(view, R.id.traceMetricAvg);
                                                                                        if (traceMetricAvg != null) {
                                                                                            i = R.id.traceMetricHops;
                                                                                            TextView traceMetricHops = (TextView) ViewBindings.findChildViewById(view, R.id.traceMetricHops);
                                                                                            if (traceMetricHops != null) {
                                                                                                i = R.id.traceMetricLoss;
                                                                                                TextView traceMetricLoss = (TextView) ViewBindings.findChildViewById(view, R.id.traceMetricLoss);
                                                                                                if (traceMetricLoss != null) {
                                                                                                    i = R.id.traceMetricRound;
                                                                                                    TextView traceMetricRound = (TextView) ViewBindings.findChildViewById(view, R.id.traceMetricRound);
                                                                                                    if (traceMetricRound != null) {
                                                                                                        i = R.id.traceModeTrack;
                                                                                                        LinearLayout traceModeTrack = (LinearLayout) ViewBindings.findChildViewById(view, R.id.traceModeTrack);
                                                                                                        if (traceModeTrack != null) {
                                                                                                            i = R.id.traceQuickTargetsContainer;
                                                                                                            LinearLayout traceQuickTargetsContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.traceQuickTargetsContainer);
                                                                                                            if (traceQuickTargetsContainer != null) {
                                                                                                                i = R.id.traceRoundIconBg;
                                                                                                                FrameLayout traceRoundIconBg = (FrameLayout) ViewBindings.findChildViewById(view, R.id.traceRoundIconBg);
                                                                                                                if (traceRoundIconBg != null) {
                                                                                                                    i = R.id.traceRoundIconImg;
                                                                                                                    ImageView traceRoundIconImg = (ImageView) ViewBindings.findChildViewById(view, R.id.traceRoundIconImg);
                                                                                                                    if (traceRoundIconImg != null) {
                                                                                                                        i = R.id.traceRoundSideLabel;
                                                                                                                        TextView traceRoundSideLabel = (TextView) ViewBindings.findChildViewById(view, R.id.traceRoundSideLabel);
                                                                                                                        if (traceRoundSideLabel != null) {
                                                                                                                            i = R.id.traceStartBtn;
                                                                                                                            // The second-to-last lookup. Reaching it means every
                                                                                                                            // view from bottomBar through traceRoundSideLabel
                                                                                                                            // was found.
                                                                                                                            MaterialButton traceStartBtn = (MaterialButton) ViewBindings.findChildViewById(view, R.id.traceStartBtn);
                                                                                                                            if (traceStartBtn != null) {
                                                                                                                                i = R.id.traceTarget;
                                                                                                                                EditText traceTarget = (EditText) ViewBindings.findChildViewById(view, R.id.traceTarget);
                                                                                                                                if (traceTarget != null) {
                                                                                                                                    // Reached only when all thirty-one lookups
                                                                                                                                    // succeeded. The root is cast here, last, so a root
                                                                                                                                    // that is not a LinearLayout fails with
                                                                                                                                    // ClassCastException only after every child was
                                                                                                                                    // found. The argument order must line up with the
                                                                                                                                    // constructor's parameters.
                                                                                                                                    return new LayoutToolboxTracerouteBinding((LinearLayout) view, bottomBar, tabTraceContinuous, tabTraceFast, tabTraceStandard, traceAvgIconBg, traceAvgIconImg, traceClearBtn, traceClearHistoryBtn, traceHeroIcon, traceHeroIconBg, traceHeroSpinner, traceHeroSubtitle, traceHeroTitle, traceHopsContainer, traceHopsIconBg, traceHopsIconImg, traceLivePanel, traceLossIconBg, traceLossIconImg, traceMaxHopsBadge, traceMetricAvg, traceMetricHops, traceMetricLoss, traceMetricRound, traceModeTrack, traceQuickTargetsContainer, traceRoundIconBg, traceRoundIconImg, traceRoundSideLabel, traceStartBtn, traceTarget);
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
        // Reached when any lookup returned null. getResourceName turns the numeric id in i into
        // its resource name for the message, and it throws Resources.NotFoundException itself if
        // the id cannot be resolved. Callers that want to recover from a missing view must catch
        // NullPointerException.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
