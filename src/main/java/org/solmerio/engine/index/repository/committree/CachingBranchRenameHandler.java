/*
 * Maps branch names through a string transformation and remembers every result so renamed names
 * can be mapped back to their originals. Two maps are kept in step: the constructor seeds both
 * from a persisted pair list, renameBranch fills them the first time it sees a name, and
 * getSortedMapping exports the forward map for storage. Unrenaming succeeds only for names that
 * were restored or renamed by this instance. The revision, descriptor and list overloads all
 * reduce to the string forms.
 */
package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An {@link IBranchRenameHandler} that <b>caches</b> renames for later unrenames. If two different branches lead to the same renamed
 * branch name, a warning is logged and the later branch is used for unrenaming.
 */
public class CachingBranchRenameHandler implements IBranchRenameHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final StringTransformation branchTransformation;

	/**
	 * Original name to renamed name; holds every name ever renamed, including ones that collided.
	 */
	private final Map<String, String> renameMapping = new HashMap<>();
	/**
	 * Renamed name to original name; on a collision only the most recently stored original
	 * remains.
	 */
	private final Map<String, String> unrenameMapping = new HashMap<>();

	/**
	 * 
	 * @param branchTransformation
	 *            the transformation that is applied on branch names. Must contain transformations.
	 * @param sortedRenameMapping
	 *            a previously persisted rename mapping (branch name -> branch rename).
	 */
	public CachingBranchRenameHandler(StringTransformation branchTransformation, PairList<String, String> sortedRenameMapping) {
		// Without real transformations, a pass-through handler is expected instead of this caching
		// one.
		CCSMAssert.isTrue(branchTransformation.containsTransformations(),
				"branchTransformation must contain transformations! This is a programming error.");
		this.branchTransformation = branchTransformation;

		// Restore the persisted mappings in both directions
		for (Iterator iterator = sortedRenameMapping.iterator(); iterator.hasNext();) {
			// If two pairs share a renamed value, the pair later in iteration order wins in
			// unrenameMapping.
			Pair<String, String> renaming = (Pair<String, String>) iterator.next();
			this.renameMapping.put(renaming.getFirst(), renaming.getSecond());
			this.unrenameMapping.put(renaming.getSecond(), renaming.getFirst());
		}
	}

	@Override
	public PairList<String, String> getSortedMapping() {
		PairList<String, String> sortedMapping = new PairList<>();
		// HashMap order is arbitrary, so the sort below gives stored output a stable order.
		for (Map.Entry<String, String> entry : renameMapping.entrySet()) {
			sortedMapping.add(entry.getKey(), entry.getValue());
		}
		// sort by original branch names
		CollectionUtils.sortByFirst(sortedMapping);
		return sortedMapping;
	}

	@Override
	public CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		// A null descriptor passes through unchanged rather than failing on getBranchName.
		if (commitDescriptor == null) {
			return null;
		}
		return new CommitDescriptor(renameBranch(commitDescriptor.getBranchName()), commitDescriptor.getTimestamp());
	}

	@Override
	public String renameBranch(String branchName) {
		// Cache hit: the transformation runs at most once per distinct name in this instance.
		if (renameMapping.containsKey(branchName)) {
			return renameMapping.get(branchName);
		}

		String renamedBranchName = branchTransformation.apply(branchName);
		renameMapping.put(branchName, renamedBranchName);
		// Example: "a" and "b" both transform to "x"; after renaming "a" then "b", unrenaming "x"
		// returns "b".
		if (unrenameMapping.containsKey(renamedBranchName)) {
			LOGGER.warn("Encountered different branches that lead to same renamed branch name '" + renamedBranchName + "': '" + branchName
					+ "' and '" + unrenameMapping.get(renamedBranchName) + "'");
		}
		unrenameMapping.put(renamedBranchName, branchName);
		return renamedBranchName;
	}

	@Override
	public String unrenameBranch(String branchName) {
		// Names never renamed or restored here have no entry, and the assertion rejects the null
		// lookup.
		String original = unrenameMapping.get(branchName);
		CCSMAssert.isNotNull(original, "Did not find original branch name for renamed branch " + branchName);
		return original;
	}

	@Override
	public CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		// The revision identifier is kept; only the branch part is transformed.
		return new CommitTreeRevision(revision.getRevision(), renameBranch(revision.getBranchName()));
	}

	@Override
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return new CommitTreeRevision(revision.getRevision(), unrenameBranch(revision.getBranchName()));
	}

	@Override
	public List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::renameBranch);
	}

	@Override
	public List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return CollectionUtils.map(revisions, this::unrenameBranch);
	}
}
