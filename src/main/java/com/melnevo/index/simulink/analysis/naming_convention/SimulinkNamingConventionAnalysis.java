package com.melnevo.index.simulink.analysis.naming_convention;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

/**
 * Checks the names of signals, ports, subsystems and (optionally) library links against the configured naming
 * patterns. Patterns are regular expressions that may use the configured sub expressions (e.g. "$AlphaNum+"); a name
 * must match its pattern completely. The parameters are set by name, as the configuration passes them.
 */
@SimulinkFindingAnalysis(name = "Simulink naming", description = "Violation of the Simulink naming conventions.",
		group = QualityModel.EGroup.NAMING, enablement = EFindingEnablement.OFF)
public class SimulinkNamingConventionAnalysis extends SimulinkFindingAnalysisBase {

	/** The name of the sub expression for system identifiers used by the reference block check. */
	private static final String SYSTEM_SUB_EXPRESSION = "$SYS";

	/** The parameters by name. */
	private final Map<String, String> parameters = new HashMap<>();

	/** The sub expressions by name (starting with "$"), longest names first. */
	private final Map<String, String> subExpressions = new LinkedHashMap<>();

	/** Sets the parameters (as built by the configuration). */
	public void setParameters(Map<String, String> newParameters) {
		parameters.clear();
		parameters.putAll(newParameters);
		subExpressions.clear();
		Map<String, String> expressions = new HashMap<>();
		for (String line : StringUtils.splitLinesAsList(parameters.getOrDefault("Sub Expressions", ""))) {
			String trimmed = line.trim();
			int separator = trimmed.indexOf('=');
			if (trimmed.isEmpty() || trimmed.startsWith("//") || separator <= 0) {
				continue;
			}
			expressions.put(trimmed.substring(0, separator).trim(), trimmed.substring(separator + 1).trim());
		}
		expressions.keySet().stream().sorted((first, second) -> second.length() - first.length())
				.forEach(name -> subExpressions.put(name, expressions.get(name)));
	}

	@Override
	protected void analyzeModel(SimulinkModel model) {
		Set<String> ignoredTypes = Arrays.stream(parameters.getOrDefault("Ignored Block Types", "").split(","))
				.map(String::trim).filter(type -> !type.isEmpty()).collect(Collectors.toSet());
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!SimulinkUtils.isUserVisible(block) || ignoredTypes.contains(block.getType())) {
				continue;
			}
			String patternName = determinePatternName(model, block);
			if (patternName != null) {
				checkName(block, block.getName(), patternName, "Block");
			}
			if (Boolean.parseBoolean(parameters.getOrDefault("Enable checking of reference blocks", "false"))) {
				checkReferenceBlockName(block);
			}
		}
		for (SimulinkLine line : model.getContainedLinesRecursively(true, false)) {
			if (!StringUtils.isEmpty(line.getName()) && line.getSrcPort() != null) {
				checkName(line.getSrcPort().getBlock(), line.getName(), "Signal-Name Pattern", "Signal");
			}
		}
	}

	/** Returns the name of the parameter holding the pattern for the block, or {@code null} if none applies. */
	private @Nullable String determinePatternName(SimulinkModel model, SimulinkBlock block) {
		if (SimulinkUtils.isInport(block) || SimulinkUtils.isOutport(block)) {
			if (block.getParent() == model && !model.isLibrary()) {
				return "Port-Name Pattern (Root Ports)";
			}
			return "Port-Name Pattern (standard)";
		}
		if (!block.isOfType("SubSystem")) {
			return null;
		}
		if (!model.isLibrary()) {
			return "Subsystem Instance Pattern";
		}
		String globalLibraryPathPattern = parameters.get("Global Library Path Pattern");
		if (!StringUtils.isEmpty(globalLibraryPathPattern) && matches(globalLibraryPathPattern, model.getUniformPath())) {
			return "Global Library Subsystem Pattern";
		}
		return "Library Subsystem Pattern";
	}

	/** Reports a finding if the name does not match the pattern in the given parameter. */
	private void checkName(SimulinkBlock block, @Nullable String name, String patternName, String kind) {
		String pattern = parameters.get(patternName);
		if (StringUtils.isEmpty(pattern) || name == null || matches(pattern, name)) {
			return;
		}
		reportFinding(createFindingForBlock(block,
				kind + " name '" + name + "' does not match the " + patternName + " '" + pattern + "'",
				ETrafficLightColor.YELLOW));
	}

	/** A library link must start with the system identifier of the block it links to. */
	private void checkReferenceBlockName(SimulinkBlock block) {
		ReferencedBlockInfo info = block.getReferencedBlockInfo();
		String systemPattern = subExpressions.get(SYSTEM_SUB_EXPRESSION);
		if (info == null || systemPattern == null || block.getName() == null) {
			return;
		}
		String[] parts = SimulinkUtils.splitBlockPath(info.getBlockName());
		Matcher matcher = compile(systemPattern).matcher(parts[parts.length - 1]);
		if (matcher.lookingAt() && !block.getName().startsWith(matcher.group())) {
			reportFinding(createFindingForBlock(block, "Name of reference block '" + block.getName()
					+ "' does not start with the system identifier '" + matcher.group() + "' of "
					+ info.getBlockName(), ETrafficLightColor.YELLOW));
		}
	}

	private boolean matches(String pattern, String text) {
		return compile(expand(pattern)).matcher(text).matches();
	}

	/** Replaces the sub expressions in the pattern by their (grouped) patterns. */
	private String expand(String pattern) {
		String result = pattern;
		for (Map.Entry<String, String> subExpression : subExpressions.entrySet()) {
			result = result.replace(subExpression.getKey(), "(?:" + subExpression.getValue() + ")");
		}
		return result;
	}

	private static Pattern compile(String pattern) {
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid Simulink naming pattern: " + pattern, e);
		}
	}

}
