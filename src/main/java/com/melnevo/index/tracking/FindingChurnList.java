package com.melnevo.index.tracking;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.tracking.index.FindingSerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Keeps track of added and removed/resolved findings for a commit. In addition to changes introduced by a commit, this
 * class also tracks the following special categories of findings:
 * <ul>
 * <li>Findings in changed code: Findings for lines on which the code touched by this commit changed, even if the
 * finding is older.</li>
 * <li>Findings removed in branch: Findings removed by the respective commit on a branch that were not "yet" removed
 * on the HEAD.</li>
 * <li>Findings added in branch: Findings added within a branch forming the commit's ancestor history that were not
 * "already" added on the HEAD.</li>
 * </ul>
 */
@IndexValueClass
public class FindingChurnList extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The findings that got added by the respective commit, comparing the parent with this commit. */
	private final List<TrackedFinding> addedFindings;

	/** Findings that exist at this commit but are located in lines that the commit changed. */
	private final List<TrackedFinding> findingsInChangedCode;
	/** Findings released by this commit, not including findings released on a branch. */
	private final List<TrackedFinding> removedFindings;

	/** Findings that got added within ancestor branches that do not exist any longer at this commit. */
	private final List<TrackedFinding> findingsAddedInBranch;
	/** Findings that got removed within ancestor branches but still exist at this commit. */
	private final List<TrackedFinding> findingsRemovedInBranch;

	/** Constructor. */
	public FindingChurnList(CommitDescriptor commit) {
		this(commit, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

	/** Constructor. */
	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings) {
		this(commit, addedFindings, findingsInChangedCode, removedFindings, Collections.emptyList(),
				Collections.emptyList());
	}

	/** Constructor. */
	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings,
			List<TrackedFinding> findingsAddedInBranch, List<TrackedFinding> findingsRemovedInBranch) {
		super(commit);
		// Each list is copied, so later add/remove calls never change the caller's collections;
		// unmodifiable or immutable inputs are accepted.
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsAddedInBranch = new ArrayList<>(findingsAddedInBranch);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
		this.findingsRemovedInBranch = new ArrayList<>(findingsRemovedInBranch);
	}

	/** Returns the findings that got added by the respective commit. */
	public UnmodifiableList<TrackedFinding> getAddedFindings() {
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	private UnmodifiableSet<String> getAddedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(addedFindings, TrackedFinding::getId));
	}

	/** Returns the findings that got added in branch but do not exist at HEAD anymore. */
	public UnmodifiableList<TrackedFinding> getFindingsAddedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
	}

	/**
	 * Returns the findings that exist at this commit but are located in lines that the commit changed.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	/** Returns the findings that got removed by the respective commit on the HEAD branch. */
	public UnmodifiableList<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	private UnmodifiableSet<String> getRemovedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(removedFindings, TrackedFinding::getId));
	}

	/**
	 * Returns the findings that got removed by the respective commit on other branches but still exist at the commit
	 * for which this list was built.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsRemovedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
	}

	/** Returns the finding ids that this commit released, including findings that were removed in branches. */
	public Set<String> getFindingIdsReleasedByCommit() {
		// Ids that appear in both lists are counted once.
		Set<String> releasedFindingIds = CollectionUtils.mapToSet(removedFindings, TrackedFinding::getId);
		releasedFindingIds.addAll(CollectionUtils.mapToSet(findingsRemovedInBranch, TrackedFinding::getId));
		return releasedFindingIds;
	}

	/** Adds findings to the added findings list. */
	public void addAddedFindings(Collection<TrackedFinding> findings) {
		addedFindings.addAll(findings);
	}

	/** Adds findings to the findingsInChangedCode list. */
	public void addFindingsInChangedCode(Collection<TrackedFinding> findings) {
		findingsInChangedCode.addAll(findings);
	}

	/** Adds a finding to the removed findings list. */
	public void addRemovedFinding(TrackedFinding finding) {
		removedFindings.add(finding);
	}

	/** Adds findings to the removed findings list. */
	public void addRemovedFindings(Collection<TrackedFinding> findings) {
		removedFindings.addAll(findings);
	}

	/** Adds findings to the {@link #findingsAddedInBranch} list. */
	public void addFindingsAddedInBranch(Collection<TrackedFinding> findings) {
		findingsAddedInBranch.addAll(findings);
	}

	/** Returns a new List with the same contents but the passed {@link TrackedFinding}s removed. */
	public static FindingChurnList cloneWithRemovedFindings(FindingChurnList other, Set<String> findingIdsToRemove) {
		List<TrackedFinding> newAdded = copyAndRemoveFindings(other.addedFindings, findingIdsToRemove);
		List<TrackedFinding> newRemoved = copyAndRemoveFindings(other.removedFindings, findingIdsToRemove);
		List<TrackedFinding> newChangedCodeFindings = copyAndRemoveFindings(other.findingsInChangedCode,
				findingIdsToRemove);
		List<TrackedFinding> newAddedInBranch = copyAndRemoveFindings(other.findingsAddedInBranch, findingIdsToRemove);
		List<TrackedFinding> newRemovedInBranch = copyAndRemoveFindings(other.findingsRemovedInBranch,
				findingIdsToRemove);
		return new FindingChurnList(other.getCommit(), newAdded, newChangedCodeFindings, newRemoved, newAddedInBranch,
				newRemovedInBranch);
	}

	private static List<TrackedFinding> copyAndRemoveFindings(List<TrackedFinding> findings,
			Set<String> findingIdsToRemove) {
		List<TrackedFinding> newList = new ArrayList<>(findings);
		// Each list is filtered on a copy, so the source churn list stays unchanged.
		newList.removeIf(finding -> findingIdsToRemove.contains(finding.getId()));
		return newList;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendFindingsList(builder, addedFindings, "Added");
		appendFindingsList(builder, findingsInChangedCode, "Changed");
		appendFindingsList(builder, removedFindings, "Removed");
		appendFindingsList(builder, findingsAddedInBranch, "Added in branch");
		appendFindingsList(builder, findingsRemovedInBranch, "Removed in branch");
		return builder.toString();
	}

	private static void appendFindingsList(StringBuilder builder, Collection<TrackedFinding> findings, String name) {
		builder.append(name + " findings (" + findings.size() + "):" + StringUtils.LINE_SEPARATOR);
		for (TrackedFinding finding : findings) {
			builder.append("  " + finding + StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Registers the items in findingsTrackedFromBranch as removed in branch on this commit.
	 * <p>
	 * The first findings of the pairs are added to the findingsRemovedInBranch list, and the findings with the ids of
	 * the second findings are taken out of the removed findings list.
	 */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		// Returns early so that nothing is changed for an empty input.
		if (findingsTrackedFromBranch.isEmpty()) {
			return;
		}
		findingsRemovedInBranch.addAll(findingsTrackedFromBranch.getFirstList());
		Set<String> idsToRemove = new HashSet<>(
				CollectionUtils.map(findingsTrackedFromBranch.getSecondList(), TrackedFinding::getId));
		// The assertion counts removed entries against pairs; duplicate ids in the second list, or
		// pairs with no match, break this equality.
		int oldSize = removedFindings.size();
		removedFindings.removeIf(finding -> idsToRemove.contains(finding.getId()));
		CCSMAssert.isTrue(findingsTrackedFromBranch.size() == oldSize - removedFindings.size(),
				"Tried to remove non-existent element!");
	}

	/**
	 * Returns all {@link TrackedFinding}s that are part of the churn list, indexed by their {@link
	 * TrackedFinding#getId()}.
	 */
	public Map<String, TrackedFinding> getAllFindings() {
		// A finding in several lists keeps the entry from the list put last, so removed findings
		// take precedence.
		Map<String, TrackedFinding> allFindings = new HashMap<>();
		getAddedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsAddedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsRemovedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsInChangedCode().forEach(finding -> allFindings.put(finding.getId(), finding));
		getRemovedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
		return allFindings;
	}

	/**
	 * Merges a list of {@link FindingChurnList}s into one by adding up the finding change information. This is valid
	 * when the finding churn lists belong to commits that are linear.
	 */
	public static Optional<FindingChurnList> aggregate(Collection<FindingChurnList> findingChurnLists) {
		// Nulls and duplicates are dropped and the rest sorted, which the pairwise merge needs. An
		// empty input yields an empty Optional from reduce.
		List<FindingChurnList> sortedFindingChurnLists = findingChurnLists.stream().filter(Objects::nonNull).distinct()
				.sorted().toList();
		// A single list is returned as is, keeping its own findings in changed code and branch
		// lists, which the reduce path would drop.
		if (sortedFindingChurnLists.size() == 1) {
			return Optional.of(sortedFindingChurnLists.getFirst());
		}
		return sortedFindingChurnLists.stream().reduce(FindingChurnList::aggregate)
				.map(aggregate -> withFindingsInChangedCode(aggregate, sortedFindingChurnLists));
	}

	private static FindingChurnList withFindingsInChangedCode(FindingChurnList aggregate,
			List<FindingChurnList> sortedFindingChurnLists) {
		Map<String, TrackedFinding> findingsInChangedCodeById = new HashMap<>();
		Set<String> removedFindingIds = new HashSet<>();
		// This walk goes in commit order, so a finding removed and later re-added stays, while one
		// removed last is excluded below.
		for (FindingChurnList findingChurnList : sortedFindingChurnLists) {
			findingChurnList.getFindingsInChangedCode()
					.forEach(finding -> findingsInChangedCodeById.put(finding.getId(), finding));
			removedFindingIds.removeAll(findingChurnList.getAddedFindingIds());
			removedFindingIds.addAll(findingChurnList.getRemovedFindingIds());
		}
		// Findings in changed code that end up removed, or that count as added across the whole
		// range, are not reported as changed.
		findingsInChangedCodeById.keySet().removeAll(removedFindingIds);
		findingsInChangedCodeById.keySet().removeAll(aggregate.getAddedFindingIds());
		// Branch-added and branch-removed findings are not carried into the merged result.
		return new FindingChurnList(aggregate.getCommit(), aggregate.getAddedFindings(),
				new ArrayList<>(findingsInChangedCodeById.values()), aggregate.getRemovedFindings());
	}

	/**
	 * Merges two {@link FindingChurnList}s, returning a churn list that corresponds to both churn lists, if you would
	 * apply them one after the other.
	 *
	 * @param other The churn list that happened afterwards
	 */
	private FindingChurnList aggregate(FindingChurnList other) {
		// Callers must pass lists sorted strictly ascending; equal or reversed commits fail this
		// assertion.
		CCSMAssert.isTrue(compareTo(other) < 0,
				"Sum of finding churn lists must be done in strictly ascending order defined by the compareTo function.");
		// The later list's entries overwrite earlier ones with the same id, so resolved findings
		// come from the newest state. Every id in a3 or r3 comes from these four sets, so
		// resolveTrackedFindings finds each one here.
		Map<String, TrackedFinding> trackedFindingsById = getAllFindings();
		trackedFindingsById.putAll(other.getAllFindings());

		Set<String> a1 = this.getAddedFindingIds();
		Set<String> r1 = this.getRemovedFindingIds();
		Set<String> a2 = other.getAddedFindingIds();
		Set<String> r2 = other.getRemovedFindingIds();
		// Added ids are kept unless a later removal cancels them, and vice versa. With a1={x},
		// r2={x}, a2={y}, r1={} this gives a3={y} and r3={}: x appeared and vanished inside the
		// range.
		Set<String> a3 = CollectionUtils.unionSet(CollectionUtils.subtract(a1, r2), CollectionUtils.subtract(a2, r1));
		// Removals cancel against additions from the other side: r1={z}, a2={z} means z was
		// removed then re-added, so it drops out of r3.
		Set<String> r3 = CollectionUtils.unionSet(CollectionUtils.subtract(r1, a2), CollectionUtils.subtract(r2, a1));
		// The merged list carries the later commit and no findings in changed code;
		// aggregate(Collection) fills those in afterwards.
		return new FindingChurnList(other.getCommit(), resolveTrackedFindings(a3, trackedFindingsById),
				Collections.emptyList(), resolveTrackedFindings(r3, trackedFindingsById));
	}

	private static List<TrackedFinding> resolveTrackedFindings(Set<String> findingIds,
			Map<String, TrackedFinding> trackedFindingsById) {
		return findingIds.stream().map(trackedFindingsById::get).collect(Collectors.toList());
	}

	/** Remove resolved (no longer alive) findings from the lists. */
	public void removeResolvedFindings() {
		addedFindings.removeIf(finding -> !finding.isAlive());
		findingsInChangedCode.removeIf(finding -> !finding.isAlive());
		findingsAddedInBranch.removeIf(finding -> !finding.isAlive());
		removedFindings.removeIf(finding -> !finding.isAlive());
		findingsRemovedInBranch.removeIf(finding -> !finding.isAlive());
	}

	/*
	 * Serialization
	 */

	@SuppressWarnings("unused")
	private Object writeReplace() {
		// Serialization always goes through Ser, so the field layout below is the stored format
		// and the direct writeObject/readObject hooks are rejected.
		return new Ser(this);
	}

	@SuppressWarnings("unused")
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}

	/**
	 * The field order here must match readExternal exactly; reordering or inserting a list changes
	 * the stored format.
	 */
	private void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(getCommit());
		FindingSerializationUtils.serializeFindingsList(addedFindings, out);
		FindingSerializationUtils.serializeFindingsList(findingsInChangedCode, out);
		FindingSerializationUtils.serializeFindingsList(removedFindings, out);
		FindingSerializationUtils.serializeFindingsList(findingsAddedInBranch, out);
		FindingSerializationUtils.serializeFindingsList(findingsRemovedInBranch, out);
	}

	private static FindingChurnList readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		CommitDescriptor commit = (CommitDescriptor) in.readObject();
		List<TrackedFinding> addedFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> findingsInChangedCode = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> removedFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> findingsAddedInBranch = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> findingsRemovedInBranch = FindingSerializationUtils.deserializeFindingsList(in);
		return new FindingChurnList(commit, addedFindings, findingsInChangedCode, removedFindings, findingsAddedInBranch,
				findingsRemovedInBranch);
	}

	/** A serialized representation object for {@link FindingChurnList}. */
	private static final class Ser implements Externalizable {

		private static final long serialVersionUID = 1L;

		/** The object to serialize/deserialize to/from. */
		private FindingChurnList delegate;

		/** Constructor. */
		public Ser(FindingChurnList delegate) {
			this.delegate = delegate;
		}

		/** Constructor. */
		public Ser() {
			/* needed for Externalizable */
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			delegate.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// readResolve then hands this rebuilt instance back in place of the Ser wrapper.
			delegate = FindingChurnList.readExternal(in);
		}

		@SuppressWarnings("unused")
		private Object readResolve() {
			return delegate;
		}
	}

}
