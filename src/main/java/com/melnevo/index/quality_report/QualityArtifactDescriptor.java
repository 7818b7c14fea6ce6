package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base implementation of a persisted quality artifact, to be specialized.
 */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactDescriptor implements QualityArtifactWithMetaInfo {

	/**
	 * Subclasses are stored in backups as well, so keep this value stable.
	 */
	private static final long serialVersionUID = 1L;

	/** The path below which the meta-info is persisted with the quality artifact. */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";

	/** The path below which the {@link QualityArtifactProfile} is persisted with the quality artifact. */
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "qualityArtifactProfile";

	/** The meta-information of the artifact. */
	@JsonProperty
	private final QualityArtifactMetaInfo metaInfo;

	/** {@link QualityArtifactProfile} of the quality artifact */
	@JsonProperty
	private final QualityArtifactProfile qualityArtifactProfile;

	/** Constructor of the {@link QualityArtifactDescriptor}. */
	@JsonCreator
	public QualityArtifactDescriptor(
			@JsonProperty QualityArtifactMetaInfo metaInfo,
			@JsonProperty QualityArtifactProfile qualityArtifactProfile
	) {
		// Both values are kept as given, without null checks, and only getters expose them;
		// QualityReport passes its values through here.
		this.metaInfo = metaInfo;
		this.qualityArtifactProfile = qualityArtifactProfile;
	}

	/**
	 * @return the {@link #metaInfo}
	 */
	@Override
	public QualityArtifactMetaInfo getMetaInfo() {
		// Required by QualityArtifactWithMetaInfo.
		return metaInfo;
	}

	/**
	 * @return the {@link #qualityArtifactProfile}
	 */
	public QualityArtifactProfile getQualityArtifactProfile() {
		return qualityArtifactProfile;
	}
}
