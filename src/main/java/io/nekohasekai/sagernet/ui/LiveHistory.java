/*
 * Holds the live chart's data for the whole process: a LiveSeries filled from incoming
 * LiveStatsBatch objects, plus the markers to draw on it. merge appends a batch's samples and
 * replaces the marker list. clear empties the series and hides markers recorded up to that moment.
 * The session and serial of the last merged batch are kept and exposed through getters.
 */
package io.nekohasekai.sagernet.ui;

import android.os.SystemClock;

import io.nekohasekai.sagernet.aidl.LiveStatsBatch;
import io.nekohasekai.sagernet.bg.LiveSeries;
import io.nekohasekai.sagernet.widget.LiveChartView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

final class LiveHistory {
    /**
     * Markers whose time is not after this value are dropped in merge.
     */
    private static long clearedAt;
    static long serial;
    static long session;
    public static final LiveHistory INSTANCE = new LiveHistory();
    static final LiveSeries series = new LiveSeries(600, 7);
    static List<LiveChartView.Marker> markers = CollectionsKt.emptyList();

    private LiveHistory() {
    }

    public final LiveSeries getSeries() {
        return series;
    }

    public final List<LiveChartView.Marker> getMarkers() {
        return markers;
    }

    public final long getSerial() {
        return serial;
    }

    public final long getSession() {
        return session;
    }

    public static void clear() {
        series.clear();
        markers = CollectionsKt.emptyList();
        clearedAt = SystemClock.elapsedRealtime();
    }

    public static void merge(LiveStatsBatch batch) {
        // A batch from a new session restarts the series and resets clearedAt, so an earlier clear
        // does not hide the new session's markers.
        if (batch.getSession() != session) {
            series.clear();
            session = batch.getSession();
            clearedAt = 0L;
        }
        serial = batch.getSerial();
        int n = batch.getTimes().length;
        for (int i = 0; i < n; i++) {
            // values is one flat array with 7 entries per time, so sample i starts at offset i *
            // 7, matching the width given to the series.
            series.push(batch.getTimes()[i], batch.getValues(), i * 7);
        }
        long[] markerTimes = batch.getMarkerTimes();
        IntRange intRange = new IntRange(0, markerTimes.length - 1);
        ArrayList<Integer> visibleMarkerIndices = new ArrayList<>();
        // Keep only markers recorded after the last clear
        for (Integer index : intRange) {
            int markerIndex = index;
            // With clearedAt 1000 and marker times 900 and 1200, only the 1200 marker is kept; the
            // check relies on batch times using the same clock as SystemClock.elapsedRealtime.
            if (batch.getMarkerTimes()[markerIndex] > clearedAt) {
                visibleMarkerIndices.add(index);
            }
        }
        List<LiveChartView.Marker> markerList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(visibleMarkerIndices, 10));
        Iterator<Integer> indexIterator = visibleMarkerIndices.iterator();
        while (indexIterator.hasNext()) {
            int visibleIndex = indexIterator.next().intValue();
            // A marker without a matching text entry gets an empty label instead of failing.
            markerList.add(new LiveChartView.Marker(batch.getMarkerTimes()[visibleIndex], batch.getMarkerKinds()[visibleIndex], (visibleIndex < 0 || visibleIndex >= batch.getMarkerTexts().size()) ? "" : (String) batch.getMarkerTexts().get(visibleIndex)));
        }
        // The list is replaced, not appended to, so each batch has to carry every marker that
        // should still be shown.
        markers = markerList;
    }
}
