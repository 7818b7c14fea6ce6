package com.melnevo.index.testgap.dotnet.traces;

import com.melnevo.index.testgap.dotnet.ProfilerIdFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads the traces of the .NET profiler. A trace is a text file of {@code key=value} lines; the relevant ones declare
 * the loaded assemblies ({@code Assembly=<name>:<assembly id>}) and the executed methods
 * ({@code Jitted=<assembly id>:<method token>} and {@code Inlined=<assembly id>:<method token>}). Other lines are
 * ignored.
 */
public final class DotNetTraceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private DotNetTraceUtils() {
		// utility class
	}

	/** Returns the methods executed according to the trace, of the assemblies the filter accepts. */
	public static Set<ProfilerIdFeature> readExecutedMethods(String trace, String fileName,
			Predicate<String> assemblyFilter) {
		Map<String, String> assemblyNamesById = new HashMap<>();
		Map<String, Set<Integer>> methodTokensByAssemblyId = new HashMap<>();
		for (String line : StringUtils.splitLinesAsList(trace)) {
			int separator = line.indexOf('=');
			if (separator < 0) {
				continue;
			}
			String key = line.substring(0, separator).trim();
			String[] value = line.substring(separator + 1).trim().split(":");
			if (value.length != 2) {
				continue;
			}
			switch (key) {
			case "Assembly" -> assemblyNamesById.put(value[1].trim(), value[0].trim());
			case "Jitted", "Inlined" -> {
				try {
					methodTokensByAssemblyId.computeIfAbsent(value[0].trim(), id -> new HashSet<>())
							.add(Integer.parseInt(value[1].trim()));
				} catch (NumberFormatException e) {
					LOGGER.warn("Ignoring invalid method token in line '{}' of trace {}", line, fileName);
				}
			}
			default -> {
				// other lines (e.g. profiler information) carry no coverage
			}
			}
		}

		Set<ProfilerIdFeature> result = new HashSet<>();
		methodTokensByAssemblyId.forEach((assemblyId, methodTokens) -> {
			String assemblyName = assemblyNamesById.get(assemblyId);
			if (assemblyName == null) {
				LOGGER.warn("Ignoring methods of undeclared assembly {} in trace {}", assemblyId, fileName);
				return;
			}
			if (assemblyFilter.test(assemblyName)) {
				methodTokens.forEach(token -> result.add(new ProfilerIdFeature(assemblyName, token)));
			}
		});
		return result;
	}
}
