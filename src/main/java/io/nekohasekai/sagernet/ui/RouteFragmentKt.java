/*
 * Reorders routing rules in a mutable list for a drag move, keeping each slot's userOrder fixed
 * while the entities shift between slots.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.database.RuleEntity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class RouteFragmentKt {
    /**
     * Moves the rule at 1-based position fromIndex to toIndex, shifting user orders
     * of the rules in between. Returns the rules whose order changed.
     */
    public static final List<RuleEntity> reorderRuleItems(List<RuleEntity> items, int fromIndex, int toIndex) {
        Object obj;
        List<RuleEntity> list = CollectionsKt.emptyList();
        // Positions are 1-based, so zero or negative indices and a move onto itself return an
        // empty list.
        if (fromIndex == toIndex || fromIndex <= 0 || toIndex <= 0) {
            return list;
        }
        int fromPosition = fromIndex - 1;
        int toPosition = toIndex - 1;
        if (fromPosition < 0 || fromPosition >= items.size() || toPosition < 0 || toPosition >= items.size()) {
            return list;
        }
        RuleEntity lastEntity = items.get(fromPosition);
        long lastOrder = lastEntity.getUserOrder();
        if (fromIndex < toIndex) {
            // Moving down walks fromPosition until toPosition and pulls each next rule up one
            // slot; moving up walks from fromPosition down to toIndex, which equals toPosition
            // plus one, and pulls each previous rule down one slot.
            obj = TuplesKt.to(1, RangesKt.until(fromPosition, toPosition));
        } else {
            obj = TuplesKt.to(-1, new IntProgression(fromPosition, toIndex, -1));
        }
        Pair<Integer, IntProgression> plan = (Pair) obj;
        int direction = plan.component1().intValue();
        IntProgression range = plan.component2();
        List<RuleEntity> changed = new ArrayList<>(Math.abs(toIndex - fromIndex) + 1);
        int step = range.getStep();
        int first = range.getFirst();
        int last = range.getLast();
        if ((step > 0 && first <= last) || (step < 0 && last <= first)) {
            int savedIndex = first;
            while (true) {
                RuleEntity currentEntity = items.get(savedIndex + direction);
                long currentOrder = currentEntity.getUserOrder();
                // Each moved rule takes the order of the slot it enters and hands its old order
                // on; with A 10, B 20, C 30 and a move from 1 to 3, B gets 10, C gets 20 and A
                // gets 30.
                currentEntity.setUserOrder(lastOrder);
                items.set(savedIndex, currentEntity);
                changed.add(currentEntity);
                lastOrder = currentOrder;
                if (savedIndex == last) {
                    break;
                }
                savedIndex += step;
            }
        }
        // The dragged rule lands in the target slot with the last order handed on and is the final
        // entry of the returned list.
        lastEntity.setUserOrder(lastOrder);
        items.set(toPosition, lastEntity);
        changed.add(lastEntity);
        list = changed;
        return list;
    }
}
