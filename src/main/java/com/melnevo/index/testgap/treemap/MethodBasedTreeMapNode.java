package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import tools.jackson.databind.annotation.JsonDeserialize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Color;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * An {@link ITreeMapNode} hierarchical treemap data structure.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	private static final long serialVersionUID = 1L;

	/** Count value used when no count is available. */
	public static final long NO_COUNT_AVAILABLE = -1;
	protected static final String METHOD_NAME_PROPERTY = "methodName";

	@JsonUnwrapped
	private final OffsetBasedRegion region;

	@JsonProperty(METHOD_NAME_PROPERTY)
	private final String methodName;

	@JsonProperty("state")
	private final ETestGapState state;

	@JsonProperty("count")
	private long count;

	@JsonProperty("lastChangedInIssueId")
	private @Nullable MelnevoIssueId lastChangedInIssueId = null;

	@JsonProperty("lastChangedTimestamp")
	private @Nullable Long lastChangedTimestamp = null;

	@JsonProperty("lastTestTimestamp")
	private @Nullable Long lastTestTimestamp = null;

	@JsonCreator
	public MethodBasedTreeMapNode() {
		// Jackson uses this empty root-path node and fills the fields from the JSON.
		this("");
	}

	/**
	 * Constructs an empty node with the given uniformPath
	 */
	public MethodBasedTreeMapNode(String uniformPath) {
		// Directory-level node with an empty region, empty method name, zero area and NA state;
		// the count becomes NO_COUNT_AVAILABLE.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0, ETestGapState.NA, null, null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param uniformPath path of the file which this node represents.
	 * @param region      region inside the file of which this node represents.
	 * @param methodName  name of the method with this node represents.
	 * @param area        area of the node, i.e. length in lines of code.
	 * @param state       {@link ETestGapState} state of whether the method was executed
	 */
	@VisibleForTesting
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								  ETestGapState state) {
		this(uniformPath, region, methodName, area, state, null, null, null);
	}

	/** Constructor using the {@link AssessedTgaData.AssessedMethodData} object. */
	public MethodBasedTreeMapNode(AssessedTgaData.AssessedMethodData method, ETestGapState state) {
		// The area is the region length taken from the method location, so a region of length 40
		// gives an area of 40.0.
		this(method.getLocation().getUniformPath().toStringAsMigrationFrontier(), method.getLocation().getRegion(), method.getMethodName(),
				method.getLocation().getRegion().getLength(), state, method.getLastChangedInIssueId(), method.getLastChangeTimestamp(),
				method.getLastTestTimestamp());
	}

	private MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								   ETestGapState state, @Nullable MelnevoIssueId lastChangedInIssueId, @Nullable Long lastChangedTimestamp, @Nullable Long lastTestTimestamp) {
		super(uniformPath);
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.state = state;
		// Assessment-based nodes carry a state instead of an execution count, so the count is
		// always marked unavailable.
		this.count = NO_COUNT_AVAILABLE;
		this.lastChangedInIssueId = lastChangedInIssueId;
		this.lastChangedTimestamp = lastChangedTimestamp;
		// A timestamp of -1 is treated like null, so the field stays null rather than holding -1.
		if (lastTestTimestamp != null && lastTestTimestamp != -1L) {
			this.lastTestTimestamp = lastTestTimestamp;
		}
	}

	/**
	 * The count-based constructor leaves the issue ID and timestamps null and derives the state
	 * from the count.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								  long count) {
		super(uniformPath);
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.count = count;
		// Only an exact zero means not executed; any other count, including NO_COUNT_AVAILABLE
		// (-1), yields EXECUTED.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	/** Sets the area for this node. */
	public void setArea(double area) {
		this.area = area;
	}

	/** Sets the execution count for this node (method). */
	public void setCount(long count) {
		this.count = count;
	}

	/** {@link #methodName} */
	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getText() {
		// For example, the result is "<super text>:10-50" followed by a line separator and the
		// method name.
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ methodName;
	}

	/** Colors are not stored in this node; always returns null. */
	public Color getColor() {
		return null;
	}

	/** {@link MethodBasedTreeMapNode#uniformPath} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the x coordinate of this node. */
	public double getX() {
		return x;
	}

	/** Returns the y coordinate of this node. */
	public double getY() {
		return y;
	}

	/** Returns the width of this node. */
	public double getWidth() {
		return width;
	}

	/** Returns the height of this node. */
	public double getHeight() {
		return height;
	}

	/** {@link #state} */
	public ETestGapState getState() {
		return state;
	}

	/** {@link #lastChangedInIssueId} */
	public MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	/** {@link #lastChangedTimestamp} */
	public @Nullable Long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** {@link #lastTestTimestamp} */
	public @Nullable Long getLastTestTimestamp() {
		return lastTestTimestamp;
	}

	/** Returns the region associated with the node. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Returns the execution count of this method. */
	public long getCount() {
		return count;
	}

	/** Returns the only child which has the specified method name, or null if there is none. */
	@VisibleForTesting
	public @Nullable MethodBasedTreeMapNode getChildByMethodName(String methodName) {
		// Iterables.getOnlyElement throws if more than one child has this method name; it returns
		// null only when there is none.
		return (MethodBasedTreeMapNode) Iterables.getOnlyElement(
				CollectionUtils.filter(
						getChildren(), child -> methodName.equals(((MethodBasedTreeMapNode) child).getMethodName())), null);
	}

	/**
	 * Finds the {@link MethodBasedTreeMapNode} located below the {@code root} tree node under the path
	 * {@code uniformPath}. If a node with that path is not found, a new node is created.
	 * Otherwise, the existing node is returned.
	 */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		// An empty path resolves to the root itself, without splitting.
		if (uniformPath.isEmpty()) {
			return root;
		}
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		MethodBasedTreeMapNode currentNode = root;

		for (String part : parts) {
			// Children are looked up by path segment, so each level matches one segment of the
			// uniform path.
			MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) currentNode.getChild(part);
			if (child == null) {
				// A new child's path is built from its parent's path, so for "a/b" the nodes "a"
				// and "a/b" are created when missing.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new MethodBasedTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}
			currentNode = child;
		}
		return currentNode;
	}

	/** Create {@link MethodBasedTreeMapNode} based on {@link UsageInfo}. */
	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		// UsageInfo without method info yields a node with an empty method name.
		String methodName = "";
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}
		// The area equals the region length, and the execution count decides EXECUTED versus
		// NOT_EXECUTED.
		return new MethodBasedTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(),
				methodName, usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}
}
