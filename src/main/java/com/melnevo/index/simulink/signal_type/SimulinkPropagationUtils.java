package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.simulink.SimulinkBlockPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility functions for Simulink signal propagation indexing. */
public final class SimulinkPropagationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String ROOT_CONTEXT_SIGNATURE = canonicalInputSignature(Collections.emptyMap());

	/**
	 * Separator for signature segments that cannot appear in block ports or data
	 * types.
	 */
	private static final String SIGNATURE_SEPARATOR = "\u0001";

	private static final Comparator<String[]> SIGNATURE_SEGMENT_COMPARATOR = SimulinkPropagationUtils::compareSignatureSegments;

	private SimulinkPropagationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the block referenced by {@code sourceBlock} or the model.
	 *
	 * @param sourceBlock may be null to indicate the model
	 */
	public static @NonNull SimulinkBlock extractReferencedBlock(@NonNull SimulinkModel model,
			@Nullable String sourceBlock) {
		if (sourceBlock == null) {
			return model;
		}
		String[] sourceBlockParts = sourceBlock.split("/");
		if (sourceBlockParts.length <= 1) {
			LOGGER.error(
					"Invalid source block detected (should have at least two parts separated by '/'): " + sourceBlock);
			return model;
		}
		SimulinkBlock parentBlock = model;
		for (int i = 1; i < sourceBlockParts.length; i++) {
			parentBlock = parentBlock.getSubBlock(sourceBlockParts[i]);
			if (parentBlock == null) {
				LOGGER.error("Block with ID " + sourceBlock + " not found in library " + model.getUniformPath()
						+ ". Assuming library root to be referenced.");
				return model;
			}
		}
		return parentBlock;
	}

	/**
	 * Returns an MD5 digest of the canonical input signature built from the given
	 * input data types. The identifier is deterministic for the input data types of
	 * one block.
	 */
	public static String canonicalInputSignature(Map<SimulinkBlockPort, String> inputDataTypes) {
		List<String[]> segments = new ArrayList<>();
		for (Map.Entry<SimulinkBlockPort, String> entry : inputDataTypes.entrySet()) {
			String portNumber = Objects.requireNonNullElse(entry.getKey().block().getParameter("Port"), "1");
			String type = StringUtils.isEmptyOrElse(entry.getValue(), "Unknown").trim();
			segments.add(new String[] { portNumber, type });
		}
		segments.sort(SIGNATURE_SEGMENT_COMPARATOR);

		StringBuilder canonical = new StringBuilder();
		for (String[] segment : segments) {
			if (canonical.length() > 0) {
				canonical.append(SIGNATURE_SEPARATOR);
			}
			canonical.append(segment[0]).append(SIGNATURE_SEPARATOR).append(segment[1]);
		}
		return Digester.createMD5Digest(canonical.toString());
	}

	/**
	 * Port segments sort by numeric port value, therefore "2" sorts before "10".
	 *
	 * <p>
	 * Values that cannot be parsed sort after parsed ones.
	 */
	@VisibleForTesting
	static int compareSignatureSegments(String[] left, String[] right) {
		Integer leftPort = tryParsePort(left[0]);
		Integer rightPort = tryParsePort(right[0]);
		if ((leftPort == null) != (rightPort == null)) {
			return leftPort == null ? 1 : -1;
		}
		if (leftPort != null && !leftPort.equals(rightPort)) {
			return Integer.compare(leftPort, rightPort);
		}
		int portComparison = left[0].compareTo(right[0]);
		if (portComparison != 0) {
			return portComparison;
		}
		return left[1].compareTo(right[1]);
	}

	private static @Nullable Integer tryParsePort(String portNumber) {
		try {
			return Integer.valueOf(portNumber);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
