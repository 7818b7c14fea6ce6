package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssueId;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The assessed methods of a test gap request; the data is the list of its methods. */
public class AssessedTgaData extends AbstractList<AssessedTgaData.AssessedMethodData> implements RandomAccess {

	/** The assessed methods. */
	private final List<AssessedMethodData> methods;

	/** Constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = new ArrayList<>(methods);
	}

	@Override
	public AssessedMethodData get(int index) {
		return methods.get(index);
	}

	@Override
	public int size() {
		return methods.size();
	}

	/** Returns the assessed methods. */
	public List<AssessedMethodData> getMethods() {
		return Collections.unmodifiableList(methods);
	}

	/**
	 * Returns the data without the methods in the gray state ({@link ETestGapState#UNCHANGED}) if they are to be
	 * excluded, otherwise all methods.
	 */
	public AssessedTgaData filterByGrayState(boolean excludeGrayMethods) {
		if (!excludeGrayMethods) {
			return this;
		}
		return new AssessedTgaData(
				methods.stream().filter(method -> method.getTestGapState() != ETestGapState.UNCHANGED).toList());
	}

	/**
	 * Returns the methods that were added or changed (tested or not); only the untested ones (test gaps) if
	 * requested.
	 */
	public List<AssessedMethodData> getChangedMethods(boolean onlyTestGaps) {
		return methods.stream().filter(method -> onlyTestGaps ? method.getTestGapState().isTestGap()
				: method.getTestGapState().isChurn()).toList();
	}

	/** An assessed method. */
	public static class AssessedMethodData {

		private final MethodLocation location;

		private final String methodName;

		private final LineBasedRegion lineBasedRegion;

		private final long lastChangeTimestamp;

		private final long lastTestTimestamp;

		private final ETestGapState testGapState;

		private final @Nullable MelnevoIssueId lastChangedInIssueId;

		/** Constructor. */
		public AssessedMethodData(MethodLocation location, String methodName, LineBasedRegion lineBasedRegion,
				long lastChangeTimestamp, long lastTestTimestamp, ETestGapState testGapState,
				@Nullable MelnevoIssueId lastChangedInIssueId) {
			this.location = location;
			this.methodName = methodName;
			this.lineBasedRegion = lineBasedRegion;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.testGapState = testGapState;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the uniform path of the method's file. */
		public UniformPath getUniformPath() {
			return location.getUniformPath();
		}

		/** Returns the region of the method. */
		public OffsetBasedRegion getRegion() {
			return location.getRegion();
		}

		/** Returns the name of the method. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the lines of the method. */
		public LineBasedRegion getLineBasedRegion() {
			return lineBasedRegion;
		}

		/** Returns the timestamp of the last change of the method. */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the timestamp of the last test of the method, or -1 if it was never tested. */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/** Returns the assessed state. */
		public ETestGapState getTestGapState() {
			return testGapState;
		}

		/** Returns the issue in which the method was last changed, if known. */
		public @Nullable MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		@Override
		public String toString() {
			return location + " " + methodName + ": " + testGapState;
		}
	}
}
