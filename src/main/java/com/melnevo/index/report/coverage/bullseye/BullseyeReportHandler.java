package com.melnevo.index.report.coverage.bullseye;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the XML coverage reports of Bullseye ({@code covxml}). The report nests {@code folder} elements
 * and {@code src} elements (the files); the functions ({@code fn}) of a file hold {@code probe} elements (line,
 * optional column, kind and event) and possibly {@code block} elements (line, whether the block was entered).
 * <p>
 * The handler collects the probes and blocks by file (the folder path joined with the file name) and line, and
 * answers which probe belongs to a {@link ShallowEntity}: the probe on the lines of the entity's own start tokens,
 * of a kind that fits the entity.
 */
public class BullseyeReportHandler extends DefaultHandler {

	private static final String FOLDER_ELEMENT = "folder";
	private static final String SOURCE_ELEMENT = "src";
	private static final String PROBE_ELEMENT = "probe";
	private static final String BLOCK_ELEMENT = "block";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String LINE_ATTRIBUTE = "line";
	private static final String COLUMN_ATTRIBUTE = "column";
	private static final String KIND_ATTRIBUTE = "kind";
	private static final String EVENT_ATTRIBUTE = "event";
	private static final String ENTERED_ATTRIBUTE = "entered";

	/** The event of a probe: which outcomes were observed. */
	public enum EProbeEvent {

		/** Never executed. */
		NONE,

		/** Only the true outcome was observed. */
		TRUE,

		/** Only the false outcome was observed. */
		FALSE,

		/** Executed (all outcomes observed). */
		FULL;

		/** Parses the event attribute of a probe; unknown values count as not executed. */
		static EProbeEvent parse(@Nullable String value) {
			if (value == null) {
				return NONE;
			}
			return switch (value.trim().toLowerCase()) {
			case "true" -> TRUE;
			case "false" -> FALSE;
			case "full" -> FULL;
			default -> NONE;
			};
		}
	}

	/** The kind of a probe. */
	public enum EProbeKind {

		/** Entry of a function. */
		FUNCTION,

		/** A decision (e.g. of an if or loop). */
		DECISION,

		/** A condition within a decision. */
		CONDITION,

		/** A case or default label of a switch. */
		SWITCH_LABEL,

		/** A try block. */
		TRY,

		/** A catch handler. */
		CATCH,

		/** Any other kind. */
		OTHER;

		/** Parses the kind attribute of a probe. */
		static EProbeKind parse(@Nullable String value) {
			if (value == null) {
				return OTHER;
			}
			return switch (value.trim().toLowerCase().replace('_', '-')) {
			case "function" -> FUNCTION;
			case "decision" -> DECISION;
			case "condition" -> CONDITION;
			case "switch-label" -> SWITCH_LABEL;
			case "try" -> TRY;
			case "catch" -> CATCH;
			default -> OTHER;
			};
		}
	}

	/** A probe of the report. */
	public static class Probe {

		private final int line;

		private final int column;

		private final EProbeKind probeKind;

		private final EProbeEvent probeEvent;

		/** Constructor for a probe without column. */
		public Probe(int line, EProbeKind probeKind, EProbeEvent probeEvent) {
			this(line, 0, probeKind, probeEvent);
		}

		/** Constructor. */
		public Probe(int line, int column, EProbeKind probeKind, EProbeEvent probeEvent) {
			this.line = line;
			this.column = column;
			this.probeKind = probeKind;
			this.probeEvent = probeEvent;
		}

		/** Returns the 1-based line. */
		public int getLine() {
			return line;
		}

		/** Returns the column (0 if not given). */
		public int getColumn() {
			return column;
		}

		public EProbeKind getProbeKind() {
			return probeKind;
		}

		public EProbeEvent getProbeEvent() {
			return probeEvent;
		}

		@Override
		public String toString() {
			return probeKind + "@" + line + ":" + column + "=" + probeEvent;
		}
	}

	/** The probes and blocks of a file. */
	private static class FileData {

		/** The probes by line, sorted by column. */
		private final TreeMap<Integer, List<Probe>> probesByLine = new TreeMap<>();

		/** Whether the blocks of a line were entered (true if one of them was). */
		private final Map<Integer, Boolean> blockEnteredByLine = new TreeMap<>();
	}

	/** The data of the files by file name, in the order of the report. */
	private final Map<String, FileData> files = new LinkedHashMap<>();

	/** The names of the open folders. */
	private final Deque<String> folders = new ArrayDeque<>();

	/** The data of the current file, if within a {@code src} element. */
	private @Nullable FileData currentFile;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		switch (elementName(localName, qName)) {
		case FOLDER_ELEMENT -> folders.addLast(StringUtils.emptyIfNull(attributes.getValue(NAME_ATTRIBUTE)));
		case SOURCE_ELEMENT -> {
			String fileName = buildPath(attributes.getValue(NAME_ATTRIBUTE));
			currentFile = files.computeIfAbsent(fileName, name -> new FileData());
		}
		case PROBE_ELEMENT -> addProbe(attributes);
		case BLOCK_ELEMENT -> addBlock(attributes);
		default -> {
			// other elements (report, functions) carry no data needed
		}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (elementName(localName, qName)) {
		case FOLDER_ELEMENT -> folders.pollLast();
		case SOURCE_ELEMENT -> currentFile = null;
		default -> {
			// nothing to do
		}
		}
	}

