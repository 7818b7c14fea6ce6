package com.melnevo.service.testgap.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.ProfilerIdFeature;
import com.melnevo.service.framework.util.BodyPartWrapper;

/**
 * The .NET trace upload: the service reads the executed methods of a profiler trace and maps them, through the
 * method mappings of the uploaded debug information, to the lines of their files, which count as partially covered.
 */
class DotNetTraceUploadTest {

	/** Method mappings as the debug-info upload stores them. */
	private final DotNetMethodMappingIndex mappingIndex = new DotNetMethodMappingIndex(new InMemoryStore());

	/** The upload service, reading its mapping index from memory instead of the project's storage. */
	private final DotNetTraceUploadService service = new DotNetTraceUploadService() {
		@Override
		@SuppressWarnings("unchecked")
		protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
				@Nullable HistoryAccessOption historyAccessOption) {
			assertEquals(DotNetMethodMappingIndex.class, indexClass);
			return (T) mappingIndex;
		}
	};

	/**
	 * Jitted and inlined methods of declared assemblies count, those of the runtime's own assemblies (System,
	 * System.*, mscorlib) do not; mapped methods cover their lines per file, unmapped ones are left out.
	 */
	@Test
	void traceGivesCoverageOfMappedMethods() throws Exception {
		String trace = """
				Profiler=1.0
				Assembly=Shop:2
				Assembly=System.Core:3
				Assembly=SystemTools:4
				Jitted=2:100663297
				Inlined=2:100663298
				Jitted=2:100663299
				Jitted=3:1
				Jitted=4:7
				Jitted=9:5
				""";
		Set<ProfilerIdFeature> features = service.parseReport(new BodyPartWrapper("coverage.txt", trace));
		assertEquals(Set.of(new ProfilerIdFeature("Shop", 100663297), new ProfilerIdFeature("Shop", 100663298),
				new ProfilerIdFeature("Shop", 100663299), new ProfilerIdFeature("SystemTools", 7)), features);

		PairList<ProfilerIdFeature, SourceLocation> mappings = new PairList<>();
		mappings.add(new ProfilerIdFeature("Shop", 100663297), new SourceLocation("src/Cart.cs", new LineBasedRegion(3, 5)));
		mappings.add(new ProfilerIdFeature("Shop", 100663298), new SourceLocation("src/Cart.cs", new LineBasedRegion(9, 9)));
		mappings.add(new ProfilerIdFeature("SystemTools", 7), new SourceLocation("src/Tools.cs", new LineBasedRegion(1, 2)));
		mappingIndex.setMappings(mappings);

		Map<String, List<Integer>> covered = service
				.doMappingAndCreateImportInfos(HistoryAccessOption.readTimestampUnbranched(5000), features, null)
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class).stream()
				.collect(Collectors.toMap(info -> info.getUniformPath(),
						info -> info.getData().getPartiallyCoveredLines().asSortedList()));
		assertEquals(Map.of("src/Cart.cs", List.of(3, 4, 5, 9), "src/Tools.cs", List.of(1, 2)), covered);
	}
}
