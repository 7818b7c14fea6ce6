package com.melnevo.service.base;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A time range between two commits. */
public class TimeRange {

	/** The commit at the start of the range. */
	private final CommitDescriptor start;

	/** The commit at the end of the range. */
	private final CommitDescriptor end;

	/** Constructor. */
	public TimeRange(CommitDescriptor start, CommitDescriptor end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the commit at the start of the range. */
	public CommitDescriptor start() {
		return start;
	}

	/** Returns the commit at the end of the range. */
	public CommitDescriptor end() {
		return end;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TimeRange range && start.equals(range.start) && end.equals(range.end);
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	@Override
	public String toString() {
		return start + " - " + end;
	}
}
