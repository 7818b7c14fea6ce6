package com.melnevo.migration.impl.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IStorageMigrator.MigrationContext;
import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex.AiReviewFindingRating;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex.AiReviewFindingRatingIdentifier;
import com.melnevo.index.ai.merge_request.EAiReviewState;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.IgnoreViolationRequest;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex;

/** Project stores of older storage versions run through the registered migrators as a backup import runs them. */
class ProjectStoreMigratorsTest {

	private final PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStore());

	private StorageMigrator migrator;

	@BeforeAll
	static void registerMigrators() {
		StoreMigrations.registerMigrators();
	}

	/**
	 * A rating store of version 239 (serialized enum literal STRONG_POSITIVE, which version 240 turns into POSITIVE)
	 * reads back after the migration of its serialized values.
	 */
	@Test
	void serializedValueMigratorRewritesOldEnumLiteral() throws Exception {
		InMemoryStore oldStore = new InMemoryStore();
		new AiReviewFindingRatingIndex(oldStore)
				.setRating(new AiReviewFindingRating("r1", "alice", "f1", EAiReviewFindingRating.POSITIVE));
		IStore imported = openMigratingStore(EStorageSystemVersion.STORAGE_SYSTEM_V239, AiReviewFindingRatingIndex.NAME);
		List<byte[][]> entries = new ArrayList<>();
		oldStore.scan(new byte[0], (key, value) -> entries.add(new byte[][] { key, value }));
		for (byte[][] entry : entries) {
			SerializedEntityPool pool = SerializedEntityParser.parse(entry[1]);
			pool.getEntities(SerializedEnumLiteral.class).forEach(literal -> literal.setLiteralName("STRONG_POSITIVE"));
			imported.put(entry[0], SerializedEntitySerializer.serializeToBytes(pool.getRootEntities()));
		}
		flush();

		AiReviewFindingRatingIndex migrated = new AiReviewFindingRatingIndex(openStore(AiReviewFindingRatingIndex.NAME));
		assertEquals(EAiReviewFindingRating.POSITIVE,
				migrated.getRating(new AiReviewFindingRatingIdentifier("r1", "alice", "f1")).orElseThrow());
	}

	/**
	 * An AI review store of version 234 (one review per key, no partitions) is split by the batch migrator of 235 into
	 * the reviews and the completed last review of each merge request.
	 */
	@Test
	void batchMigratorPartitionsAiReviews() throws Exception {
		MergeRequestIdentifier mergeRequest = new MergeRequestIdentifier("repo", 7);
		IStore imported = openMigratingStore(EStorageSystemVersion.STORAGE_SYSTEM_V234, AiMergeRequestReviewIndex.NAME);
		for (long timestamp : List.of(100L, 250L)) {
			imported.put(bytes(mergeRequest.toString().toLowerCase() + "#-#" + timestamp), new byte[] { 1 });
		}
		flush();

		AiMergeRequestReviewIndex migrated = new AiMergeRequestReviewIndex(openStore(AiMergeRequestReviewIndex.NAME));
		assertEquals(List.of(250L, 100L), migrated.getReviewTimestamps(mergeRequest));
		assertEquals(250L, migrated.getLastReviewState(mergeRequest).orElseThrow().lastReviewStartTimestamp());
		assertEquals(EAiReviewState.COMPLETED, migrated.getLastReviewState(mergeRequest).orElseThrow().state());
	}

	/**
	 * An Xray store of version 230 holding an ignore rule: version 231 moves the rule into the shared exclusion rule
	 * index (a multi-store migration), version 233 adds the violation source to its filters; the rule reads back from
	 * the exclusion rule index and is gone from the Xray store.
	 */
	@Test
	void multiStoreMigratorMovesXrayIgnoreRules() throws Exception {
		InMemoryStore oldStore = new InMemoryStore();
		new JFrogXrayIndex(new CompressingStore(oldStore)).storeIgnoreRules(List.of(new IgnoreViolationRule("alice",
				"r1", "2024-01-01", "false positive", null, new IgnoreViolationRequest("acc", null, "false positive",
						List.of(), null, null, null, "proj"), null, null, "acc", null)));
		IStore imported = openMigratingStore(EStorageSystemVersion.STORAGE_SYSTEM_V230, JFrogXrayIndex.INDEX_NAME);
		oldStore.scan(new byte[0], imported::put);
		flush();

		List<IgnoreViolationRule> rules = new CompositionExclusionRuleIndex(
				new CompressingStore(openStore(CompositionExclusionRuleIndex.INDEX_NAME))).getExclusionRules();
		assertEquals(List.of("r1"), rules.stream().map(IgnoreViolationRule::id).toList());
		assertEquals("proj", rules.get(0).ignoreFilters().externalProjectKey());
		assertEquals(List.of(), new JFrogXrayIndex(new CompressingStore(openStore(JFrogXrayIndex.INDEX_NAME)))
				.getIgnoreRules());
	}

	/**
	 * An external analysis results store of version 214 (a branched store: commit c2 on top of c1, each adding a file
	 * of partition p) becomes commit isolated in 215 (part 007): c2 sees both files, the shared value is counted twice.
	 */
	@Test
	void batchMigratorIsolatesExternalAnalysisResultsByCommit() throws Exception {
		String store = "external-analysis-results";
		IStore imported = openMigratingStore(EStorageSystemVersion.STORAGE_SYSTEM_V214, store);
		imported.put(bytes("#-#COMMIT#-#c1"),
				LZ4Utils.compress(StorageUtils.serialize(new BranchCommitInfo(bytes("c1"), null))));
		imported.put(bytes("#-#COMMIT#-#c2"),
				LZ4Utils.compress(StorageUtils.serialize(new BranchCommitInfo(bytes("c2"), bytes("c1")))));
		for (String commit : List.of("c1", "c2")) {
			imported.put(bytes(commit + "#-##-#commit#-#"), LZ4Utils.compress(bytes("info")));
		}
		imported.put(bytes("#-#DATA#-#info"), LZ4Utils.compress(StorageUtils.serialize(new ExternalAnalysisCommitInfo(
				new CommitDescriptor("main", 1), "alice", "upload", "p", "s1", Set.of("a.txt"), 1, Set.of()))));
		imported.put(bytes("c1#-#p##a.txt"), LZ4Utils.compress(bytes("h1")));
		imported.put(bytes("c2#-#p##b.txt"), LZ4Utils.compress(bytes("h2")));
		imported.put(bytes("#-#DATA#-#h1"), bytes("value1"));
		imported.put(bytes("#-#DATA#-#h2"), bytes("value2"));
		flush();

		IStore migrated = openStore(store);
		assertEquals("h1", new String(LZ4Utils.decompress(migrated.get(bytes("r$%$r$%$c2a.txt")))));
		assertEquals("value1", new String(migrated.get(bytes("r$%$v$%$h1"))));
		assertEquals(2, ByteArrayUtils.byteArrayToInt(LZ4Utils.decompress(migrated.get(bytes("r$%$u$%$h1")))));
		assertEquals(1, ByteArrayUtils.byteArrayToInt(LZ4Utils.decompress(migrated.get(bytes("r$%$u$%$h2")))));
		assertEquals(null, migrated.get(bytes("r$%$r$%$c1b.txt")));
	}

	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Opens the store of project p1 through a storage migrator from the given source version. */
	private IStore openMigratingStore(EStorageSystemVersion sourceVersion, String storeName) throws Exception {
		migrator = new StorageMigrator(sourceVersion, new StoreFactory());
		return migrator.decorate(storage, StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()))
				.openProjectStorageSystem("p1", new MigrationContext("p1")).openStore(storeName);
	}

	/** Runs the batch migrations as the import does after copying the stores. */
	private void flush() throws Exception {
		migrator.flushBatchMigrationsForOpenStorageSystems(status -> {
			// no progress shown
		});
	}

	private IStore openStore(String storeName) throws Exception {
		return storage.openStorageSystem("p1").openStore(storeName);
	}
}
