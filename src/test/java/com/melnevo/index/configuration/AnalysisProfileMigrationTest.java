package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.migration.version.EAnalysisProfileVersion;

/**
 * Tests the migration of imported analysis profiles of older versions and the configuration template from which
 * profiles are built.
 */
class AnalysisProfileMigrationTest {

	/**
	 * A version 234 profile with the group "Error-prone Practice" reads back as current profile in which version 235
	 * has merged the group into "Error-prone Practices", keeping its check settings.
	 */
	@Test
	void olderProfileIsMigratedToTheCurrentVersion() throws Exception {
		AnalysisProfile profile = new AnalysisProfile("Old profile", Set.of(), Set.of());
		QualityIndicator correctness = new QualityIndicator("Correctness");
		AnalysisGroup group = new AnalysisGroup("Error-prone Practice");
		group.setOptionValue("Empty catch block", "false");
		correctness.addGroup(group);
		profile.addQualityIndicator(correctness);
		String json = MelnevoVersionContainer.toJson(profile, EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_234);

		IndexLayer indexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());
		AnalysisProfile migrated = AnalysisProfileUtils.deserializeAnalysisProfile(
				json.getBytes(StandardCharsets.UTF_8), indexLayer.openGlobalStorageSystem());

		assertEquals("Old profile", migrated.getName());
		List<AnalysisGroup> groups = migrated.getQualityIndicators().get(0).getGroups();
		assertEquals(List.of("Error-prone Practices"), groups.stream().map(AnalysisGroup::getName).toList());
		assertEquals("false", groups.get(0).getOptionValue("Empty catch block"));
	}

	/**
	 * A quality indicator removed from the template (as the Melnevo.io profile removes "Testing") is no longer found
	 * by its name, and one created again under that name is listed.
	 */
	@Test
	void removedQualityIndicatorIsGoneFromTheTemplate() {
		ConfigurationTemplate template = new ConfigurationTemplate();
		template.getOrCreateQualityIndicatorTemplate("Testing");
		template.removeQualityIndicatorTemplates(Set.of("Testing"));
		assertNull(template.getQualityIndicator("Testing"));
		assertEquals(List.of(template.getOrCreateQualityIndicatorTemplate("Testing")),
				template.getQualityIndicators());
	}
}