	private static String elementName(@Nullable String localName, String qName) {
		if (!StringUtils.isEmpty(localName)) {
			return localName;
		}
		int colon = qName.indexOf(':');
		return qName.substring(colon + 1);
	}

	private String buildPath(@Nullable String fileName) {
		List<String> segments = new ArrayList<>();
		for (String folder : folders) {
			String trimmed = StringUtils.stripSuffix(folder.replace('\\', '/'), "/");
			if (!trimmed.isEmpty()) {
				segments.add(trimmed);
			}
		}
		segments.add(StringUtils.emptyIfNull(fileName).replace('\\', '/'));
		return String.join("/", segments);
	}

	private void addProbe(Attributes attributes) throws SAXException {
		if (currentFile == null) {
			return;
		}
		int line = parseInt(attributes.getValue(LINE_ATTRIBUTE), -1);
		if (line <= 0) {
			return;
		}
		Probe probe = new Probe(line, parseInt(attributes.getValue(COLUMN_ATTRIBUTE), 0),
				EProbeKind.parse(attributes.getValue(KIND_ATTRIBUTE)),
				EProbeEvent.parse(attributes.getValue(EVENT_ATTRIBUTE)));
		List<Probe> probes = currentFile.probesByLine.computeIfAbsent(line, key -> new ArrayList<>());
		probes.add(probe);
		probes.sort(Comparator.comparingInt(Probe::getColumn));
	}

	private void addBlock(Attributes attributes) throws SAXException {
		if (currentFile == null) {
			return;
		}
		int line = parseInt(attributes.getValue(LINE_ATTRIBUTE), -1);
		if (line <= 0) {
			return;
		}
		String entered = StringUtils.emptyIfNull(attributes.getValue(ENTERED_ATTRIBUTE)).trim();
		boolean wasEntered = entered.equals("true") || (!entered.isEmpty() && !entered.equals("false")
				&& parseInt(entered, 0) > 0);
		currentFile.blockEnteredByLine.merge(line, wasEntered, Boolean::logicalOr);
	}

	private static int parseInt(@Nullable String value, int defaultValue) throws SAXException {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new SAXException("Invalid number in Bullseye report: " + value, e);
		}
	}

	/** Returns the file names of the report (folder path and file name). */
	public List<String> getFiles() {
		return new ArrayList<>(files.keySet());
	}

	/** Returns all probes of the file, by line. */
	public List<Probe> getProbes(String file) {
		FileData data = files.get(file);
		if (data == null) {
			return List.of();
		}
		return data.probesByLine.values().stream().flatMap(List::stream).toList();
	}

	/**
	 * Returns the probe of the entity: a probe on a line of the entity's own start tokens whose kind fits the entity
	 * (a function probe for methods, a switch label probe for case labels, a decision, try or catch probe for
	 * statements). Returns null if there is none.
	 */
	public @Nullable Probe getProbe(String file, ShallowEntity entity) {
		FileData data = files.get(file);
		if (data == null) {
			return null;
		}
		int[] lines = getHeaderLines(entity);
		if (lines == null) {
			return null;
		}
		List<Probe> candidates = data.probesByLine.subMap(lines[0], true, lines[1], true).values().stream()
				.flatMap(List::stream).toList();
		for (EProbeKind kind : getFittingKinds(entity)) {
			for (Probe probe : candidates) {
				if (probe.getProbeKind() == kind) {
					return probe;
				}
			}
		}
		return null;
	}

	private static List<EProbeKind> getFittingKinds(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.METHOD) {
			return List.of(EProbeKind.FUNCTION);
		}
		if (entity.getType() == EShallowEntityType.META
				&& (entity.getSubtype().equals("case") || entity.getSubtype().equals("default"))) {
			return List.of(EProbeKind.SWITCH_LABEL);
		}
		return List.of(EProbeKind.DECISION, EProbeKind.CATCH, EProbeKind.TRY);
	}

	/**
	 * Returns the first and last (1-based) line of the entity's own start tokens (all its tokens if it has no
	 * children), or null if it has no tokens.
	 */
	static int @Nullable [] getHeaderLines(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.isEmpty()) {
			if (entity.getStartLine() <= 0) {
				return null;
			}
			return new int[] { entity.getStartLine(), entity.getStartLine() };
		}
		int first = tokens.getFirst().getLineNumber() + 1;
		IToken lastToken = tokens.getLast();
		int last = lastToken.getLineNumber() + 1 + (int) lastToken.getText().chars().filter(c -> c == '\n').count();
		return new int[] { first, Math.max(first, last) };
	}

	/**
	 * Returns the probe at the line, or null if there is none. Of several probes, a switch label probe is preferred,
	 * otherwise the first one (by column).
	 */
	public @Nullable Probe getProbeAtLine(String file, int line) {
		FileData data = files.get(file);
		if (data == null) {
			return null;
		}
		List<Probe> probes = data.probesByLine.get(line);
		if (probes == null || probes.isEmpty()) {
			return null;
		}
		return probes.stream().filter(probe -> probe.getProbeKind() == EProbeKind.SWITCH_LABEL).findFirst()
				.orElse(probes.getFirst());
	}

	/**
	 * Returns whether the block starting at the entity's first line was entered, or null if the report has no block
	 * data for that line.
	 */
	public @Nullable Boolean getBlockWasEntered(String file, ShallowEntity entity) {
		FileData data = files.get(file);
		if (data == null) {
			return null;
		}
		return data.blockEnteredByLine.get(entity.getStartLine());
	}
}
