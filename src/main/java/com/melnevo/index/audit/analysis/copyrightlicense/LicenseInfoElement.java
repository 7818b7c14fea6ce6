package com.melnevo.index.audit.analysis.copyrightlicense;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Stores the exported data of a single license statement.
 */
@ExportToJavaScript
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The type of license. */
	@JsonProperty("licenseType")
	private final ELicenseType licenseType;

	/** The line number of the comment. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** The comment containing the statement. */
	@XStreamOmitField
	@JsonIgnore
	private final String comment;

	/** The uniform path of the resource where the comment was found. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Constructor. */
	public LicenseInfoElement(String uniformPath, String comment, ELicenseType licenseType, int lineNumber) {
		this.uniformPath = uniformPath;
		// The comment is omitted from XStream and JSON output, so after deserialization getComment
		// may return null.
		this.comment = comment;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
	}

	/**
	 * {@inheritDoc} <br>
	 * Compares the elements according to their {@link ELicenseType}.
	 */
	@Override
	public int compareTo(LicenseInfoElement o) {
		// Only the license type is compared, so elements with different paths or lines compare as
		// equal. Sorting keeps no order among them, and the ordering does not match equals.
		return licenseType.compareTo(o.licenseType);
	}

	/** Returns the comment containing the statement. */
	public String getComment() {
		return comment;
	}

	/** Returns the type of license. */
	public ELicenseType getLicenseType() {
		return licenseType;
	}

	/** Returns the line number of the comment. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Returns the uniform path of the resource where the comment was found. */
	public String getUniformPath() {
		return uniformPath;
	}
}
