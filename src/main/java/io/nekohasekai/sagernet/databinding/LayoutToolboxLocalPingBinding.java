/*
 * Holds typed, final references to the views of the layout_toolbox_local_ping layout so callers
 * can reach them without repeated id lookups. A caller gets an instance through inflate or through
 * bind. inflate inflates the layout, optionally attaches it to a parent and then delegates to
 * bind. bind works on a view that is already inflated: it looks up each required child by its R.id
 * in a fixed order and stops at the first one that is absent, throwing a NullPointerException that
 * names that id. Only when all forty-three children are found does it call the private
 * constructor, whose fields are all final and set once.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.LocalPingChartView;

import androidx.viewbinding.ViewBindings;

public final class LayoutToolboxLocalPingBinding {
   /**
    * FrameLayout found by R.id.bottomBar. It is the first id bind checks, so a layout missing it
    * fails before any other view is searched.
    */
   @NonNull
   public final FrameLayout bottomBar;
   /**
    * First of the four count preset TextViews. Fields are declared and assigned in alphabetical id
    * order, which is why countPreset10 comes before countPreset5 and countPreset50 rather than in
    * numeric order.
    */
   @NonNull
   public final TextView countPreset10;
   @NonNull
   public final TextView countPreset5;
   @NonNull
   public final TextView countPreset50;
   /**
    * Bound from R.id.countPresetCustom next to the numeric count presets. Like them it is a plain
    * TextView reference with no state kept in this class.
    */
   @NonNull
   public final TextView countPresetCustom;
   /**
    * Interval presets follow the same alphabetical rule, so the 1000 entry precedes 200 and 500.
    * Keep that order when adding a preset, because the constructor parameters and bind's final
    * call follow it too.
    */
   @NonNull
   public final TextView intervalPreset1000;
   @NonNull
   public final TextView intervalPreset200;
   @NonNull
   public final TextView intervalPreset500;
   /**
    * Bound from R.id.intervalPresetCustom. It is the last interval lookup before bind moves on to
    * the metric ids.
    */
   @NonNull
   public final TextView intervalPresetCustom;
   /**
    * TextView from R.id.metricAvg. It is a separate reference from tileAvg, the LinearLayout bound
    * from R.id.tileAvg, so each can be reached without walking the view tree.
    */
   @NonNull
   public final TextView metricAvg;
   @NonNull
   public final TextView metricJitter;
   @NonNull
   public final TextView metricLoss;
   /**
    * TextView from R.id.metricMinMax, the last of the four metric ids bind checks before
    * pingChart.
    */
   @NonNull
   public final TextView metricMinMax;
   /**
    * The only field typed as a project widget class. bind casts the found view to
    * LocalPingChartView, so the layout must declare that widget or a subclass under
    * R.id.pingChart, or the cast throws ClassCastException.
    */
   @NonNull
   public final LocalPingChartView pingChart;
   /**
    * Bound as an ImageView. Any view at R.id.pingClearBtn that is not an ImageView fails the cast
    * in bind.
    */
   @NonNull
   public final ImageView pingClearBtn;
   /**
    * LinearLayout from R.id.pingCountTrack. It is distinct from the countPreset TextViews, which
    * are bound as their own fields and not reached through this container here.
    */
   @NonNull
   public final LinearLayout pingCountTrack;
   /**
    * FrameLayout from R.id.pingEmptyIconBg. It shares the FrameLayout type only with bottomBar, so
    * those two constructor arguments cannot be confused by type alone.
    */
   @NonNull
   public final FrameLayout pingEmptyIconBg;
   /**
    * LinearLayout from R.id.pingEmptyState. It is bound independently of pingEmptyIconBg even if
    * one sits inside the other in the layout.
    */
   @NonNull
   public final LinearLayout pingEmptyState;
   @NonNull
   public final LinearLayout pingIntervalTrack;
   /**
    * LinearLayout from R.id.pingLivePanel. It is one of many LinearLayout fields, so the compiler
    * will not catch a swap with a neighbouring LinearLayout argument.
    */
   @NonNull
   public final LinearLayout pingLivePanel;
   /**
    * TextView from R.id.pingPortBadge. pingProgressBadge below is bound the same way under its own
    * id.
    */
   @NonNull
   public final TextView pingPortBadge;
   @NonNull
   public final TextView pingProgressBadge;
   @NonNull
   public final LinearLayout pingProtocolTrack;
   /**
    * LinearLayout from R.id.pingQuickTargetsContainer. It is held like every other field, with no
    * children of its own bound by this class.
    */
   @NonNull
   public final LinearLayout pingQuickTargetsContainer;
   /**
    * LinearLayout from R.id.pingRepliesList. Only the container is bound, so any children added to
    * it later are not fields of this class.
    */
   @NonNull
   public final LinearLayout pingRepliesList;
   /**
    * pingSizeRow and pingSizeTrack are two separate LinearLayout lookups. Their ids sort next to
    * each other, so they sit side by side in the constructor call.
    */
   @NonNull
   public final LinearLayout pingSizeRow;
   @NonNull
   public final LinearLayout pingSizeTrack;
   /**
    * Typed as MaterialButton, so the view at R.id.pingStartBtn must be a Material Components
    * button or subclass for the cast in bind to succeed.
    */
   @NonNull
   public final MaterialButton pingStartBtn;
   @NonNull
   public final TextView pingStatusText;
   /**
    * The only EditText field. bind casts R.id.pingTarget to EditText, so a plain TextView there
    * would throw ClassCastException.
    */
   @NonNull
   public final EditText pingTarget;
   @NonNull
   public final TextView pingTipText;
   /**
    * NestedScrollView from androidx.core. It is looked up under rootView like the rest, so it is a
    * descendant of the root and not the root itself.
    */
   @NonNull
   public final NestedScrollView scrollView;
   /**
    * Size presets also sort as strings, so 1472 precedes 32 and 56. sizePresetCustom ends the
    * group.
    */
   @NonNull
   public final TextView sizePreset1472;
   @NonNull
   public final TextView sizePreset32;
   @NonNull
   public final TextView sizePreset56;
   @NonNull
   public final TextView sizePresetCustom;
   /**
    * tabIcmp, tabTcp and tabUdp are three TextViews bound in that alphabetical order from their
    * own ids.
    */
   @NonNull
   public final TextView tabIcmp;
   @NonNull
   public final TextView tabTcp;
   @NonNull
   public final TextView tabUdp;
   /**
    * First of four tile LinearLayouts. tileMinMax, the last of them, is also the last lookup bind
    * makes before constructing the binding.
    */
   @NonNull
   public final LinearLayout tileAvg;
   @NonNull
   public final LinearLayout tileJitter;
   @NonNull
   public final LinearLayout tileLoss;
   @NonNull
   public final LinearLayout tileMinMax;
   /**
    * Private and exposed only through getRoot. It is the same view passed to bind, cast to
    * LinearLayout, so the layout's outermost element must be a LinearLayout.
    */
   @NonNull
   private final LinearLayout rootView;

   /**
    * Only stores references and does no lookup or null check of its own. It relies on bind having
    * checked every argument, which is why it is private. The parameters follow the field order,
    * rootView first and then the ids alphabetically. bind's final call must keep that order,
    * because many neighbouring parameters share the type TextView or LinearLayout and a swap would
    * compile yet bind the wrong view.
    */
   private LayoutToolboxLocalPingBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout bottomBar, @NonNull TextView countPreset10, @NonNull TextView countPreset5, @NonNull TextView countPreset50, @NonNull TextView countPresetCustom, @NonNull TextView intervalPreset1000, @NonNull TextView intervalPreset200, @NonNull TextView intervalPreset500, @NonNull TextView intervalPresetCustom, @NonNull TextView metricAvg, @NonNull TextView metricJitter, @NonNull TextView metricLoss, @NonNull TextView metricMinMax, @NonNull LocalPingChartView pingChart, @NonNull ImageView pingClearBtn, @NonNull LinearLayout pingCountTrack, @NonNull FrameLayout pingEmptyIconBg, @NonNull LinearLayout pingEmptyState, @NonNull LinearLayout pingIntervalTrack, @NonNull LinearLayout pingLivePanel, @NonNull TextView pingPortBadge, @NonNull TextView pingProgressBadge, @NonNull LinearLayout pingProtocolTrack, @NonNull LinearLayout pingQuickTargetsContainer, @NonNull LinearLayout pingRepliesList, @NonNull LinearLayout pingSizeRow, @NonNull LinearLayout pingSizeTrack, @NonNull MaterialButton pingStartBtn, @NonNull TextView pingStatusText, @NonNull EditText pingTarget, @NonNull TextView pingTipText, @NonNull NestedScrollView scrollView, @NonNull TextView sizePreset1472, @NonNull TextView sizePreset32, @NonNull TextView sizePreset56, @NonNull TextView sizePresetCustom, @NonNull TextView tabIcmp, @NonNull TextView tabTcp, @NonNull TextView tabUdp, @NonNull LinearLayout tileAvg, @NonNull LinearLayout tileJitter, @NonNull LinearLayout tileLoss, @NonNull LinearLayout tileMinMax) {
      // rootView is the one reference not found by id. It is the view bind was given.
      this.rootView = rootView;
      this.bottomBar = bottomBar;
      this.countPreset10 = countPreset10;
      this.countPreset5 = countPreset5;
      this.countPreset50 = countPreset50;
      this.countPresetCustom = countPresetCustom;
      this.intervalPreset1000 = intervalPreset1000;
      this.intervalPreset200 = intervalPreset200;
      this.intervalPreset500 = intervalPreset500;
      this.intervalPresetCustom = intervalPresetCustom;
      this.metricAvg = metricAvg;
      this.metricJitter = metricJitter;
      this.metricLoss = metricLoss;
      this.metricMinMax = metricMinMax;
      this.pingChart = pingChart;
      this.pingClearBtn = pingClearBtn;
      this.pingCountTrack = pingCountTrack;
      this.pingEmptyIconBg = pingEmptyIconBg;
      this.pingEmptyState = pingEmptyState;
      this.pingIntervalTrack = pingIntervalTrack;
      this.pingLivePanel = pingLivePanel;
      this.pingPortBadge = pingPortBadge;
      this.pingProgressBadge = pingProgressBadge;
      this.pingProtocolTrack = pingProtocolTrack;
      this.pingQuickTargetsContainer = pingQuickTargetsContainer;
      this.pingRepliesList = pingRepliesList;
      this.pingSizeRow = pingSizeRow;
      this.pingSizeTrack = pingSizeTrack;
      this.pingStartBtn = pingStartBtn;
      this.pingStatusText = pingStatusText;
      this.pingTarget = pingTarget;
      this.pingTipText = pingTipText;
      this.scrollView = scrollView;
      this.sizePreset1472 = sizePreset1472;
      this.sizePreset32 = sizePreset32;
      this.sizePreset56 = sizePreset56;
      this.sizePresetCustom = sizePresetCustom;
      this.tabIcmp = tabIcmp;
      this.tabTcp = tabTcp;
      this.tabUdp = tabUdp;
      this.tileAvg = tileAvg;
      this.tileJitter = tileJitter;
      this.tileLoss = tileLoss;
      this.tileMinMax = tileMinMax;
   }

   /**
    * Returns the LinearLayout passed to bind. After the one-argument inflate it has no parent yet,
    * so the caller must attach or display it.
    */
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   /**
    * Shorthand for inflate(inflater, null, false). With no parent the inflater cannot build
    * LayoutParams from a container, so layout attributes on the root that need a parent are not
    * applied, and the root stays detached.
    */
   @NonNull
   public static LayoutToolboxLocalPingBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   /**
    * Inflates R.layout.layout_toolbox_local_ping and then hands the inflated root to bind. It
    * returns the binding, not the parent.
    */
   @NonNull
   public static LayoutToolboxLocalPingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Always passes false for attachToRoot, even when attachToParent is true. Passing parent
      // still lets the inflater create LayoutParams from it. Attachment is done separately below,
      // so the inflated root rather than the parent is returned here and given to bind, which must
      // receive the LinearLayout root.
      View root = inflater.inflate(R.layout.layout_toolbox_local_ping, parent, false);
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      if (attachToParent) {
         parent.addView(root);
      }

      // bind runs after the optional addView. If a required view is absent and bind throws, the
      // root has already been added to parent when attachToParent was true.
      return bind(root);
   }

   /**
    * Needs the view whose outermost element is this layout's LinearLayout. Every child is searched
    * by id under it, one at a time, and each successful lookup guards the next.
    */
   @NonNull
   public static LayoutToolboxLocalPingBinding bind(@NonNull View rootView) {
      // id holds the lookup in progress. Each step overwrites it before searching, so when a
      // lookup returns null and the nested ifs are skipped, id still holds that view's id for the
      // error message at the end.
      int id = R.id.bottomBar;
      // findChildViewById receives the id and rootView. A null result is the only failure bind
      // checks for, and the cast to FrameLayout assumes any view found has that type.
      FrameLayout bottomBar = (FrameLayout)ViewBindings.findChildViewById(rootView, R.id.bottomBar);
      if (bottomBar != null) {
         id = R.id.countPreset10;
         // Each following step repeats the pattern: set id, look up, cast, then nest the rest
         // inside a non-null check. Lookups after the first missing view are therefore never made.
         TextView countPreset10 = (TextView)ViewBindings.findChildViewById(rootView, R.id.countPreset10);
         if (countPreset10 != null) {
            id = R.id.countPreset5;
            TextView countPreset5 = (TextView)ViewBindings.findChildViewById(rootView, R.id.countPreset5);
            if (countPreset5 != null) {
               id = R.id.countPreset50;
               TextView countPreset50 = (TextView)ViewBindings.findChildViewById(rootView, R.id.countPreset50);
               if (countPreset50 != null) {
                  id = R.id.countPresetCustom;
                  TextView countPresetCustom = (TextView)ViewBindings.findChildViewById(rootView, R.id.countPresetCustom);
                  if (countPresetCustom != null) {
                     id = R.id.intervalPreset1000;
                     TextView intervalPreset1000 = (TextView)ViewBindings.findChildViewById(rootView, R.id.intervalPreset1000);
                     if (intervalPreset1000 != null) {
                        id = R.id.intervalPreset200;
                        TextView intervalPreset200 = (TextView)ViewBindings.findChildViewById(rootView, R.id.intervalPreset200);
                        if (intervalPreset200 != null) {
                           id = R.id.intervalPreset500;
                           TextView intervalPreset500 = (TextView)ViewBindings.findChildViewById(rootView, R.id.intervalPreset500);
                           if (intervalPreset500 != null) {
                              id = R.id.intervalPresetCustom;
                              TextView intervalPresetCustom = (TextView)ViewBindings.findChildViewById(rootView, R.id.intervalPresetCustom);
                              if (intervalPresetCustom != null) {
                                 id = R.id.metricAvg;
                                 TextView metricAvg = (TextView)ViewBindings.findChildViewById(rootView, R.id.metricAvg);
                                 if (metricAvg != null) {
                                    id = R.id.metricJitter;
                                    TextView metricJitter = (TextView)ViewBindings.findChildViewById(rootView, R.id.metricJitter);
                                    if (metricJitter != null) {
                                       id = R.id.metricLoss;
                                       TextView metricLoss = (TextView)ViewBindings.findChildViewById(rootView, R.id.metricLoss);
                                       if (metricLoss != null) {
                                          id = R.id.metricMinMax;
                                          TextView metricMinMax = (TextView)ViewBindings.findChildViewById(rootView, R.id.metricMinMax);
                                          if (metricMinMax != null) {
                                             id = R.id.pingChart;
                                             // Example: if the layout has every id up to
                                             // metricMinMax but no pingChart, id was set to
                                             // R.id.pingChart just above, pingChart comes back
                                             // null, and all enclosing ifs fall through. The
                                             // thrown message then names pingChart, not any later
                                             // id such as pingClearBtn, even if those are also
                                             // missing.
                                             LocalPingChartView pingChart = (LocalPingChartView)ViewBindings.findChildViewById(rootView, R.id.pingChart);
                                             if (pingChart != null) {
                                                id = R.id.pingClearBtn;
                                                ImageView pingClearBtn = (ImageView)ViewBindings.findChildViewById(rootView, R.id.pingClearBtn);
                                                if (pingClearBtn != null) {
                                                   id = R.id.pingCountTrack;
                                                   LinearLayout pingCountTrack = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingCountTrack);
                                                   if (pingCountTrack != null) {
                                                      id = R.id.pingEmptyIconBg;
                                                      FrameLayout pingEmptyIconBg = (FrameLayout)ViewBindings.findChildViewById(rootView, R.id.pingEmptyIconBg);
                                                      if (pingEmptyIconBg != null) {
                                                         id = R.id.pingEmptyState;
                                                         LinearLayout pingEmptyState = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingEmptyState);
                                                         if (pingEmptyState != null) {
                                                            id = R.id.pingIntervalTrack;
                                                            LinearLayout pingIntervalTrack = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingIntervalTrack);
                                                            if (pingIntervalTrack != null) {
                                                               id = R.id.pingLivePanel;
                                                               LinearLayout pingLivePanel = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingLivePanel);
                                                               if (pingLivePanel != null) {
                                                                  id = R.id.pingPortBadge;
                                                                  TextView pingPortBadge = (TextView)ViewBindings.findChildViewById(rootView, R.id.pingPortBadge);
                                                                  if (pingPortBadge != null) {
                                                                     id = R.id.pingProgressBadge;
                                                                     TextView pingProgressBadge = (TextView)ViewBindings.findChildViewById(rootView, R.id.pingProgressBadge);
                                                                     if (pingProgressBadge != null) {
                                                                        id = R.id.pingProtocolTrack;
                                                                        LinearLayout pingProtocolTrack = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingProtocolTrack);
                                                                        if (pingProtocolTrack != null) {
                                                                           id = R.id.pingQuickTargetsContainer;
                                                                           LinearLayout pingQuickTargetsContainer = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingQuickTargetsContainer);
                                                                           if (pingQuickTargetsContainer != null) {
                                                                              id = R.id.pingRepliesList;
                                                                              LinearLayout pingRepliesList = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingRepliesList);
                                                                              if (pingRepliesList != null) {
                                                                                 id = R.id.pingSizeRow;
                                                                                 LinearLayout pingSizeRow = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingSizeRow);
                                                                                 if (pingSizeRow != null) {
                                                                                    id = R.id.pingSizeTrack;
                                                                                    LinearLayout pingSizeTrack = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.pingSizeTrack);
                                                                                    if (pingSizeTrack != null) {
                                                                                       id = R.id.pingStartBtn;
                                                                                       // This cast and the EditText and NestedScrollView
                                                                                       // casts below are the points where a view of the
                                                                                       // wrong type fails with ClassCastException rather
                                                                                       // than the NullPointerException at the end.
                                                                                       MaterialButton pingStartBtn = (MaterialButton)ViewBindings.findChildViewById(rootView, R.id.pingStartBtn);
                                                                                       if (pingStartBtn != null) {
                                                                                          id = R.id.pingStatusText;
                                                                                          TextView pingStatusText = (TextView)ViewBindings.findChildViewById(rootView, R.id.pingStatusText);
                                                                                          if (pingStatusText != null) {
                                                                                             id = R.id.pingTarget;
                                                                                             // A missing pingTarget stops the chain here, leaving
                                                                                             // id set to R.id.pingTarget, so pingTipText and
                                                                                             // every later id are not checked.
                                                                                             EditText pingTarget = (EditText)ViewBindings.findChildViewById(rootView, R.id.pingTarget);
                                                                                             if (pingTarget != null) {
                                                                                                id = R.id.pingTipText;
                                                                                                TextView pingTipText = (TextView)ViewBindings.findChildViewById(rootView, R.id.pingTipText);
                                                                                                if (pingTipText != null) {
                                                                                                   id = R.id.scrollView;
                                                                                                   NestedScrollView scrollView = (NestedScrollView)ViewBindings.findChildViewById(rootView, R.id.scrollView);
                                                                                                   if (scrollView != null) {
                                                                                                      id = R.id.sizePreset1472;
                                                                                                      TextView sizePreset1472 = (TextView)ViewBindings.findChildViewById(rootView, R.id.sizePreset1472);
                                                                                                      if (sizePreset1472 != null) {
                                                                                                         id = R.id.sizePreset32;
                                                                                                         TextView sizePreset32 = (TextView)ViewBindings.findChildViewById(rootView, R.id.sizePreset32);
                                                                                                         if (sizePreset32 != null) {
                                                                                                            id = R.id.sizePreset56;
                                                                                                            TextView sizePreset56 = (TextView)ViewBindings.findChildViewById(rootView, R.id.sizePreset56);
                                                                                                            if (sizePreset56 != null) {
                                                                                                               id = R.id.sizePresetCustom;
                                                                                                               TextView sizePresetCustom = (TextView)ViewBindings.findChildViewById(rootView, R.id.sizePresetCustom);
                                                                                                               if (sizePresetCustom != null) {
                                                                                                                  id = R.id.tabIcmp;
                                                                                                                  TextView tabIcmp = (TextView)ViewBindings.findChildViewById(rootView, R.id.tabIcmp);
                                                                                                                  if (tabIcmp != null) {
                                                                                                                     id = R.id.tabTcp;
                                                                                                                     TextView tabTcp = (TextView)ViewBindings.findChildViewById(rootView, R.id.tabTcp);
                                                                                                                     if (tabTcp != null) {
                                                                                                                        id = R.id.tabUdp;
                                                                                                                        TextView tabUdp = (TextView)ViewBindings.findChildViewById(rootView, R.id.tabUdp);
                                                                                                                        if (tabUdp != null) {
                                                                                                                           id = R.id.tileAvg;
                                                                                                                           LinearLayout tileAvg = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.tileAvg);
                                                                                                                           if (tileAvg != null) {
                                                                                                                              id = R.id.tileJitter;
                                                                                                                              LinearLayout tileJitter = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.tileJitter);
                                                                                                                              if (tileJitter != null) {
                                                                                                                                 id = R.id.tileLoss;
                                                                                                                                 LinearLayout tileLoss = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.tileLoss);
                                                                                                                                 if (tileLoss != null) {
                                                                                                                                    id = R.id.tileMinMax;
                                                                                                                                    LinearLayout tileMinMax = (LinearLayout)ViewBindings.findChildViewById(rootView, R.id.tileMinMax);
                                                                                                                                    // Reached only after the forty-two earlier lookups
                                                                                                                                    // succeeded. This one is the forty-third and last.
                                                                                                                                    if (tileMinMax != null) {
                                                                                                                                       // Casts rootView itself to LinearLayout only here,
                                                                                                                                       // after all child lookups. A root of another type
                                                                                                                                       // passes every lookup and then throws
                                                                                                                                       // ClassCastException instead of the
                                                                                                                                       // NullPointerException below. Arguments must stay in
                                                                                                                                       // the constructor's parameter order.
                                                                                                                                       return new LayoutToolboxLocalPingBinding((LinearLayout)rootView, bottomBar, countPreset10, countPreset5, countPreset50, countPresetCustom, intervalPreset1000, intervalPreset200, intervalPreset500, intervalPresetCustom, metricAvg, metricJitter, metricLoss, metricMinMax, pingChart, pingClearBtn, pingCountTrack, pingEmptyIconBg, pingEmptyState, pingIntervalTrack, pingLivePanel, pingPortBadge, pingProgressBadge, pingProtocolTrack, pingQuickTargetsContainer, pingRepliesList, pingSizeRow, pingSizeTrack, pingStartBtn, pingStatusText, pingTarget, pingTipText, scrollView, sizePreset1472, sizePreset32, sizePreset56, sizePresetCustom, tabIcmp, tabTcp, tabUdp, tileAvg, tileJitter, tileLoss, tileMinMax);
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

      // Reached only when some lookup returned null, since every successful path returns above.
      // getResourceName turns the int id back into its full package:type/entry name, so the
      // message names the view, for example one ending in id/pingTarget, rather than a bare
      // number.
      String resourceName = rootView.getResources().getResourceName(id);
      // Throwing rather than returning null means callers never get a partial binding. The
      // exception reports only the first missing view in lookup order.
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }
}
