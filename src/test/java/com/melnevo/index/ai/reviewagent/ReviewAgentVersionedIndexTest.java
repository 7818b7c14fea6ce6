/*
 * Builds an in-memory global storage, saves three versions of one review agent through the
 * versioned index, and reads the edit history, the current agent and two version comparisons back.
 * The comparison service is wired to the same storage object, so it sees exactly the versions this
 * test wrote.
 */
package com.melnevo.index.ai.reviewagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

import com.melnevo.core.ai.reviewagent.model.EReviewAgentTool;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.ai.reviewagent.model.ReviewAgentDifference;
import com.melnevo.core.ai.reviewagent.model.ReviewRule;
import com.melnevo.service.documentation.ai.reviewagent.ReviewAgentEditHistoryVersionComparisonService;

/**
 * A review agent is created and changed in the versioned index of the global storage, and the comparison service
 * reports what changed between its versions.
 */
class ReviewAgentVersionedIndexTest {

	/**
	 * Each change adds a version (an unchanged save does not), the current agent is the last one, and the comparison
	 * lists the changed properties from the old to the new version.
	 */
	@Test
	void agentIsCreatedChangedAndItsVersionsCompared() throws Exception {
		// The index layer sits on a partitioned in-memory store with local message brokers, so the
		// whole test runs without outside services.
		GlobalStorageSystem storage = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker())
				.openGlobalStorageSystem();
		ReviewAgentVersionedIndex index = storage.openGlobalIndex(ReviewAgentVersionedIndex.class);
		ReviewAgent created = new ReviewAgent("a1", "Security", "Finds leaks", "Review for security issues.",
				List.of(new ReviewRule("No secrets in code")), Set.of(EReviewAgentTool.FILE_SEARCH), List.of());
		// It has the same id, name, description and prompt as the created agent. It adds only one
		// rule and one tool, so the comparison below must report exactly two changes.
		ReviewAgent changed = new ReviewAgent("a1", "Security", "Finds leaks", "Review for security issues.",
				List.of(new ReviewRule("No secrets in code"), new ReviewRule("No SQL built from input")),
				Set.of(EReviewAgentTool.FILE_SEARCH, EReviewAgentTool.FINDINGS), List.of());

		index.addNewReviewAgentVersion(created, "bob", ReviewAgentVersionedIndex.AGENT_CREATED);
		index.addNewReviewAgentVersion(changed, "eve", "more rules");
		// This third save carries the same content as the second. The history assertion expects
		// two entries, not three, which shows that an identical save adds no version.
		index.addNewReviewAgentVersion(changed, "eve", "saved again");

		// The history is read oldest first: the creating editor, then the editor of the first
		// change.
		assertEquals(List.of("bob", "eve"), index.getReviewAgentVersionHistory("a1").history().stream()
				.map(ReviewAgentVersionedIndex.ReviewAgentEditVersion::editedBy).toList());
		assertEquals(changed, index.getCurrentReviewAgent("a1", storage));

		// The anonymous subclass overrides the storage getter so the service reads the in-memory
		// storage the index was filled in.
		ReviewAgentEditHistoryVersionComparisonService service = new ReviewAgentEditHistoryVersionComparisonService() {
			@Override
			protected GlobalStorageSystem getGlobalStorageSystem() {
				return storage;
			}
		};
		// This compares version 1 (the change) with version 0 (the creation). The added second
		// rule is named reviewRules[2], so rule positions count from one, and its old value is
		// null because it did not exist before. Tools are compared as one bracketed list string.
		assertEquals(List.of(new ReviewAgentDifference.Change("reviewRules[2]", null, "No SQL built from input"),
				new ReviewAgentDifference.Change("tools", "[FILE_SEARCH]", "[FILE_SEARCH, FINDINGS]")),
				service.getReviewAgentEditHistoryVersionDiff("a1", 1, 0).changes());
		// Comparing a version with itself gives null, not an empty change list.
		assertNull(service.getReviewAgentEditHistoryVersionDiff("a1", 1, 1));
	}
}
