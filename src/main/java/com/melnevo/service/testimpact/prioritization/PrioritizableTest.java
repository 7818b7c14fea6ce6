package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.MethodId;

import java.io.Serial;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A single test (a test execution or an execution unit in a partition) that is subject to prioritization. Besides
 * the covered methods (see {@link PrioritizableTestBase}) it knows the changed methods it covers, which are known from
 * the impact analysis and serve as coverage for strategies that only consider changed methods.
 * <p>
 * Two instances are equal if they have the same uniform path and partition, independent of the selection reasons.
 */
@JsonIgnoreProperties(value = { "coveredMethodCount" }, allowGetters = true)
public class PrioritizableTest extends PrioritizableTestBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The uniform path of the test. */
	@JsonProperty
	private final UniformPath uniformPath;

	/** The partition of the test. */
	@JsonProperty
	private final String partition;

	/** The reasons why the test was selected. */
	@JsonProperty
	private final Set<ETestSelectionReason> selectionReasons;

	/** The changed methods (to test) covered by this test. */
	@JsonIgnore
	private final BitSet changedMethodsBits;

	/** Constructor for deserialization. */
	@JsonCreator
	protected PrioritizableTest(@JsonProperty("uniformPath") UniformPath uniformPath,
			@JsonProperty("partition") String partition,
			@JsonProperty("selectionReasons") @Nullable Set<ETestSelectionReason> selectionReasons) {
		this.uniformPath = uniformPath;
		this.partition = partition;
		this.selectionReasons = EnumSet.noneOf(ETestSelectionReason.class);
		if (selectionReasons != null) {
			this.selectionReasons.addAll(selectionReasons);
		}
		this.changedMethodsBits = new BitSet();
	}

	/** Constructor for a test that covers no known changed methods. */
	public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason, String partition) {
		this(uniformPath, selectionReason, partition, new BitSet());
	}

	/**
	 * Constructor.
	 *
	 * @param changedMethodsBits
	 *            the changed methods covered by the test, indexed by the {@link MethodsToTestIndexer} of the
	 *            prioritization.
	 */
	public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason, String partition,
			BitSet changedMethodsBits) {
		this.uniformPath = uniformPath;
		this.partition = partition;
		this.selectionReasons = EnumSet.of(selectionReason);
		this.changedMethodsBits = (BitSet) changedMethodsBits.clone();
	}

	/** Creates a test that was added or modified since its last execution. */
	public static PrioritizableTest createForAddedOrModifiedTest(String partition, UniformPath uniformPath) {
		return new PrioritizableTest(uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST, partition);
	}

	/** Returns the uniform path of the test. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path of the test as string. */
	@JsonIgnore
	public String getUniformPathString() {
		return uniformPath.toString();
	}

	/** Returns the type of the uniform path (test execution or execution unit). */
	@JsonIgnore
	public UniformPath.EType getUniformPathType() {
		return uniformPath.getType();
	}

	/** Returns the partition of the test. */
	public String getPartition() {
		return partition;
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		return Collections.unmodifiableSet(selectionReasons);
	}

	/** Adds a reason for the selection of this test. */
	public void addSelectionReason(ETestSelectionReason selectionReason) {
		selectionReasons.add(selectionReason);
	}

	/** Uses the covered changed methods as the covered methods of the test. */
	public void initCoveredMethodsFromChangedMethods() {
		initCoveredMethodsBits(changedMethodsBits);
	}

	/** Uses those of the given methods that are methods to test of the given indexer as covered methods. */
	public void initCoveredMethods(Set<MethodId> coveredMethods, MethodsToTestIndexer methodsToTestIndexer) {
		initCoveredMethodsBits(methodsToTestIndexer.convertMethodsToBitSet(coveredMethods));
	}

	@Override
	@JsonProperty("coveredMethodCount")
	public long getNumberOfCoveredMethods() {
		return getCoveredMethodsCount();
	}

	@Override
	@JsonIgnore
	public String getIdentifier() {
		return uniformPath + "@" + partition;
	}

	@Override
	@JsonIgnore
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PrioritizableTest otherTest)) {
			return false;
		}
		return uniformPath.equals(otherTest.uniformPath) && Objects.equals(partition, otherTest.partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition);
	}

	@Override
	public String toString() {
		return getIdentifier() + " " + selectionReasons;
	}
}
