package com.melnevo.service.merge_request.critical_change;

import com.melnevo.service.badge.CriticalChangeBadgeQueryParams;
import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

import jakarta.ws.rs.BadRequestException;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates the static badge of a critical change in a merge request (see the critical change badges configured at the
 * repository connector): a title segment and a text segment in the configured color. The tooltip is shown on both
 * segments; if a link is given, the badge links to it when the SVG is opened directly.
 */
public class MergeRequestCriticalChangeBadgeCreator {

	/** Accepted colors: hex colors (#rgb, #rgba, #rrggbb, #rrggbbaa) and CSS color names. */
	private static final Pattern COLOR_PATTERN = Pattern.compile("#(?:[0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})|[a-zA-Z]+");

	/** Links are only embedded for these schemes. */
	private static final Pattern LINK_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

	private final String title;
	private final String text;
	private final String color;
	private final @Nullable String tooltip;
	private final @Nullable String link;

	/** Constructor. */
	public MergeRequestCriticalChangeBadgeCreator(CriticalChangeBadgeQueryParams queryParams) {
		this.title = StringUtils.emptyIfNull(queryParams.getBadgeTitle());
		this.text = StringUtils.emptyIfNull(queryParams.getBadgeText());
		this.color = StringUtils.emptyIfNull(queryParams.getBadgeColor()).trim();
		this.tooltip = queryParams.getBadgeTooltip();
		this.link = queryParams.getBadgeLink();
	}

	/**
	 * Creates the SVG badge.
	 *
	 * @throws BadRequestException if title, text or color are missing or the color is no valid color.
	 */
	public byte[] createBadge() {
		if (title.isBlank() || text.isBlank() || color.isEmpty()) {
			throw new BadRequestException("The parameters 'title', 'text' and 'color' are required.");
		}
		if (!COLOR_PATTERN.matcher(color).matches()) {
			throw new BadRequestException("Invalid badge color '" + color + "'.");
		}

		BadgeBuilder badgeBuilder = new BadgeBuilder();
		badgeBuilder.textSegment(title).style(SegmentStyle.TITLE).tooltip(tooltip).append();
		badgeBuilder.textSegment(text).style(SegmentStyle.of(color)).tooltip(tooltip).append();
		return StringUtils.stringToBytes(addLink(badgeBuilder.toSvg()));
	}

	/** Wraps the content of the SVG in a link element, if a valid http(s) link is given. */
	private String addLink(String svg) {
		if (link == null || !LINK_PATTERN.matcher(link.trim()).matches()) {
			return svg;
		}
		int svgStart = svg.indexOf("<svg");
		int contentStart = svg.indexOf('>', Math.max(svgStart, 0)) + 1;
		int contentEnd = svg.lastIndexOf("</svg>");
		if (svgStart < 0 || contentStart <= 0 || contentEnd < contentStart) {
			return svg;
		}
		return svg.substring(0, contentStart) + "<a href=\"" + escapeXmlAttribute(link.trim()) + "\" target=\"_blank\">"
				+ svg.substring(contentStart, contentEnd) + "</a>" + svg.substring(contentEnd);
	}

	private static String escapeXmlAttribute(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
