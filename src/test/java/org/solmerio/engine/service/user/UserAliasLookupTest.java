package org.solmerio.engine.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.melnevo.core.user.User;

/** Tests {@link UserAliasLookup}. */
class UserAliasLookupTest {

	/**
	 * One thread learns new suffixes after full names while another resolves a name with a suffix: both get their
	 * user, none fails on the shared suffixes.
	 */
	@Test
	void namesWithSuffixesResolveWhileOthersLearnSuffixes() {
		UserAliasLookup lookup = new UserAliasLookup(List.of(new User("jroe", "John", "Roe", null, null)));
		CompletableFuture<Void> learning = CompletableFuture.runAsync(() -> {
			for (int number = 1; number <= 2000; number++) {
				assertEquals("jroe", lookup.resolveUsername("John Roe (team " + number + ")"));
			}
		});
		while (!learning.isDone()) {
			assertEquals("jroe", lookup.resolveUsername("John Roe external"));
		}
		learning.join();
	}
}
