package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Methods for the treemap. Contains a {@link #state} as the state of the method.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
@Schema(allOf = { MethodTreeMapNodeBase.class })
public class TgaMethodTreeMapNode extends MethodTreeMapNodeBase {

	private static final long serialVersionUID = 1;

	/** Special value for {@link #count} that signals that the count is not available. */
	public static final long NO_COUNT_AVAILABLE = -1;

	/** {@link JsonProperty} for {@link #state} */
	@JsonProperty
	private final ETestGapState state;

	/** {@link JsonProperty} for {@link #count} */
	@JsonProperty
	private long count;

	/**
	 * {@link JsonProperty} for {@link #lastChangedTimestamp}
	 * 
	 * Represents the last change timestamp for every node that is in the treemap
	 */
	@JsonProperty
	private final @Nullable Long lastChangedTimestamp;

	@JsonProperty
	private final @Nullable MelnevoIssueId lastChangedInIssueId;

	/**
	 * {@link JsonProperty} for {@link #lastTestTimestamp}
	 */
	@JsonProperty
	private final @Nullable Long lastTestTimestamp;

	/**
	 * Constructor, for JSON deserialization.
	 */
	@JsonCreator
	public TgaMethodTreeMapNode() {
		// Delegates with an empty path, producing a node with dummy regions, state NA and no
		// timestamps.
		this("");
	}

	public TgaMethodTreeMapNode(String uniformPath) {
		this(uniformPath, DUMMY_REGION, DUMMY_LINE_REGION, "", 0, ETestGapState.NA, null, null, null);
	}

	/**
	 * Constructor only for testing
	 */
	@VisibleForTesting
	public TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName, double area, ETestGapState state) {
		this(uniformPath, region, lineBasedRegion, methodName, area, state, null, null, null);
	}

	/**
	 * Constructor for the testgap state
	 */
	public TgaMethodTreeMapNode(AssessedTgaData.AssessedMethodData method, ETestGapState state) {
		this(method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
				method.getLocation().getRegion(), method.getLineBasedRegion(), method.getMethodName(),
				method.getLocation().getRegion().getLength(), state, method.getLastChangedInIssueId(),
				method.getLastChangeTimestamp(), method.getLastTestTimestamp());
	}

	private TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName, double area, ETestGapState state, @Nullable MelnevoIssueId lastChangedInIssueId,
			@Nullable Long lastChangedTimestamp, @Nullable Long lastTestTimestamp) {
		super(uniformPath, region, lineBasedRegion, methodName);
		this.area = area;
		this.state = state;
		this.count = TgaMethodTreeMapNode.NO_COUNT_AVAILABLE;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.lastChangedInIssueId = lastChangedInIssueId;
		// -1 is stored as no last test timestamp
		if (lastTestTimestamp == null || lastTestTimestamp == -1L) {
			this.lastTestTimestamp = null;
		} else {
			this.lastTestTimestamp = lastTestTimestamp;
		}
	}

	/**
	 * Constructor for the non-testgap (execution count) state
	 */
	public TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName, double area, long count) {
		super(uniformPath, region, lineBasedRegion, methodName);
		this.area = area;
		this.count = count;
		lastChangedTimestamp = null;
		lastChangedInIssueId = null;
		lastTestTimestamp = null;
		// Any non-zero count, including NO_COUNT_AVAILABLE, yields EXECUTED; only exactly zero
		// means NOT_EXECUTED.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	public void setArea(double area) {
		this.area = area;
	}

	/** Always <code>null</code>, as this node carries no color. */
	public Color getColor() {
		return null;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	public ETestGapState getState() {
		return state;
	}

	public @Nullable MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	public @Nullable Long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	public @Nullable Long getLastTestTimestamp() {
		return lastTestTimestamp;
	}

	public long getCount() {
		return count;
	}

	/**
	 * Returns the only direct child of this node with the specified method name, or <code>null</code> if there is
	 * none.
	 */
	@VisibleForTesting
	public @Nullable TgaMethodTreeMapNode getChildByMethodName(String methodName) {
		// Returns null when no child matches, but throws IllegalArgumentException if two direct
		// children share the method name.
		return (TgaMethodTreeMapNode) Iterables.getOnlyElement(CollectionUtils.filter(getChildren(),
				child -> methodName.equals(((TgaMethodTreeMapNode) child).getMethodName())), null);
	}

	/** Find or create a {@link TgaMethodTreeMapNode} */
	public static TgaMethodTreeMapNode findOrCreateNode(TgaMethodTreeMapNode root, String uniformPath) {
		return (TgaMethodTreeMapNode) root.getOrCreateChild(uniformPath, TgaMethodTreeMapNode::new);
	}

	/** Creates a {@link TgaMethodTreeMapNode} from the {@link UsageInfo}. */
	public static TgaMethodTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		LineBasedRegion lineBasedRegion = DUMMY_LINE_REGION;

		// add information about methods
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
			lineBasedRegion = usageInfo.getMethodInfo().getLineBasedRegion();
		}

		return new TgaMethodTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(), lineBasedRegion,
				methodName, usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}

	/**
	 * Sets the {@link #count}
	 */
	public void setCount(long count) {
		this.count = count;
	}

}
