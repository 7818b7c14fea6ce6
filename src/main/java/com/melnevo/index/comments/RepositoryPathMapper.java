/*
 * Translates the uniform paths of findings, alerts and review comments into repository paths,
 * using one lookup made at construction. Callers first drop findings or alerts whose path has no
 * non-empty repository path. mapCommentsToRepositoryPaths then filters comments the same way, logs
 * the ones it cannot map, and wraps each remaining one in a RepositoryReviewComment that keeps
 * everything but the location. Architecture comments with secondary locations are expanded into
 * one wrapped comment per secondary location.
 */
package com.melnevo.index.comments;

import com.melnevo.index.commit_alert.CommitAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps uniform locations used in {@link IReviewComment}s to their corresponding
 * repository locations. This is necessary for the review UIs to display the
 * review to the user.
 */
public class RepositoryPathMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps uniform paths to repository paths and is filled once for the paths passed to the
	 * constructor; a path outside that set looks up null and counts as unknown.
	 */
	private final Map<String, String> repositoryPaths;

	public RepositoryPathMapper(RepositoryOriginalPathIndex.RepositoryOriginalPathView originalPathView,
			Set<String> uniformPaths) throws StorageException {
		// Only the paths given here can be mapped later.
		repositoryPaths = originalPathView.getRepositoryPaths(List.copyOf(uniformPaths));
	}

	public List<TrackedFinding> removeFindingsWithUnknownPaths(List<TrackedFinding> findings) {
		return findings.stream().filter(finding -> isKnownPath(finding.getLocation().getUniformPath())).collect(Collectors.toList());
	}

	public List<CommitAlert> removeAlertsWithUnknownPaths(List<CommitAlert> alerts) {
		// The expected clone location of each alert is checked
		return alerts.stream().filter(alert ->
						isKnownPath(alert.getContext().getExpectedCloneLocation().getUniformPath()))
				.collect(Collectors.toList());
	}

	public boolean isKnownPath(String uniformPath) {
		// Null and empty repository paths are both unknown; for example, a path missing from the
		// map gives null and returns false.
		return !StringUtils.isEmpty(repositoryPaths.get(uniformPath));
	}

	public List<IReviewComment> mapCommentsToRepositoryPaths(List<IReviewComment> reviewComments) {
		Stream<IReviewComment> reviewCommentsWithKnownLocations = reviewComments.stream().filter(comment -> {
			String uniformPath = comment.getLocation().getUniformPath();
			// This check matches isKnownPath: an empty repository path is rejected here and is
			// logged.
			if (isKnownPath(uniformPath)) {
				return true;
			}
			LOGGER.error("Cannot map uniform path: " + uniformPath);
			return false;
		});

		List<IReviewComment> repositoryReviewComments = new ArrayList<>();
		reviewCommentsWithKnownLocations.forEach(reviewComment -> {
			// Non-null and non-empty, because the filter above already dropped every comment whose
			// path is unknown.
			String path = repositoryPaths.get(reviewComment.getLocation().getUniformPath());

			// An architecture comment with, say, three secondary locations yields three wrapped
			// comments. Each is placed at one secondary location's offsets and lines but carries
			// the main comment's repository path. All other comments yield exactly one.
			if (reviewComment.isArchitectureReviewComment() && reviewComment.hasSecondaryLocations()) {
				reviewComment.getSecondaryLocations()
						.forEach(location -> repositoryReviewComments
								.add(new RepositoryReviewComment(reviewComment, path, location)));
			} else {
				repositoryReviewComments.add(new RepositoryReviewComment(reviewComment, path));
			}
		});
		return repositoryReviewComments;
	}

	/**
	 * A version of {@link IReviewComment} that replaces the non-repository path of
	 * the main {@link ElementLocation} with a repository path.
	 */
	private static class RepositoryReviewComment implements IReviewComment {

		private final IReviewComment comment;
		private final ElementLocation location;

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath) {
			// Uses the wrapped comment's own main location.
			this(comment, repositoryPath, comment.getLocation());
		}

		private RepositoryReviewComment(IReviewComment comment, String repositoryPath,
										ElementLocation commentLocation) {
			this.comment = comment;

			location = createLocation(commentLocation, repositoryPath);
		}

		private static ElementLocation createLocation(ElementLocation commentLocation, String repositoryPath) {
			// Text regions keep their offsets and lines under the new path; any other location
			// becomes a whole-file location of the repository path.
			if (commentLocation instanceof TextRegionLocation) {
				TextRegionLocation textRegionLocation = (TextRegionLocation) commentLocation;
				return new TextRegionLocation(repositoryPath, textRegionLocation.getRawStartOffset(),
						textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
						textRegionLocation.getRawEndLine());
			}
			return new ElementLocation(repositoryPath);
		}

		@Override
		public ETrafficLightColor getAssessment() {
			return comment.getAssessment();
		}

		@Override
		public String getCategory() {
			return comment.getCategory();
		}

		@Override
		public String getGroup() {
			return comment.getGroup();
		}

		@Override
		public ElementLocation getLocation() {
			return location;
		}

		@Override
		public List<ElementLocation> getSecondaryLocations() {
			// Secondary locations are passed through unmapped; only the main location is replaced.
			return comment.getSecondaryLocations();
		}

		@Override
		public String getText() {
			return comment.getText();
		}

		@Override
		public String getMarkdownText() {
			return comment.getMarkdownText();
		}

		@Override
		public String getMelnevoCommitDetailUrl() {
			return comment.getMelnevoCommitDetailUrl();
		}

	}

}
