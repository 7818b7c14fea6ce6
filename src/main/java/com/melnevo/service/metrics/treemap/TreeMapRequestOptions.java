package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.Color;
import java.util.EnumSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.core.HttpQuery;

/**
 * Options for configuring the display of a metric treemap, such as metric indices, color, included or excluded files.
 */
public class TreeMapRequestOptions {

	/** The default color used if neither a color nor a color metric is given. */
	protected static final Color DEFAULT_COLOR = Color.blue;
	/** Description of the included file pattern parameter. */
	public static final String INCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths have to match to be displayed.";
	/** Description of the excluded file pattern parameter. */
	public static final String EXCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths may not match to be displayed.";
	/**
	 * The name of the parameter used to pass the index for the metric used to determine the area of the displayed
	 * nodes.
	 */
	public static final String AREA_METRIC_PARAMETER = "area-metric";
	/** The description of the parameter used to pass the metric index for coloring. */
	public static final String COLOR_METRIC_DESCRIPTION = "The index for the metric used to determine the color of the displayed nodes.";

	/** The description of the parameter used to pass the color for numeric metrics. */
	public static final String COLOR_DESCRIPTION = "The color used for numeric metrics as a 24-bit RGB int (e.g. 0x00ff00 is full green).";

	/**
	 * The name of the parameter used to pass the index for the metric used to determine the color of the displayed
	 * nodes.
	 */
	public static final String COLOR_METRIC_PARAMETER = "color-metric";

	/** The name of the parameter used to pass the minimal value used for coloring. */
	public static final String MIN_VALUE_PARAMETER = "min-value-for-color";

	/** The name of the parameter used to pass the maximal value used for coloring. */
	public static final String MAX_VALUE_PARAMETER = "max-value-for-color";

	/** The name of the parameter used to pass the color for numeric metrics. */
	public static final String COLOR_PARAMETER = "color";

	/** The description of the parameter used to pass the metric index for sizing. */
	public static final String AREA_METRIC_DESCRIPTION = "The index for the metric used to determine the area of the displayed nodes.";

	/** The name of the parameter used to pass the regexes for included file pattern. */
	public static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

	/** The name of the parameter used to pass the regexes for excluded file patterns. */
	public static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

	/** The default for the included pattern parameter. */
	static final String DEFAULT_INCLUDE_PATTERN_STRING = ".*";

	/** The index of the area metric. */
	@QueryParam(AREA_METRIC_PARAMETER)
	@Parameter(description = AREA_METRIC_DESCRIPTION)
	@DefaultValue("-1")
	public int areaMetricIndex;

	/** The index of the color metric. */
	@QueryParam(COLOR_METRIC_PARAMETER)
	@Parameter(description = COLOR_METRIC_DESCRIPTION)
	@DefaultValue("-1")
	public int colorMetricIndex;

	/** The minimal value used to determine the color of a node, -1 if unset. */
	@QueryParam(MIN_VALUE_PARAMETER)
	@DefaultValue("-1")
	public double specifiedMinValue;

	/** The maximal value used to determine the color of a node, -1 if unset. */
	@QueryParam(MAX_VALUE_PARAMETER)
	@DefaultValue("-1")
	public double specifiedMaxValue;

	/** The parameter used to pass the color for numeric metrics. */
	@QueryParam(COLOR_PARAMETER)
	@DefaultValue("-1")
	private int baseColorValue;

	/** The parameter used to pass the regexes for included file patterns. */
	@QueryParam(INCLUDED_FILES_PARAMETER)
	@Parameter(description = INCLUDED_FILES_DESCRIPTION)
	@DefaultValue(DEFAULT_INCLUDE_PATTERN_STRING)
	private String[] includePatternStrings;

	/** The parameter used to pass the regexes for excluded file patterns. */
	@QueryParam(EXCLUDED_FILES_PARAMETER)
	@Parameter(description = EXCLUDED_FILES_DESCRIPTION)
	private String[] excludePatternStrings;

	/** The default value to use for the color metric. */
	public Object colorMetricDefaultValue;

	/** The base color used by the metric coloring algorithm. */
	public Color baseColor;

	/** Regex pattern that matched files have to match. */
	public Pattern includePattern;

	/** Regex pattern that matched files may not match. */
	public Pattern excludePattern;

	/** Validates the options, initializes the colors and compiles the file patterns. */
	public void postProcess(MetricDirectorySchema schema, boolean isColorMetricRequired)
			throws InternalServerErrorException {
		// Order matters: validation rejects a non-numeric area metric before any color or pattern
		// work is done, and compilation runs last so that its failure surfaces only for otherwise
		// valid options.
		validate(schema);
		initColors(schema, isColorMetricRequired);
		compilePatterns();
	}

	private void initColors(MetricDirectorySchema schema, boolean isColorMetricRequired) {
		colorMetricDefaultValue = initColorDefault(schema, colorMetricIndex, isColorMetricRequired);
		baseColor = initBaseColor(schema, colorMetricIndex);
	}

	private void compilePatterns() throws InternalServerErrorException {
		includePattern = compileFilePattern(includePatternStrings);
		excludePattern = compileFilePattern(excludePatternStrings);
	}

	/** Validates the given metric directory schema. */
	private void validate(MetricDirectorySchema schema) {
		// An area index of -1 (unset) is passed to the schema unchecked, so the outcome for a
		// missing area metric depends on MetricDirectorySchema.getEntry.
		if (schema.getEntry(areaMetricIndex).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Area metric is not numeric");
		}
	}

