/*
 * Reorders metric thresholds so that each one naming a preceding display name is pulled forward to
 * just after the threshold with that name, unless it was already emitted earlier. Thresholds
 * naming "##FIRST##" go ahead of all others. A static entry point builds a one-use instance that
 * first groups hinted thresholds by the name they follow. It then walks the input in order,
 * emitting each unemitted threshold followed recursively by its hinted followers.
 */
package com.melnevo.core.analysis.configuration.index.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;

final class MetricThresholdHintBasedOrderer {
    private final List<MetricThreshold> inputThresholds;
    private List<MetricThreshold> orderedThresholds;
    /**
     * Compares by identity, so distinct but equal thresholds are both kept; it also stops hint
     * cycles from recursing forever.
     */
    private Set<MetricThreshold> processedThresholds;
    /**
     * Each list keeps input order, so several followers of one name come out in input order.
     */
    private ListMap<String, MetricThreshold> thresholdsByPrecedingDisplayName = new ListMap<>();

    private MetricThresholdHintBasedOrderer(List<MetricThreshold> metricThresholdList) {
        this.inputThresholds = metricThresholdList;
    }

    public static List<MetricThreshold> order(List<MetricThreshold> thresholdsToOrder) {
        MetricThresholdHintBasedOrderer orderer = new MetricThresholdHintBasedOrderer(thresholdsToOrder);
        orderer.order();
        return orderer.getOrderedThresholds();
    }

    private List<MetricThreshold> getOrderedThresholds() {
        return orderedThresholds;
    }

    private void order() {
        orderedThresholds = new ArrayList<>();
        processedThresholds = new IdentityHashSet<>();

        fillThresholdsByPrecedingDisplayName();

        // Thresholds hinted to come first are placed before all others
        addThresholdsByPrecedingDisplayNameToResult("##FIRST##");

        for (MetricThreshold threshold : this.inputThresholds) {
            if (processedThresholds.contains(threshold)) {
                continue;
            }

            orderedThresholds.add(threshold);
            processedThresholds.add(threshold);

            // For input [A, C, B after A], A is emitted, then its follower B, then C, giving A, B,
            // C.
            addThresholdsByPrecedingDisplayNameToResult(threshold.getDisplayName());
        }
    }

    private void addThresholdsByPrecedingDisplayNameToResult(String precedingDisplayName) {
        if (!thresholdsByPrecedingDisplayName.containsCollection(precedingDisplayName)) {
            return;
        }

        List<MetricThreshold> thresholds = thresholdsByPrecedingDisplayName.getCollection(precedingDisplayName);

        for (MetricThreshold threshold : thresholds) {
            if (processedThresholds.contains(threshold)) {
                continue;
            }

            orderedThresholds.add(threshold);
            processedThresholds.add(threshold);
            // Recursing here emits a follower's own followers before the next sibling, so chains
            // stay contiguous.
            addThresholdsByPrecedingDisplayNameToResult(threshold.getDisplayName());
        }
    }

    private void fillThresholdsByPrecedingDisplayName() {
        for (MetricThreshold threshold : this.inputThresholds) {
            // A threshold without a hint is placed only by its input position.
            if (threshold.getPrecedingThresholdDisplayName() != null) {
                thresholdsByPrecedingDisplayName.add(threshold.getPrecedingThresholdDisplayName(), threshold);
            }
        }
    }
}
