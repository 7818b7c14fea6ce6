package com.melnevo.index.quality_report;

import java.io.Serializable;

/**
 * A persisted quality artifact (report, retrospective, recurring retrospective) that carries its
 * {@link QualityArtifactMetaInfo}.
 */
public interface QualityArtifactWithMetaInfo extends Serializable {

	/** Returns the meta-information (id, name, author, timestamps) of the artifact. */
	QualityArtifactMetaInfo getMetaInfo();
}
