package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.date.DateTimeUtils;

public record RetroToGenerate(@JsonProperty long startTime, @JsonProperty long endTime, @JsonProperty String name) {

	private static final DateTimeFormatter RETROSPECTIVE_DATE_FORMATTER =
			DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd");

	/**
	 * Creates a {@link RetroToGenerate} (startTime, endTime, name) for a single retrospective. This method replaces
	 * the tokens <code>{start_date}</code> and <code>{end_date}</code> in the given <code>baseName</code> with the
	 * formatted (yyyy-MM-dd) start and end timestamps.
	 */
	public static RetroToGenerate applyTitleTemplate(long startTime, long endTime, String baseName) {
		// Every occurrence of each token is replaced. For example "Retro {start_date} to
		// {end_date}" with a start on the first of March and an end on the first of June becomes
		// "Retro 2024-03-01 to 2024-06-01" for those dates in 2024. A name without tokens is kept
		// unchanged.
		return new RetroToGenerate(startTime, endTime,
				baseName.replace("{start_date}", DateTimeUtils.formatTimestamp(startTime, RETROSPECTIVE_DATE_FORMATTER))
						.replace("{end_date}", DateTimeUtils.formatTimestamp(endTime, RETROSPECTIVE_DATE_FORMATTER)));
	}
}
