package com.melnevo.core.analysis.trigger;

import com.melnevo.core.committree.CommitSchedulingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Commit descriptor that also carries parents plus scheduling hints and pre-announcements for the
 * scheduler.
 */
@IndexValueClass(containedInBackup = true)
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** List of descriptors related to this commit. */
	private final List<CommitDescriptor> schedulingHints = new ArrayList<>();

	/**
	 * List of descriptors that belong to commits that we expect to consume in the future.
	 */
	private final List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();

	/**
	 * Whether this descriptor is only meant for scheduling {@link #schedulingHints} later.
	 */
	private boolean onlyHints = false;

	/** Whether external data triggers should be scheduled or not. */
	private boolean scheduleExternalDataTriggers;

	/** Constructor. */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits,
								List<CommitDescriptor> schedulingHints, List<CommitDescriptor> schedulingPreAnnouncements) {
		super(commitDescriptor, parentCommits);

		// Both lists are copied, so the caller's lists can change afterwards without affecting
		// this descriptor.
		this.schedulingHints.addAll(schedulingHints);
		this.schedulingPreAnnouncements.addAll(schedulingPreAnnouncements);
	}

	/** Returns a list of descriptors related to this commit. */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/** Same as {@link #getSchedulingHints()} but returns the pre-announced tasks. */
	public List<CommitDescriptor> getSchedulingPreAnnouncements() {
		// Returns the internal list itself, so callers can modify it, unlike the unmodifiable view
		// from getSchedulingHints().
		return schedulingPreAnnouncements;
	}

	/** Create a rich-commit storing only scheduling hints. */
	public static RichCommitDescriptor createHintsOnlyDescriptor(CommitSchedulingResult commitSchedulingResult) {
		// Uses a synthetic unbranched descriptor at timestamp 0 with no parents, since only the
		// hints and pre-announcements matter.
		RichCommitDescriptor richCommit = new RichCommitDescriptor(createUnbranchedDescriptor(0L), Collections.emptyList(),
				commitSchedulingResult.schedulingHints(), commitSchedulingResult.schedulingPreAnnouncements());
		richCommit.onlyHints = true;
		return richCommit;
	}

	/** Whether {@link #onlyHints} is set. */
	public static boolean isOnlyHints(CommitDescriptor descriptor) {
		// False for every descriptor that is not a RichCommitDescriptor, even ones that carry
		// hints.
		return descriptor instanceof RichCommitDescriptor && ((RichCommitDescriptor) descriptor).onlyHints;
	}

	/** Whether {@link #scheduleExternalDataTriggers} is set. */
	public static boolean isScheduleExternalDataTriggers(CommitDescriptor descriptor) {
		return descriptor instanceof RichCommitDescriptor && ((RichCommitDescriptor) descriptor).scheduleExternalDataTriggers;
	}

	/**
	 * The only way to set this flag; it stays false unless called, and it is not final like the
	 * list fields.
	 */
	public void setScheduleExternalDataTriggers(boolean scheduleExternalDataTriggers) {
		this.scheduleExternalDataTriggers = scheduleExternalDataTriggers;
	}
}
