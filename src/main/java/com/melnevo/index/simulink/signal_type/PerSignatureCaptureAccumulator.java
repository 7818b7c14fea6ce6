package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/**
 * Collects per-usage data-type records of Simulink libraries, keyed by library path and input signature, together
 * with pointers from usage sites to these records.
 *
 * <p>Cap: per-library distinct-signature threshold (default 64). When a library exceeds it, further signatures are
 * not recorded and a single WARN is logged per library.
 */
public class PerSignatureCaptureAccumulator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sentinel for the "disable capture entirely" path: {@link #capture} is guaranteed not to mutate state when this
	 * instance's cap is 0.
	 */
	public static final PerSignatureCaptureAccumulator NO_OP = new PerSignatureCaptureAccumulator(0);

	/** Default per-library distinct-signature threshold. */
	private static final int MAX_SIGNATURES_PER_LIBRARY = 64;

	private final int maxSignaturesPerLibrary;

	private final Map<String, Map<String, SimulinkResolvedDataTypes>> recordsByLibrary = new HashMap<>();
	private final Map<PointerKey, String> pointerSignatures = new HashMap<>();
	private final Set<String> cappedLibrariesWarned = new HashSet<>();

	/**
	 * Production constructor: applies the per-library cap of {@value #MAX_SIGNATURES_PER_LIBRARY}.
	 */
	public PerSignatureCaptureAccumulator() {
		this(MAX_SIGNATURES_PER_LIBRARY);
	}

	private PerSignatureCaptureAccumulator(int maxSignaturesPerLibrary) {
		this.maxSignaturesPerLibrary = maxSignaturesPerLibrary;
	}

	/**
	 * Record a capture: the resolved data types for {@code signatureHash} on {@code libraryPath}, plus the pointer to
	 * it from the (parent, containing-signature, reference-block-id) site. Subsequent captures with the same signature
	 * hash overwrite. When the cap is reached, further captures for unseen signatures on this library are dropped.
	 */
	public void capture(String libraryPath, String signatureHash, SimulinkResolvedDataTypes resolvedDataTypes,
						String parentPath, String containingSignature, String referenceBlockId) {
		// A cap of 0 marks NO_OP, so the shared sentinel never holds any state.
		if (maxSignaturesPerLibrary == 0) {
			return;
		}
		Map<String, SimulinkResolvedDataTypes> recordsBySignature = recordsByLibrary.computeIfAbsent(libraryPath,
				key -> new HashMap<>());
		boolean knownSignature = recordsBySignature.containsKey(signatureHash);
		// Once a library holds the maximum number of distinct signatures, only captures for
		// signatures it already knows are accepted; with the default cap of 64 the 65th new one is
		// dropped.
		if (!knownSignature && recordsBySignature.size() >= maxSignaturesPerLibrary) {
			// Set.add returns false after the first time, so each library is warned about at most
			// once.
			if (cappedLibrariesWarned.add(libraryPath)) {
				LOGGER.warn("Per-usage data-type signature cap ({}) reached for Simulink library {}; falling back to "
						+ "conflated types for additional usage signatures.", maxSignaturesPerLibrary, libraryPath);
			}
			return;
		}
		// A copy is stored so that later changes to the resolver's live types do not change the
		// captured record.
		recordsBySignature.put(signatureHash, copyOf(resolvedDataTypes));
		// A later capture from the same site replaces the pointer, so each site points to at most
		// one signature.
		pointerSignatures.put(new PointerKey(parentPath, containingSignature, referenceBlockId), signatureHash);
	}

	/**
	 * Record a pointer from the (parent, containing-signature, reference-block-id) site to an already-captured
	 * {@code (libraryPath, signatureHash)} pair. Does nothing if no such record was captured.
	 */
	public void capturePointer(String libraryPath, String signatureHash, String parentPath, String containingSignature,
							   String referenceBlockId) {
		if (maxSignaturesPerLibrary == 0) {
			return;
		}
		Map<String, SimulinkResolvedDataTypes> recordsBySignature = recordsByLibrary.get(libraryPath);
		// A pointer is only recorded to a signature that was actually captured, so pointers never
		// refer to a dropped or missing record.
		if (recordsBySignature == null || !recordsBySignature.containsKey(signatureHash)) {
			return;
		}
		pointerSignatures.put(new PointerKey(parentPath, containingSignature, referenceBlockId), signatureHash);
	}

	/**
	 * Returns one record per library and signature pair, in no defined order.
	 */
	public List<SimulinkLibraryContextDataTypeIndex.LibrarySignatureRecord> records() {
		List<SimulinkLibraryContextDataTypeIndex.LibrarySignatureRecord> result = new ArrayList<>();
		recordsByLibrary.forEach((libraryPath, recordsBySignature) ->
				recordsBySignature.forEach((signatureHash, resolvedDataTypes) ->
						result.add(new SimulinkLibraryContextDataTypeIndex.LibrarySignatureRecord(libraryPath,
								signatureHash, resolvedDataTypes))));
		return result;
	}

	/**
	 * Returns one pointer per usage site, in no defined order.
	 */
	public List<SimulinkLibraryContextDataTypeIndex.UsagePointer> pointers() {
		List<SimulinkLibraryContextDataTypeIndex.UsagePointer> result = new ArrayList<>();
		pointerSignatures.forEach((key, signatureHash) ->
				result.add(new SimulinkLibraryContextDataTypeIndex.UsagePointer(key.parentPath(),
						key.containingSignature(), key.referenceBlockId(), signatureHash)));
		return result;
	}

	/**
	 * Copies the resolved information into a new {@link SimulinkResolvedDataTypes}, so later changes to the source do
	 * not affect the captured record.
	 */
	private static SimulinkResolvedDataTypes copyOf(SimulinkResolvedDataTypes source) {
		SimulinkResolvedDataTypes copy = new SimulinkResolvedDataTypes();
		copy.getResolvedInformation().putAll(source.getResolvedInformation());
		return copy;
	}

	private record PointerKey(String parentPath, String containingSignature, String referenceBlockId) {
	}
}
