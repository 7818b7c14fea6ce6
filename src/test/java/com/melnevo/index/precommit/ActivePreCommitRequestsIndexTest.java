package com.melnevo.index.precommit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** The active pre-commit requests index lists the pre-commit branches of a user. */
class ActivePreCommitRequestsIndexTest {

	/** Only the user's own branch is listed, not the one of a user whose name starts with the same characters. */
	@Test
	void branchesOfUserExcludeUserWithLongerName() throws Exception {
		ActivePreCommitRequestsIndex index = new ActivePreCommitRequestsIndex(new InMemoryStore());
		PreCommitRequest request = new PreCommitRequest(Map.of("src/Cart.java", "class Cart {}"), List.of(), false);
		index.addRequest(new CommitDescriptor("__precommit__ann", 1_000L), request);
		index.addRequest(new CommitDescriptor("__precommit__anna", 2_000L), request);

		assertEquals(Set.of("__precommit__ann"), index.getPreCommitBranchesForUser("ann"));
		assertEquals(Set.of("__precommit__anna"), index.getPreCommitBranchesForUser("anna"));
	}
}
