package com.melnevo.index.metadata.abap;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metadata.IFileMetadata;

/**
 * The metadata of an ABAP file as reported by the SAP system it was retrieved from. Dates are milliseconds since
 * 1970, 0 if unknown.
 */
public class AbapFileMetadata implements IFileMetadata {

	private static final long serialVersionUID = 1L;

	@JsonProperty("filePath")
	private final String filePath;

	@JsonProperty("creationDate")
	private long creationDate;

	@JsonProperty("lastUpdateDateTime")
	private long lastUpdateDateTime;

	@JsonProperty("originatingSystem")
	private @Nullable String originatingSystem;

	@JsonProperty("programType")
	private @Nullable EAbapProgramType programType;

	@JsonProperty("authorizationGroup")
	private @Nullable String authorizationGroup;

	@JsonProperty("languageVersion")
	private @Nullable EAbapLanguageVersion languageVersion;

	@JsonProperty("releaseContract")
	private @Nullable ReleaseContract releaseContract;

	@JsonProperty("classCategory")
	private @Nullable String classCategory;

	@JsonProperty("rfcEnabled")
	private boolean rfcEnabled;

	@JsonProperty("codeGenerated")
	private boolean codeGenerated;

	/** Constructor. */
	@JsonCreator
	public AbapFileMetadata(@JsonProperty("filePath") String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	/** Returns the creation date. */
	public long getCreationDate() {
		return creationDate;
	}

	/** Sets the creation date. */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/** Returns the date and time of the last update. */
	public long getLastUpdateDateTime() {
		return lastUpdateDateTime;
	}

	/** Sets the date and time of the last update. */
	public void setLastUpdateDateTime(long lastUpdateDateTime) {
		this.lastUpdateDateTime = lastUpdateDateTime;
	}

	/** Returns the SAP system the object originates from. */
	public @Nullable String getOriginatingSystem() {
		return originatingSystem;
	}

	/** Sets the SAP system the object originates from. */
	public void setOriginatingSystem(@Nullable String originatingSystem) {
		this.originatingSystem = originatingSystem;
	}

	/** Returns the program type. */
	public @Nullable EAbapProgramType getProgramType() {
		return programType;
	}

	/** Sets the program type. */
	public void setProgramType(@Nullable EAbapProgramType programType) {
		this.programType = programType;
	}

	/** Returns the authorization group. */
	public @Nullable String getAuthorizationGroup() {
		return authorizationGroup;
	}

	/** Sets the authorization group. */
	public void setAuthorizationGroup(@Nullable String authorizationGroup) {
		this.authorizationGroup = authorizationGroup;
	}

	/** Returns the ABAP language version. */
	public @Nullable EAbapLanguageVersion getLanguageVersion() {
		return languageVersion;
	}

	/** Sets the ABAP language version. */
	public void setLanguageVersion(@Nullable EAbapLanguageVersion languageVersion) {
		this.languageVersion = languageVersion;
	}

	/** Returns the release contract. */
	public @Nullable ReleaseContract getReleaseContract() {
		return releaseContract;
	}

	/** Sets the release contract. */
	public void setReleaseContract(@Nullable ReleaseContract releaseContract) {
		this.releaseContract = releaseContract;
	}

	/** Returns the class category. */
	public @Nullable String getClassCategory() {
		return classCategory;
	}

	/** Sets the class category. */
	public void setClassCategory(@Nullable String classCategory) {
		this.classCategory = classCategory;
	}

	/** Returns whether the object is a remote-enabled function. */
	public boolean isRfcEnabled() {
		return rfcEnabled;
	}

	/** Sets whether the object is a remote-enabled function. */
	public void setRfcEnabled(boolean rfcEnabled) {
		this.rfcEnabled = rfcEnabled;
	}

	/** Returns whether the code is generated. */
	public boolean isCodeGenerated() {
		return codeGenerated;
	}

	/** Sets whether the code is generated. */
	public void setCodeIsGenerated(boolean codeGenerated) {
		this.codeGenerated = codeGenerated;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (!(other instanceof AbapFileMetadata that)) {
			return false;
		}
		return filePath.equals(that.filePath) && creationDate == that.creationDate
				&& lastUpdateDateTime == that.lastUpdateDateTime && rfcEnabled == that.rfcEnabled
				&& codeGenerated == that.codeGenerated && Objects.equals(originatingSystem, that.originatingSystem)
				&& programType == that.programType && Objects.equals(authorizationGroup, that.authorizationGroup)
				&& languageVersion == that.languageVersion && Objects.equals(releaseContract, that.releaseContract)
				&& Objects.equals(classCategory, that.classCategory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(filePath, creationDate, lastUpdateDateTime, originatingSystem, programType,
				authorizationGroup, languageVersion, releaseContract, classCategory, rfcEnabled, codeGenerated);
	}

	@Override
	public String toString() {
		return "AbapFileMetadata{filePath=" + filePath + ", creationDate=" + creationDate + ", lastUpdateDateTime="
				+ lastUpdateDateTime + ", originatingSystem=" + originatingSystem + ", programType=" + programType
				+ ", authorizationGroup=" + authorizationGroup + ", languageVersion=" + languageVersion
				+ ", releaseContract=" + releaseContract + ", classCategory=" + classCategory + ", rfcEnabled="
				+ rfcEnabled + ", codeGenerated=" + codeGenerated + "}";
	}
}