	/** Creates a {@link TreeMapRequestOptions} from a given {@link HttpQuery}. */
	public static TreeMapRequestOptions createTreemapRequestOptions(HttpQuery query, MetricDirectorySchema schema,
			boolean isColorMetricRequired) throws org.solmerio.engine.service.error.BadRequestException {
		TreeMapRequestOptions treeMapParams = new TreeMapRequestOptions();

		// -1 is the sentinel for "not given" that initColorDefault and initBaseColor test for.
		treeMapParams.areaMetricIndex = query.getIntParameter(AREA_METRIC_PARAMETER, -1);

		treeMapParams.colorMetricIndex = query.getIntParameter(COLOR_METRIC_PARAMETER, -1);

		treeMapParams.baseColorValue = query.getIntParameter(COLOR_PARAMETER, -1);

		// -1 means no explicit bound, so a real bound of -1 cannot be requested.
		treeMapParams.specifiedMinValue = query.getDoubleParameter(MIN_VALUE_PARAMETER, -1);
		treeMapParams.specifiedMaxValue = query.getDoubleParameter(MAX_VALUE_PARAMETER, -1);
		treeMapParams.includePatternStrings = query.getParameters().get(INCLUDED_FILES_PARAMETER);
		treeMapParams.excludePatternStrings = query.getParameters().get(EXCLUDED_FILES_PARAMETER);
		// Only the include list gets a default. A missing exclude list stays null, so no exclude
		// pattern is compiled.
		if (treeMapParams.includePatternStrings == null) {
			treeMapParams.includePatternStrings = new String[] { DEFAULT_INCLUDE_PATTERN_STRING };
		}

		treeMapParams.postProcess(schema, isColorMetricRequired);

		return treeMapParams;
	}

	/** Completes the given {@link TreeMapRequestOptions} and processes them against the schema. */
	public static TreeMapRequestOptions createTreemapRequestOptions(TreeMapRequestOptions treeMapParams,
			MetricDirectorySchema schema, boolean isColorMetricRequired) {
		if (treeMapParams.includePatternStrings == null) {
			treeMapParams.includePatternStrings = new String[] { DEFAULT_INCLUDE_PATTERN_STRING };
		}

		treeMapParams.postProcess(schema, isColorMetricRequired);

		return treeMapParams;
	}

	/** Sets the base color of a treemap. */
	private Color initBaseColor(MetricDirectorySchema schema, int colorMetricIndex) {
		// -1 as a 24-bit RGB int would be white, so the sentinel is checked before the parsed
		// color is used.
		Color baseColor = new Color(baseColorValue);
		if (baseColorValue == -1) {
			// With a color metric the metric's own default color wins; otherwise the fixed blue is
			// used.
			if (colorMetricIndex != -1) {
				baseColor = MetricNames.getDefaultColor(schema.getEntry(colorMetricIndex).getName());
			} else {
				baseColor = DEFAULT_COLOR;
			}
		}
		return baseColor;
	}

	/** Gets the color metric default value. */
	private static Object initColorDefault(MetricDirectorySchema schema, int colorMetricIndex,
			boolean isColorMetricRequired) {
		Object colorMetricDefaultValue = null;
		// Without a color metric the default value stays null, unless the caller requires one, in
		// which case the request is rejected.
		if (colorMetricIndex != -1) {
			assertColorMetricTypeSupported(schema, colorMetricIndex);
			colorMetricDefaultValue = schema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
		} else if (isColorMetricRequired) {
			throw new BadRequestException("Color metric required but not specified");
		}
		return colorMetricDefaultValue;
	}

	/**
	 * Compiles the given file patterns into regexes. If compilation fails, the request is terminated since the client
	 * is supposed to always provide valid parameters.
	 * 
	 * @return The compiled patterns. Null if no patterns are given.
	 */
	private static Pattern compileFilePattern(String[] patternStrings) throws InternalServerErrorException {
		// A null array means the filter is absent: the pattern stays null and this filter does not
		// apply.
		if (patternStrings == null) {
			return null;
		}

		try {
			return Pattern.compile(concatRegexesWithOr(patternStrings));
		} catch (PatternSyntaxException exception) {
			// Invalid user regexes are reported as a server error rather than a bad request,
			// because clients are expected to send valid patterns.
			throw new InternalServerErrorException("Invalid regular expression used in parameters.", exception);
		}
	}

	/**
	 * Concatenates the given regular expressions with an OR. The individual patterns are wrapped in parentheses to
	 * prevent any (mis-)interpretation of a pattern with an OR.
	 */
	private static String concatRegexesWithOr(String[] regexes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < regexes.length; i++) {
			if (i > 0) {
				builder.append("|");
			}
			// Example: ["a|b", "c"] becomes "(a|b)|(c)". Without the parentheses, alternations
			// inside one regex would mix with the joining OR.
			builder.append("(").append(regexes[i]).append(")");
		}
		return builder.toString();
	}

	/** Checks if the metric type is supported for color metric. */
	private static void assertColorMetricTypeSupported(MetricDirectorySchema schema, int colorMetricIndex) {
		// Only assessment, numeric and timestamp metrics can drive coloring. Any other type is
		// rejected as a bad request.
		EMetricValueType valueType = schema.getEntry(colorMetricIndex).getValueType();
		if (!EnumSet.of(EMetricValueType.ASSESSMENT, EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP)
				.contains(valueType)) {
			throw new BadRequestException("Unsupported metric type for color metric: " + valueType);
		}
	}
}
