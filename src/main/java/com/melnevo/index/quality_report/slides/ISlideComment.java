package com.melnevo.index.quality_report.slides;

import java.io.Serializable;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A comment shown on a slide. The concrete type is deduced from the JSON properties: a {@link SlideComment} has a
 * text, a {@link BadgeSlideComment} a finding filter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = SlideComment.class)
@JsonSubTypes({ @JsonSubTypes.Type(SlideComment.class), @JsonSubTypes.Type(BadgeSlideComment.class) })
public interface ISlideComment extends Serializable {

	/**
	 * Calculates the data needed to render this comment for the given project, branch and path and the report's
	 * start and end commits.
	 */
	SlideCommentRenderData calculateRenderData(IndexLayer indexLayer, ProjectBranchPath projectBranchPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit) throws StorageException;
}
