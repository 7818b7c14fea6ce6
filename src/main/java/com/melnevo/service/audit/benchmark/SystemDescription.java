package com.melnevo.service.audit.benchmark;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Holds system description data. */
@Deprecated
public class SystemDescription implements Comparable<SystemDescription> {

	/** Name of the software system. */
	private final String name;

	/** Company that is the owner/vendor of the system. */
	private final String company;

	/** Implementation language/technology used. */
	private final ELanguage language;

	/** Version of the implementation (format may vary). */
	private final String version;

	/** Date of the implementation snapshot. */
	private final Date date;

	/** Domain of the system. */
	private final String domain;

	/** Additional tags. */
	private final Map<String, String> tags = new HashMap<>();

	/** Constructor. */
	SystemDescription(String name, String company, ELanguage language, String version, Date date,
			String domain) {
		this.name = name;
		this.company = company;
		this.language = language;
		this.version = version;
		this.date = date;
		this.domain = domain;
	}

	/** Adds a tag to the system description. */
	void addTag(String key, String value) {
		// A second tag with the same key replaces the earlier value.
		tags.put(key, value);
	}

	/** Returns the name of the system. */
	public String getName() {
		return name;
	}

	/** Returns the company of the system. */
	public String getCompany() {
		return company;
	}

	/** Returns the implementation language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the version of the implementation. */
	public String getVersion() {
		return version;
	}

	/** Returns the date of the implementation snapshot. */
	public Date getDate() {
		return date;
	}

	/** Returns the additional tags. */
	public UnmodifiableMap<String, String> getTags() {
		// Callers get a read-only view, so tags can only be added through addTag within the
		// package.
		return CollectionUtils.asUnmodifiable(tags);
	}

	/** Compares by company first, then by name. */
	@Override
	public int compareTo(SystemDescription other) {
		// Throws if either company or name is null, since both are compared with String.compareTo.
		int companyResult = company.compareTo(other.company);
		if (companyResult != 0) {
			return companyResult;
		}
		return name.compareTo(other.name);
	}

	/** Returns the domain of the system. */
	public String getDomain() {
		return domain;
	}
}
