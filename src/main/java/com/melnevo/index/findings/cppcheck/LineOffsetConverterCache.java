package com.melnevo.index.findings.cppcheck;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;

/**
 * Creates the {@link LineOffsetConverter}s of the files written for an analysis lazily and only once (thread-safe, as
 * the analyses of several files run in parallel).
 */
public class LineOffsetConverterCache {

	/** The files by uniform path. */
	private final Map<String, ShallowCodeFileRepresentation> fileContents;

	private final Map<String, LineOffsetConverter> converters = new ConcurrentHashMap<>();

	public LineOffsetConverterCache(Map<String, ShallowCodeFileRepresentation> fileContents) {
		this.fileContents = fileContents;
	}

	/** Returns the converter for the file, or nothing if the file was not written for the analysis. */
	public Optional<LineOffsetConverter> getLineOffsetConverter(String uniformPath) {
		ShallowCodeFileRepresentation file = fileContents.get(uniformPath);
		if (file == null) {
			return Optional.empty();
		}
		return Optional.of(converters.computeIfAbsent(uniformPath, path -> new LineOffsetConverter(file.textContent())));
	}
}
