package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The probe-based coverage (e.g. MC/DC coverage) of one file: its probes with their coverage. */
public class ProbeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the coverage comes from an uploaded report (rather than being computed). */
	@JsonProperty("uploaded")
	private final boolean uploaded;

	/** The probes. */
	@JsonProperty("probes")
	private final List<CoverageProbeBase> probes = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public ProbeCoverageInfo(@JsonProperty("uploaded") boolean uploaded) {
		this.uploaded = uploaded;
	}

	/** Whether the coverage comes from an uploaded report. */
	public boolean isUploaded() {
		return uploaded;
	}

	/** Returns the probes. */
	public UnmodifiableList<CoverageProbeBase> getProbes() {
		return CollectionUtils.asUnmodifiable(probes);
	}

	/** Replaces the probes. */
	public void setProbes(List<? extends CoverageProbeBase> newProbes) {
		probes.clear();
		probes.addAll(newProbes);
	}

	/** Adds a probe. */
	public void addProbe(CoverageProbeBase probe) {
		probes.add(probe);
	}

	/** Returns the number of items the probes can cover. */
	public int getCoverableCount() {
		return probes.stream().mapToInt(CoverageProbeBase::getCoverableCount).sum();
	}

	/** Returns the number of covered items. */
	public int getCoveredCount() {
		return probes.stream().mapToInt(CoverageProbeBase::getCoveredCount).sum();
	}

	/**
	 * Adds the coverage of the other info: probes measuring the same items are merged, other probes are added.
	 * Returns whether the merge was exact, i.e. both infos had the same probes (or this one had none).
	 */
	public boolean mergeWith(ProbeCoverageInfo other) {
		boolean hadProbes = !probes.isEmpty();
		boolean exact = true;
		List<CoverageProbeBase> unmatched = new ArrayList<>(probes);
		for (CoverageProbeBase otherProbe : other.probes) {
			CoverageProbeBase match = findSameProbe(unmatched, otherProbe);
			if (match == null) {
				probes.add(otherProbe.copy());
				exact &= !hadProbes;
			} else {
				match.merge(otherProbe);
				unmatched.remove(match);
			}
		}
		return exact && (unmatched.isEmpty() || other.probes.isEmpty());
	}

	/** Returns the probe of the candidates that measures the same items as the probe. */
	private static @Nullable CoverageProbeBase findSameProbe(List<CoverageProbeBase> candidates,
			CoverageProbeBase probe) {
		for (CoverageProbeBase candidate : candidates) {
			if (candidate.isSameProbe(probe)) {
				return candidate;
			}
		}
		return null;
	}
}
