package com.melnevo.service.badge;

import com.melnevo.service.framework.badge.SvgUtils;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/** Base class for the badge creation */
public abstract class BadgeCreatorBase<T> {

	/** Matches the velocity-like ${...} patterns in the SVG badge template. */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	/** The filename of the <em>info badge</em> template. */
	private static final String INFO_BADGE_TEMPLATE_FILENAME = "info-badge-template.svg";

	/** Font used in the badges */
	private static final Font FONT = SvgUtils.determineFont();

	/**
	 * Caches the SVG Badge templates. The key of this map is the filename of
	 * the template.
	 */
	private static final Map<String, String> CACHED_SVG_TEMPLATES = new HashMap<>();

	/** Creates a badge from the template and sets the parameters. */
	protected String createBadge(String templateFilename, Map<String, String> placeholders)
			throws InternalServiceException {
		return replacePlaceholders(getSvgTemplate(templateFilename), placeholders);
	}

	/**
	 * Reads the SVG template from the given filename.
	 * 
	 * <p>
	 * <b>Note:</b> This method caches the SVG data in {@link #CACHED_SVG_TEMPLATES}.
	 * 
	 * @param templateFilename the filename of the SVG template. The path to the template must be relative to this
	 *                         class.
	 */
	private static String getSvgTemplate(String templateFilename) throws InternalServiceException {
		// Loading and insertion happen under the lock, so a template is read from the classpath at
		// most once. A failed load caches nothing and is retried on the next call.
		synchronized (CACHED_SVG_TEMPLATES) {
			if (!CACHED_SVG_TEMPLATES.containsKey(templateFilename)) {
				String templateSvg;
				try {
					templateSvg = Resource.of(BadgeCreatorBase.class, templateFilename).getContent();
				} catch (ResourceException e) {
					throw new InternalServiceException("Could not load SVG template file.", e);
				}
				CACHED_SVG_TEMPLATES.put(templateFilename, templateSvg);
			}
			// Read inside the lock so it cannot race with a concurrent insertion; the entry is
			// present here because it was put above, and entries are never removed.
			return CACHED_SVG_TEMPLATES.get(templateFilename);
		}
	}

	/**
	 * Replaces the placeholders in the template with the values of the given
	 * map.
	 * 
	 * <p>
	 * Placeholders need to be in the format: <code>${NAME}</code>, where
	 * <code>NAME</code> is the key value in the map.
	 * </p>
	 *
	 * @throws IllegalStateException if a template variable could not be replaced
	 */
	protected static String replacePlaceholders(String svgTemplate, Map<String, String> replacements) {
		// The reluctant group stops at the first closing brace, so "${a}${b}" yields the two names
		// "a" and "b" instead of one.
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(svgTemplate);

		StringBuffer buffer = new StringBuffer();
		Set<String> successfulReplacements = new HashSet<>();
		while (matcher.find()) {
			// Placeholders without a map entry are replaced by the empty string instead of
			// failing; only the opposite case, a map key that never occurs in the template, raises
			// the exception below.
			String replacement = "";
			String templateVariableName = matcher.group(1);
			if (replacements.containsKey(templateVariableName)) {
				replacement = replacements.get(templateVariableName);
				successfulReplacements.add(templateVariableName);
			}
			// appendReplacement treats '$' and '\' in the replacement as group references and
			// escapes, so the value is quoted to be copied literally.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}

		// Comparing sizes works because successfulReplacements only ever holds keys taken from the
		// map. A key that appears several times in the template is counted once.
		if (replacements.size() != successfulReplacements.size()) {
			String missingTemplateVariables = replacements.keySet().stream().filter(element -> !successfulReplacements.contains(element))
					.collect(Collectors.joining(", "));
			throw new IllegalStateException(
					"Could not replace [" + missingTemplateVariables + "] of " + replacements.size() + " template replacements.");
		}

		// Runs only after the check passes, so a failing call never produces partial output.
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/** Computes the width of the given text when rendered in the badge font. */
	protected static int computeTextWidth(String text) {
		// Identity transform with antialiasing and fractional metrics on; the bounds are rounded
		// up so text is never clipped. For example, a width of 37.2 becomes 38.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(),
				true, true);
		Rectangle2D textRectangle = FONT.getStringBounds(text, frc);

		return (int) Math.ceil(textRectangle.getWidth());
	}

	/** Returns the SVG path of a rectangle of height 20 at the given x position. */
	protected static String svgRectanglePath(int startX, int width) {
		// Example: startX 10, width 30 gives "M10 0 h30 v20 h-30 z", a closed 30 by 20 rectangle.
		return "M" + startX + " 0 h" + width + " v20 h-" + width + " z";
	}

	/**
	 * Creates an <em>not authorized badge</em> response.
	 */
	public static HttpResult createUnauthorizedBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Not Authorized", "orange"), 403);
	}

	/**
	 * Creates an <em>error badge</em> response.
	 */
	public static HttpResult createErrorBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Error", "red"), 500);
	}

	/**
	 * Creates an <em>not found badge</em> response.
	 */
	public static HttpResult createUnknownIssueBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Unknown Issue", "orange"), 404);
	}
	
	/**
	 * Creates an <em>Access Denied badge</em> response.
	 */
	public static HttpResult createInsufficientRightsBadgeResponse() throws InternalServiceException {
		return createBadgeResponse(getInfoBadge("Scant Access", "red"), 403);
	}
	
	private static HttpResult createBadgeResponse(String badgeSvg, int httpStatusCode) {
		return new HttpResult(EMimeType.SVG, badgeSvg).createWithStatusCode(httpStatusCode);
	}

	/**
	 * Creates an <em>info badge</em> with the given parameters.
	 */
	private static String getInfoBadge(String text, String color) throws InternalServiceException {
		Map<String, String> replacements = new HashMap<>();
		String svg = getSvgTemplate(INFO_BADGE_TEMPLATE_FILENAME);
		replacements.put("text", text);
		replacements.put("color", color);
		return replacePlaceholders(svg, replacements);
	}

}
