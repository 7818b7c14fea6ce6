package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Types of license statements found in comments. The order matters for detection: more specific licenses come first
 * (e.g. LGPL before GPL), and {@link #COPYRIGHT} (a copyright statement without known license) last.
 */
public enum ELicenseType {

	/** GNU Affero General Public License. */
	AGPL("GNU Affero General Public License", "\\bAGPL|Affero General Public License"),

	/** GNU Lesser General Public License. */
	LGPL("GNU Lesser General Public License", "\\bLGPL|Lesser General Public License|Library General Public License"),

	/** GNU General Public License. */
	GPL("GNU General Public License", "\\bGPL\\b|General Public License"),

	/** Apache License. */
	APACHE("Apache License", "Apache License|Licensed under the Apache"),

	/** Mozilla Public License. */
	MPL("Mozilla Public License", "Mozilla Public License|\\bMPL\\b"),

	/** Eclipse Public License. */
	EPL("Eclipse Public License", "Eclipse Public License|\\bEPL\\b"),

	/** Common Development and Distribution License. */
	CDDL("CDDL", "Common Development and Distribution License|\\bCDDL\\b"),

	/** MIT License. */
	MIT("MIT License", "\\bMIT License|Permission is hereby granted, free of charge"),

	/** BSD License. */
	BSD("BSD License", "\\bBSD\\b|Redistribution and use in source and binary forms"),

	/** Creative Commons licenses. */
	CREATIVE_COMMONS("Creative Commons", "Creative Commons|\\bCC[- ]BY"),

	/** Public domain dedications. */
	PUBLIC_DOMAIN("Public Domain", "public domain|\\bUnlicense\\b|\\bCC0\\b"),

	/** A copyright statement without a known license. */
	COPYRIGHT("Copyright", "Copyright|\\(c\\)\\s*\\d{4}|©");

	/** The readable name. */
	private final String readableName;

	/** Detects the license in comment text. */
	private final Pattern pattern;

	ELicenseType(String readableName, String regex) {
		this.readableName = readableName;
		this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}

	public String getReadableName() {
		return readableName;
	}

	/** Returns the (first, most specific) license type whose statement the comment contains. */
	public static Optional<ELicenseType> detect(String comment) {
		for (ELicenseType type : values()) {
			if (type.pattern.matcher(comment).find()) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
}
