package com.melnevo.service.testgap.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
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
import com.melnevo.service.metrics.GitProjectMetricsTest;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The .NET trace upload: the service reads the executed methods of a profiler trace and maps them, through the
 * method mappings of the uploaded debug information, to the lines of their files, which count as partially covered;
 * the files without such mappings are listed after a PDB upload.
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

	/**
	 * After a PDB upload for the method of Cart.cs, a trace executes that method and not the one of Tools.cs, and the
	 * debug view lists the file whose methods have no mappings: Tools.cs.
	 */
	@Test
	void debugInfoGapsListFilesWithoutMappings() throws Exception {
		Path directory = Files.createTempDirectory("dotnet-gaps");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			for (String type : List.of("Cart", "Tools")) {
				Files.writeString(directory.resolve("src/" + type + ".cs"), "namespace Shop {\n\tpublic class " + type
						+ " {\n\t\tpublic int Count() {\n\t\t\treturn 1;\n\t\t}\n\t}\n}\n");
			}
			GitProjectMetricsTest.commit(git, "first", System.currentTimeMillis() - 60_000);
		}
		GitProjectMetricsTest.createProject("dotnet-gaps", directory, "C# (default)", "**.cs");
		RunningServer server = RunningServer.get();
		HttpResponse<String> upload = server.send(server.request("projects/dotnet-gaps/external-analysis/dotnet-debug-info"
				+ "?version=1.0").header("Content-Type", "multipart/form-data; boundary=b4").POST(BodyPublishers.ofByteArray(
						concat("--b4\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Shop.pdb\"\r\n\r\n"
								.getBytes(StandardCharsets.UTF_8), pdb("build", "src", "Cart.cs"),
								"\r\n--b4--\r\n".getBytes(StandardCharsets.UTF_8)))), "admin:" + server.adminKey);
		assertEquals(204, upload.statusCode(), upload.body());
		HttpResponse<String> trace = server.send(server.request("projects/dotnet-gaps/external-analysis/"
				+ "dotnet-ephemeral-trace?version=1.0&partition=trace").header("Content-Type",
						"multipart/form-data; boundary=b4").POST(BodyPublishers.ofString("--b4\r\nContent-Disposition: "
								+ "form-data; name=\"report\"; filename=\"coverage.txt\"\r\n\r\nAssembly=Shop:2\n"
								+ "Jitted=2:100663297\n\r\n--b4--\r\n")), "admin:" + server.adminKey);
		assertEquals(204, trace.statusCode(), trace.body());
		ServerWorker.runJobs("dotnet-gaps", 500);
		String executed = server.getAsAdmin("projects/dotnet-gaps/test-gaps/summary?partitions=trace&baseline=1&end=HEAD"
				+ "&assessment-type=EXECUTION_ONLY").body();
		assertTrue(executed.contains("\"EXECUTED\":1") && executed.contains("\"NOT_EXECUTED\":1"), executed);
		HttpResponse<String> gaps = server.getAsAdmin("projects/dotnet-gaps/testgap/debug/dotnet-info-gaps?t=master:HEAD");
		assertEquals(200, gaps.statusCode(), gaps.body());
		assertEquals("src/Tools.cs", gaps.body());
	}

	/** A PDB file cut off after its version length is reported as a format problem. */
	@Test
	void truncatedPdbIsFormatProblem() {
		assertThrows(PortablePdbReader.PdbFormatException.class,
				() -> PortablePdbReader.readMethodSourceLines(Arrays.copyOf(pdb("src", "Cart.cs"), 16)));
	}

	/**
	 * Returns a portable PDB whose only method (token 0x06000001) has one sequence point on lines 3-5 of the document
	 * named by the given parts.
	 */
	private static byte[] pdb(String... documentParts) {
		ByteBuffer blobs = ByteBuffer.allocate(64).put((byte) 0);
		byte[] name = new byte[documentParts.length + 1];
		name[0] = '/';
		for (int i = 0; i < documentParts.length; i++) {
			name[i + 1] = (byte) blobs.position();
			byte[] part = documentParts[i].getBytes(StandardCharsets.UTF_8);
			blobs.put((byte) part.length).put(part);
		}
		int nameBlob = blobs.position();
		blobs.put((byte) name.length).put(name);
		int pointsBlob = blobs.position();
		// local signature 0; IL offset 0, 2 more lines, 10 more columns (signed), start line 3, start column 5
		blobs.put(new byte[] { 6, 0, 0, 2, 20, 3, 5 });
		ByteBuffer tables = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put((byte) 2).put((byte) 0)
				.put((byte) 0).put((byte) 1).putLong(3L << 0x30).putLong(0).putInt(1).putInt(1)
				.putShort((short) nameBlob).putShort((short) 0).putShort((short) 0).putShort((short) 0)
				.putShort((short) 1).putShort((short) pointsBlob);
		ByteBuffer root = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN).putInt(0x424A5342).putShort((short) 1)
				.putShort((short) 1).putInt(0).putInt(12).put("PDB v1.0\0\0\0\0".getBytes(StandardCharsets.US_ASCII))
				.putShort((short) 0).putShort((short) 2).putInt(60).putInt(tables.position())
				.put("#~\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(60 + tables.position())
				.putInt(blobs.position()).put("#Blob\0\0\0".getBytes(StandardCharsets.US_ASCII));
		return concat(root.array(), Arrays.copyOf(tables.array(), tables.position()),
				Arrays.copyOf(blobs.array(), blobs.position()));
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuffer result = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
		Arrays.stream(parts).forEach(result::put);
		return result.array();
	}
}
