package com.melnevo.index.code_clones.detection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.digest.MD5Digest;

import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.CloneComponentHelper;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

/**
 * Index-based clone detection: finds the clones of the given files from the chunk indexes. Runs of consecutive chunks
 * of a file that equal runs of consecutive chunks of another (or the same) file are clones; all clones of the same
 * region of the file form a clone class. With gaps, runs of the same files separated by small gaps are merged.
 */
public class CloneDetector {

	/** The maximal size of a gap (in units) between merged runs. */
	private static final int MAX_GAP_UNITS = 3;

	private final CloneChunkByPathIndex byPathIndex;

	private final CloneChunkByHashIndex byHashIndex;

	public CloneDetector(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex) {
		this.byPathIndex = byPathIndex;
		this.byHashIndex = byHashIndex;
	}

	/** Reports the clone classes of the files with clones of at least the minimal length (in units). */
	public void reportClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			boolean allowGaps) throws StorageException {
		int chunkLength = byPathIndex.getChunkLength();
		if (chunkLength <= 0) {
			return;
		}
		for (String uniformPath : uniformPaths) {
			List<Run> runs = findRuns(uniformPath, chunkLength, null);
			if (allowGaps) {
				runs = mergeRunsWithGaps(runs, chunkStarts(uniformPath, runs));
			}
			reportCloneClasses(runs, reporter, minLength, null);
		}
	}

	/**
	 * Reports the clone classes of the files whose clones all lie in the same architecture component as the file.
	 * The clones are assigned their component.
	 */
	public void reportIntraComponentClones(List<String> uniformPaths, CloneComponentHelper componentHelper,
			ICloneClassReporter reporter, int minLength) throws StorageException {
		int chunkLength = byPathIndex.getChunkLength();
		if (chunkLength <= 0) {
			return;
		}
		for (String uniformPath : uniformPaths) {
			List<Run> runs = findRuns(uniformPath, chunkLength, componentHelper);
			reportCloneClasses(runs, reporter, minLength, componentHelper);
		}
	}

	/**
	 * Finds the maximal runs of chunks the file shares with other regions. With a component helper, only runs with
	 * files in a common component are kept (and get that component).
	 */
	private List<Run> findRuns(String uniformPath, int chunkLength, @Nullable CloneComponentHelper componentHelper)
			throws StorageException {
		List<CloneChunk> fileChunks = new ArrayList<>(byPathIndex.getChunksForElements(List.of(uniformPath)).get(0));
		if (fileChunks.isEmpty()) {
			return new ArrayList<>();
		}
		fileChunks.sort(Comparator.comparingInt(CloneChunk::getFirstUnitIndex));
		List<MD5Digest> hashes = new ArrayList<>(new LinkedHashSet<>(fileChunks.stream().map(CloneChunk::getChunkHash)
				.toList()));
		List<CloneChunkList> chunksByHashList = byHashIndex.getChunksForHashes(hashes);
		Map<MD5Digest, CloneChunkList> chunksByHash = new HashMap<>();
		for (int i = 0; i < hashes.size(); i++) {
			chunksByHash.put(hashes.get(i), chunksByHashList.get(i));
		}

		TypeToComponentMapper.MappingResult componentMapping = null;
		if (componentHelper != null) {
			List<CloneChunk> allChunks = new ArrayList<>(fileChunks);
			chunksByHash.values().forEach(allChunks::addAll);
			componentMapping = componentHelper.getComponentMappingForChunks(allChunks);
		}

		List<Run> finished = new ArrayList<>();
		Map<RunKey, Run> active = new HashMap<>();
		for (CloneChunk chunk : fileChunks) {
			Map<RunKey, Run> next = new HashMap<>();
			for (CloneChunk partner : chunksByHash.getOrDefault(chunk.getChunkHash(), new CloneChunkList())) {
				if (partner.getOriginId().equals(uniformPath)
						&& partner.getFirstUnitIndex() == chunk.getFirstUnitIndex()) {
					continue;
				}
				RunKey key = new RunKey(partner.getOriginId(), partner.getFirstUnitIndex() - chunk.getFirstUnitIndex());
				Run run = active.get(key);
				if (run != null && run.fileEnd.getFirstUnitIndex() == chunk.getFirstUnitIndex() - 1
						&& run.partnerEnd.getFirstUnitIndex() == partner.getFirstUnitIndex() - 1) {
					run.fileEnd = chunk;
					run.partnerEnd = partner;
				} else {
					// a previous run of the key (if any) is finished below
					run = new Run(chunk, partner, chunkLength);
				}
				next.put(key, run);
			}
			for (Map.Entry<RunKey, Run> entry : active.entrySet()) {
				if (next.get(entry.getKey()) != entry.getValue()) {
					finished.add(entry.getValue());
				}
			}
			active = next;
		}
		finished.addAll(active.values());

		if (componentMapping == null) {
			return finished;
		}
		List<Run> intraComponentRuns = new ArrayList<>();
		Set<String> fileComponents = componentNames(componentMapping, uniformPath);
		for (Run run : finished) {
			Set<String> common = new TreeSet<>(fileComponents);
			common.retainAll(componentNames(componentMapping, run.partnerStart.getOriginId()));
			if (!common.isEmpty()) {
				run.component = common.iterator().next();
				intraComponentRuns.add(run);
			}
		}
		return intraComponentRuns;
	}

	private static Set<String> componentNames(TypeToComponentMapper.MappingResult mapping, String uniformPath) {
		Set<String> names = new TreeSet<>();
		for (ComponentNode component : mapping.getMappedComponentsForType(uniformPath)) {
			names.add(component.getName());
		}
		return names;
	}

	/** Returns the first unit indexes of the chunks of the file and of the partners of the runs, by path. */
	private Map<String, Set<Integer>> chunkStarts(String uniformPath, List<Run> runs) throws StorageException {
		Set<String> paths = new LinkedHashSet<>(List.of(uniformPath));
		runs.forEach(run -> paths.add(run.partnerStart.getOriginId()));
		List<String> pathList = new ArrayList<>(paths);
		List<CloneChunkList> chunkLists = byPathIndex.getChunksForElements(pathList);
		Map<String, Set<Integer>> chunkStarts = new HashMap<>();
		for (int i = 0; i < pathList.size(); i++) {
			chunkStarts.put(pathList.get(i), chunkLists.get(i).stream().map(CloneChunk::getFirstUnitIndex)
					.collect(Collectors.toSet()));
		}
		return chunkStarts;
	}

	/**
	 * Merges runs of the same partner separated by small gaps in both regions (a run with the latest merged run it
	 * follows closely, so that short runs of repeated statements in between do not prevent the merge). A gap holding
	 * a block boundary (a synthetic unit, which no chunk contains) is no gap: clones stay within top-level blocks.
	 */
	private static List<Run> mergeRunsWithGaps(List<Run> runs, Map<String, Set<Integer>> chunkStarts) {
		Map<String, List<Run>> runsByPartner = new LinkedHashMap<>();
		for (Run run : runs) {
			runsByPartner.computeIfAbsent(run.partnerStart.getOriginId(), origin -> new ArrayList<>()).add(run);
		}
		List<Run> result = new ArrayList<>();
		for (List<Run> partnerRuns : runsByPartner.values()) {
			partnerRuns.sort(Comparator.comparingInt(Run::fileStartUnit).thenComparingInt(Run::partnerStartUnit));
			List<Run> merged = new ArrayList<>();
			for (Run run : partnerRuns) {
				Run previous = merged.reversed().stream().filter(candidate -> canMerge(candidate, run, chunkStarts))
						.findFirst().orElse(null);
				if (previous != null) {
					previous.fileEnd = run.fileEnd;
					previous.partnerEnd = run.partnerEnd;
					previous.gaps += run.gaps + 1;
				} else {
					merged.add(run);
				}
			}
			result.addAll(merged);
		}
		return result;
	}

	private static boolean canMerge(Run first, Run second, Map<String, Set<Integer>> chunkStarts) {
		int fileGap = second.fileStartUnit() - first.fileEndUnit() - 1;
		int partnerGap = second.partnerStartUnit() - first.partnerEndUnit() - 1;
		return fileGap >= 0 && partnerGap >= 0 && fileGap <= MAX_GAP_UNITS && partnerGap <= MAX_GAP_UNITS
				&& (fileGap > 0 || partnerGap > 0)
				&& isWithoutBoundary(chunkStarts.get(first.fileStart.getOriginId()), first.fileEnd, second.fileStart)
				&& isWithoutBoundary(chunkStarts.get(first.partnerStart.getOriginId()), first.partnerEnd,
						second.partnerStart);
	}

	/** Whether all chunks between the two chunks of a file exist, i.e. no synthetic unit lies between them. */
	private static boolean isWithoutBoundary(Set<Integer> chunkStarts, CloneChunk end, CloneChunk start) {
		return IntStream.range(end.getFirstUnitIndex() + 1, start.getFirstUnitIndex()).allMatch(chunkStarts::contains);
	}

	/** Groups the runs by the region of the file and reports each group of sufficient length as clone class. */
	private static void reportCloneClasses(List<Run> runs, ICloneClassReporter reporter, int minLength,
			@Nullable CloneComponentHelper componentHelper) throws StorageException {
		Map<String, List<Run>> runsByFileRegion = new LinkedHashMap<>();
		for (Run run : runs) {
			if (run.fileLength() < minLength && run.partnerLength() < minLength) {
				continue;
			}
			String key = run.fileStartUnit() + ":" + run.fileEndUnit() + ":" + Objects.toString(run.component, "");
			runsByFileRegion.computeIfAbsent(key, k -> new ArrayList<>()).add(run);
		}
		for (List<Run> group : runsByFileRegion.values()) {
			Run first = group.get(0);
			Map<String, Run> partnersByRegion = new LinkedHashMap<>();
			for (Run run : group) {
				partnersByRegion.putIfAbsent(run.partnerStart.getOriginId() + ":" + run.partnerStartUnit() + ":"
						+ run.partnerEndUnit(), run);
			}
			int numberOfClones = partnersByRegion.size() + 1;
			int normalizedLength = Math.min(first.fileLength(),
					partnersByRegion.values().stream().mapToInt(Run::partnerLength).min().orElse(first.fileLength()));
			if (normalizedLength < minLength || !reporter.shouldReport(normalizedLength, numberOfClones)) {
				continue;
			}
			CloneClass cloneClass = new CloneClass(normalizedLength);
			int maxGaps = group.stream().mapToInt(run -> run.gaps).max().orElse(0);
			Clone fileClone = createClone(first.fileStart, first.fileEnd, first.fileLength(), maxGaps);
			fileClone.setComponent(first.component);
			cloneClass.add(fileClone);
			for (Run run : partnersByRegion.values()) {
				Clone partnerClone = createClone(run.partnerStart, run.partnerEnd, run.partnerLength(), run.gaps);
				partnerClone.setComponent(run.component);
				cloneClass.add(partnerClone);
			}
			reporter.report(cloneClass);
		}
	}

	private static Clone createClone(CloneChunk start, CloneChunk end, int lengthInUnits, int gaps) {
		TextRegionLocation location = new TextRegionLocation(start.getOriginId(), start.getRawStartOffset(),
				Math.max(start.getRawStartOffset(), end.getRawEndOffset() - 1), start.getRawStartLine(),
				Math.max(start.getRawStartLine(), end.getRawEndLine() - 1));
		return new Clone(location, start.getFirstUnitIndex(), lengthInUnits, gaps);
	}

	/** Identifies a run by the partner's origin and the unit offset between the regions. */
	private record RunKey(String partnerOrigin, int unitOffset) {
	}

	/** A run of equal consecutive chunks of the file and a partner region. */
	private static final class Run {

		private final CloneChunk fileStart;

		private CloneChunk fileEnd;

		private final CloneChunk partnerStart;

		private CloneChunk partnerEnd;

		private final int chunkLength;

		private int gaps = 0;

		private @Nullable String component;

		private Run(CloneChunk fileChunk, CloneChunk partnerChunk, int chunkLength) {
			this.fileStart = fileChunk;
			this.fileEnd = fileChunk;
			this.partnerStart = partnerChunk;
			this.partnerEnd = partnerChunk;
			this.chunkLength = chunkLength;
		}

		private int fileStartUnit() {
			return fileStart.getFirstUnitIndex();
		}

		private int fileEndUnit() {
			return fileEnd.getFirstUnitIndex() + chunkLength - 1;
		}

		private int partnerStartUnit() {
			return partnerStart.getFirstUnitIndex();
		}

		private int partnerEndUnit() {
			return partnerEnd.getFirstUnitIndex() + chunkLength - 1;
		}

		private int fileLength() {
			return fileEndUnit() - fileStartUnit() + 1;
		}

		private int partnerLength() {
			return partnerEndUnit() - partnerStartUnit() + 1;
		}
	}
}
