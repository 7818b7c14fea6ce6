package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

/**
 * The finding exclusion changes (blacklist events) uploaded for one commit of the finding exclusion commit tree.
 */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistCommit extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The blacklist events of this commit, in the order they were made. */
	@JsonProperty("blacklistEvents")
	private final LinkedHashSet<FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, Collection<FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		this.blacklistEvents = new LinkedHashSet<>(blacklistEvents);
	}

	/** Returns the blacklist events of this commit. */
	public Set<FindingBlacklistEvent> getBlacklistEvents() {
		return Collections.unmodifiableSet(blacklistEvents);
	}

	@Override
	public String toString() {
		return "FindingBlacklistCommit[" + getCommit() + ", " + blacklistEvents.size() + " events]";
	}
}
