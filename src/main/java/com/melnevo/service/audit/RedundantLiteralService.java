package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;

/**
 * Determines the redundant string literals of a project, i.e. the literals that occur several times in its files, from
 * the {@link RedundantLiteralIndex} that the redundant literal analysis fills. The query parameters "minLiteral"
 * (minimum length in characters), "minOccurrences" (default 2), "localScopeMetric" (the path whose files are
 * considered), "include-regex" and "exclude-regex" (which the literals must and must not match) select them.
 */
public final class RedundantLiteralService {

	/** The minimum number of occurrences of a redundant literal, unless the query gives another. */
	private static final int DEFAULT_MIN_OCCURRENCES = 2;

	private RedundantLiteralService() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the redundant literals selected by the query, as read with the access option, the most frequent first.
	 * The service info is that of the request.
	 */
	public static List<RedundantLiteralInfo> getRedundantLiterals(HttpQuery query,
			HistoryAccessOption historyAccessOption, ProjectStorageSystem storageSystem,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, BadRequestException {
		int minLiteralLength = query.getIntParameter("minLiteral", 0);
		int minOccurrences = query.getIntParameter("minOccurrences", DEFAULT_MIN_OCCURRENCES);
		Pattern includePattern = compile(query, "include-regex");
		Pattern excludePattern = compile(query, "exclude-regex");
		PairList<String, ArrayList<String>> literalsByPath = storageSystem
				.openProjectIndex(RedundantLiteralIndex.class, historyAccessOption)
				.getEntriesStartingWith(query.getStringParameter("localScopeMetric", ""));

		Map<String, Map<String, Integer>> occurrencesByLiteral = new HashMap<>();
		for (int i = 0; i < literalsByPath.size(); i++) {
			for (String literal : literalsByPath.getSecond(i)) {
				if (literal.length() >= minLiteralLength
						&& (includePattern == null || includePattern.matcher(literal).matches())
						&& (excludePattern == null || !excludePattern.matcher(literal).matches())) {
					occurrencesByLiteral.computeIfAbsent(literal, key -> new HashMap<>())
							.merge(literalsByPath.getFirst(i), 1, Integer::sum);
				}
			}
		}

		List<RedundantLiteralInfo> result = new ArrayList<>();
		occurrencesByLiteral.forEach((literal, occurrences) -> {
			RedundantLiteralInfo info = new RedundantLiteralInfo(literal, occurrences);
			if (info.getOccurrences() >= minOccurrences) {
				result.add(info);
			}
		});
		result.sort(Comparator.comparing(RedundantLiteralInfo::getOccurrences).reversed()
				.thenComparing(RedundantLiteralInfo::literal));
		return result;
	}

	/** Returns the pattern of the query parameter, {@code null} if it is not given. */
	private static @Nullable Pattern compile(HttpQuery query, String parameterName) throws BadRequestException {
		String regex = query.getStringParameter(parameterName);
		if (regex == null || regex.isEmpty()) {
			return null;
		}
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Invalid regular expression in " + parameterName + ": " + regex, e);
		}
	}

	/**
	 * A redundant literal.
	 *
	 * @param literal                  the literal (without quotes)
	 * @param occurrencesByUniformPath the number of its occurrences per file
	 */
	public record RedundantLiteralInfo(String literal, Map<String, Integer> occurrencesByUniformPath) {

		/** Returns the number of its occurrences in all files. */
		public int getOccurrences() {
			return occurrencesByUniformPath.values().stream().mapToInt(Integer::intValue).sum();
		}
	}
}
