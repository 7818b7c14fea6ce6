package com.melnevo.index.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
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
		User jane = new User("jdoe", "Jane", "Doe", null, null);
		UserAliasLookup lookup = new UserAliasLookup(List.of(jane), 1);
		CompletableFuture<Void> learning = CompletableFuture.runAsync(() -> {
			for (int length = 1; length <= 2000; length++) {
				assertEquals(Optional.of(jane), lookup.resolveUser("Jane Doe (" + "x".repeat(length) + ")"));
			}
		});
		while (!learning.isDone()) {
			assertEquals(Optional.of(jane), lookup.resolveUser("Jane Doe external"));
		}
		learning.join();
	}
}
