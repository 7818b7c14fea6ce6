package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.EBindingDirection;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.ECallKind;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodInfo.ParameterInfo;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts the procedures of an ABAP file with their signatures and control flow graphs. Parameters of function
 * modules are read from their head or from the interface comment ({@code *"} lines) before their first statement. A
 * function module whose parameters (apart from tables) are all passed by value is taken as remote-enabled, since
 * remote function calls require this.
 */
public final class AbapMethodExtractor {

	/** A section line of the interface comment of a function module. */
	private static final Pattern COMMENT_SECTION = Pattern
			.compile("^\\*\"\\s*(IMPORTING|EXPORTING|CHANGING|TABLES|EXCEPTIONS)\\b", Pattern.CASE_INSENSITIVE);

	/** A parameter line of the interface comment of a function module. */
	private static final Pattern COMMENT_PARAMETER = Pattern
			.compile("^\\*\"\\s*(?:(VALUE|REFERENCE)\\()?([A-Za-z_/][\\w/]*)", Pattern.CASE_INSENSITIVE);

	private AbapMethodExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * A procedure with its control flow graph.
	 */
	public record ExtractedMethod(MethodInfo info, ControlFlowGraph graph) {
	}

	/** Returns the procedures of the ABAP file. */
	public static List<ExtractedMethod> extract(TokenElementInfo element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null || element.getLanguage() != ELanguage.ABAP) {
			return List.of();
		}
		AbapDataFlowHeuristic heuristic = new AbapDataFlowHeuristic(entities);
		StringOffsetTransformer transformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter lines = new LineOffsetConverter(element.getText());
		List<ExtractedMethod> result = new ArrayList<>();
		for (ControlFlowGraph graph : CFGConstructor.getControlFlowGraphs(ELanguage.ABAP, element.getUniformPath(),
				entities, false)) {
			ShallowEntity entity = graph.getEntities().getFirst();
			ECallKind kind = switch (entity.getSubtype()) {
			case "method" -> ECallKind.METHOD;
			case "form" -> ECallKind.FORM;
			case "function" -> ECallKind.FUNCTION;
			default -> null;
			};
			List<ParameterInfo> parameters = new ArrayList<>(heuristic.getParameters(entity).stream()
					.map(parameter -> new ParameterInfo(heuristic.normalizeVariable(parameter.name()),
							parameter.direction(), parameter.returning(), parameter.byValue(), parameter.table()))
					.toList());
			if (kind == ECallKind.FUNCTION) {
				parameters.addAll(parseInterfaceComment(element, entity, transformer));
			}
			boolean rfcEnabled = kind == ECallKind.FUNCTION && parameters.stream().anyMatch(ParameterInfo::byValue)
					&& parameters.stream().allMatch(parameter -> parameter.byValue() || parameter.table());
			String className = kind == ECallKind.METHOD && entity.getParent() != null
					&& entity.getParent().getName() != null ? entity.getParent().getName().toLowerCase(Locale.ROOT)
							: null;
			// an event block is named by its keywords; the implicit START-OF-SELECTION has no head, its first statement
			// locates it
			String name = "event".equals(entity.getSubtype()) ? entity.getName().toLowerCase(Locale.ROOT)
					: AbapDataFlowHeuristic.getProcedureName(entity);
			List<IToken> head = entity.ownStartTokens().isEmpty() ? entity.getChildren().getFirst().ownStartTokens()
					: entity.ownStartTokens();
			MethodInfo info = new MethodInfo(element.getUniformPath(), name, className, kind, parameters, rfcEnabled,
					TaintAnalysisUtils.createLocationForTokens(head, element, transformer, lines));
			result.add(new ExtractedMethod(info, graph));
		}
		return result;
	}

	/** Parses the parameters of the interface comment between the head and the first statement of a function. */
	private static List<ParameterInfo> parseInterfaceComment(TokenElementInfo element, ShallowEntity function,
			StringOffsetTransformer transformer) {
		int start = transformer.getUnfilteredOffset(function.getStartOffset());
		int end = transformer.getUnfilteredOffset(function.hasChildren()
				? function.getChildren().getFirst().getStartOffset() : function.getEndOffset());
		List<ParameterInfo> result = new ArrayList<>();
		EBindingDirection direction = null;
		boolean table = false;
		for (String line : element.getText().substring(start, Math.max(start, end)).split("\n")) {
			line = line.strip();
			Matcher section = COMMENT_SECTION.matcher(line);
			Matcher parameter = COMMENT_PARAMETER.matcher(line);
			if (section.find()) {
				table = section.group(1).equalsIgnoreCase("TABLES");
				direction = switch (section.group(1).toUpperCase(Locale.ROOT)) {
				case "IMPORTING" -> EBindingDirection.IN;
				case "EXPORTING" -> EBindingDirection.OUT;
				case "CHANGING", "TABLES" -> EBindingDirection.IN_OUT;
				default -> null;
				};
			} else if (direction != null && parameter.find()) {
				result.add(new ParameterInfo(parameter.group(2).toLowerCase(Locale.ROOT), direction, false,
						"VALUE".equalsIgnoreCase(parameter.group(1)), table));
			}
		}
		return result;
	}
}
