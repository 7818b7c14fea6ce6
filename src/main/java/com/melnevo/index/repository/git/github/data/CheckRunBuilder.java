/*
 * Collects the fields of a check run through fluent setters and turns them into a CheckRun in
 * build(). build first fills missing timestamps from the UTC clock, then adds a notice annotation
 * to completed runs that have none, then checks that status, conclusion and completedAt agree, and
 * finally assembles the name and output. The name is held in a nested value that carries either a
 * fixed name or a type with an optional suffix, and it only becomes a string, prefixed by the
 * context identifier, at build time. build writes to the builder's own fields, so those values
 * carry over into any later build.
 */
package com.melnevo.index.repository.git.github.data;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Allows to construct check run objects. */
public class CheckRunBuilder {

	private final String headSha;
	private final MelnevoCheckRunName checkRunName;
	/**
	 * Null after the type-based and test constructors until withConclusion or setInProgress sets
	 * it, and build rejects a null status.
	 */
	private CheckRun.Status status;
	private @Nullable URI detailsUrl;
	private @Nullable Long id;
	private @Nullable String contextIdentifier;
	private CheckRun.@Nullable Conclusion conclusion;
	private @Nullable String outputTitle;
	private @Nullable String outputSummary;
	private @Nullable String outputText;
	private @Nullable LocalDateTime startedAt;
	private @Nullable LocalDateTime completedAt;
	private @Nullable String markdownBadge;
	private @Nullable String commentLimitExceededWarning;
	/**
	 * Stored as given by withAnnotations, and build only ever replaces the list, never adds to it.
	 */
	private List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();

	/** The given parameter should be unique to this check run, e.g. the trigger commit hash */
	public CheckRunBuilder(String headSha, ECheckRunType type) {
		this.headSha = headSha;
		this.checkRunName = MelnevoCheckRunName.fromType(type);
		// Type-based runs start with the type's default summary as title, so they produce output
		// unless the title is cleared.
		this.outputTitle = type.getDefaultSummary();
	}

	public CheckRunBuilder(String headSha, ECheckRunType type, String checkRunNameSuffix) {
		this.headSha = headSha;
		// The suffix goes after the type's readable name when the name string is created.
		this.checkRunName = MelnevoCheckRunName.fromType(type).setNameSuffix(checkRunNameSuffix);
		this.outputTitle = type.getDefaultSummary();
	}

	public CheckRunBuilder(CheckRun checkRun) {
		this.headSha = checkRun.headSha();
		// Existing names are kept verbatim, so build ignores the context identifier for copied
		// runs.
		this.checkRunName = MelnevoCheckRunName.fromName(checkRun.name());
		this.withId(checkRun.id());
		this.withDetailsUrl(toUri(checkRun.detailsUrl()));
		this.withConclusion(checkRun.conclusion());
		// Must come after withConclusion, which forces COMPLETED; setting the status last restores
		// the copied one, e.g. IN_PROGRESS with a null conclusion.
		this.withStatus(checkRun.status());

		CheckRun.Output output = checkRun.output();
		if (output != null) {
			this.withOutputTitle(output.title());
			this.withOutputSummary(output.summary());
			this.withOutputText(output.text());
			this.withAnnotations(output.annotations());
		}

		String startedAt = checkRun.startedAt();
		if (startedAt != null) {
			// Timestamps are read with the same format that build writes them in.
			this.startedAt = LocalDateTime.parse(startedAt, CheckRun.ISO_8601_FORMAT);
		}
		String completedAt = checkRun.completedAt();
		if (completedAt != null) {
			this.completedAt = LocalDateTime.parse(completedAt, CheckRun.ISO_8601_FORMAT);
		}
	}

	/** Maximum flexibility in providing a check run name. */
	@TestOnly
	public CheckRunBuilder(String headSha, String checkRunName, @Nullable String outputTitle) {
		this.headSha = headSha;
		// A fixed name, so create returns it unchanged whatever context identifier is passed.
		this.checkRunName = new MelnevoCheckRunName(checkRunName, null);
		this.outputTitle = outputTitle;
	}

	public CheckRunBuilder withDetailsUrl(@Nullable URI detailsUrl) {
		this.detailsUrl = detailsUrl;
		return this;
	}

	@Contract("null->null")
	/* package */ static @Nullable URI toUri(@Nullable String url) {
		if (url == null) {
			return null;
		}
		// URI.create throws IllegalArgumentException for a string with invalid URI syntax.
		return URI.create(url);
	}

	// region Builder


	private CheckRunBuilder withStatus(CheckRun.Status status) {
		this.status = status;
		return this;
	}

	public CheckRunBuilder withId(@Nullable Long id) {
		this.id = id;
		return this;
	}

	public CheckRunBuilder withContextIdentifier(@Nullable String contextIdentifier) {
		this.contextIdentifier = contextIdentifier;
		return this;
	}

	public CheckRunBuilder withConclusion(CheckRun.@Nullable Conclusion conclusion) {
		this.conclusion = conclusion;
		// Any call marks the run completed, even with null, and build then fails the conclusion
		// check unless the status is changed afterwards.
		this.status = CheckRun.Status.COMPLETED;
		return this;
	}

	/** Sets the title. Note: If the title is not set, the other output fields (summary, text, markdown badge) must not
	 * be set either. */
	public CheckRunBuilder withOutputTitle(@Nullable String outputTitle) {
		this.outputTitle = outputTitle;
		return this;
	}

	public CheckRunBuilder withOutputSummary(@Nullable String outputSummary) {
		this.outputSummary = outputSummary;
		return this;
	}

	public CheckRunBuilder withOutputText(@Nullable String outputText) {
		this.outputText = outputText;
		return this;
	}

	@TestOnly
	public CheckRunBuilder withStartedAt(@Nullable LocalDateTime startedAt) {
		this.startedAt = startedAt;
		return this;
	}

	public CheckRunBuilder withMarkdownBadge(@Nullable String markdownBadge) {
		this.markdownBadge = markdownBadge;
		return this;
	}

	public CheckRunBuilder withCommentLimitExceededWarning(@Nullable String commentLimitExceededWarning) {
		this.commentLimitExceededWarning = commentLimitExceededWarning;
		return this;
	}

	public CheckRunBuilder withAnnotations(CheckRun.CheckRunAnnotation... annotations) {
		// A null array leaves the current list in place; List.of gives an immutable list and
		// throws on null elements.
		if (annotations != null) {
			withAnnotations(List.of(annotations));
		}
		return this;
	}

	public CheckRunBuilder withAnnotations(List<CheckRun.CheckRunAnnotation> annotations) {
		this.annotations = annotations;
		return this;
	}

	public CheckRun build() {
		// Order matters: the placeholder text reads completedAt, which initializeTimestamps fills,
		// and the consistency check relies on those timestamps being present.
		initializeTimestamps();
		attachPlaceholderAnnotationIfNecessary();
		checkConsistency();
		return new CheckRun(
				id,
				checkRunName.create(contextIdentifier),
				headSha,
				getDetailsUrlString(),
				status,
				conclusion,
				getStartedAt(),
				getCompletedAt(),
				getOutput(),
				null
		);
	}

	/** Adds a placeholder annotation to completed check runs that do not include any other annotations yet. */
	private void attachPlaceholderAnnotationIfNecessary() {
		if (status != CheckRun.Status.COMPLETED) {
			return;
		}
		if (!annotations.isEmpty()) {
			return;
		}
		// Reached only for COMPLETED runs, and initializeTimestamps has set completedAt for those,
		// so the requireNonNull holds; the date is formatted from completedAt read as UTC epoch
		// milliseconds.
		this.withAnnotations(new CheckRun.CheckRunAnnotation(
				"Melnevo Check Run",
				1,
				1,
				CheckRun.CheckRunAnnotation.Level.NOTICE,
				"This check run was completed at " + DateTimeUtils.getUiFormattedDateString(Objects.requireNonNull(completedAt).atZone(
						ZoneOffset.UTC).toInstant().toEpochMilli()) + "."
		));
	}

	private void checkConsistency() {
		// checkArgument throws IllegalArgumentException with the given message when its condition
		// is false.
		Preconditions.checkArgument(status != null, "'status' cannot be null.");
		if (status == CheckRun.Status.COMPLETED) {
			Preconditions.checkArgument(conclusion != null, "'conclusion' must be set if status is completed.");
			Preconditions.checkArgument(completedAt != null, "'completedAt' must be set if status is completed.");
		} else {
			Preconditions.checkArgument(
					conclusion == null,
					"'conclusion' should not be set if status is not completed."
			);
			Preconditions.checkArgument(
					completedAt == null,
					"'completedAt' should not be set if status is not completed."
			);
		}
	}

	private CheckRun.@Nullable Output getOutput() {
		// Without a title no output is sent, and any summary, text or badge set at that point
		// makes build fail.
		if (outputTitle == null) {
			Preconditions.checkArgument(outputText == null, "Output text must not be set if output title is not set.");
			Preconditions.checkArgument(outputSummary == null, "Output summary must not be set if output title is not set.");
			Preconditions.checkArgument(markdownBadge == null, "Markdown badge must not be set if output title is not set.");
			return null;
		}

		return new CheckRun.Output(
				outputTitle,
				getOutputSummary(),
				getOutputText(),
				annotations.toArray(new CheckRun.CheckRunAnnotation[0])
		);
	}

	private String getOutputSummary() {
		// Joins summary and warning with a blank line and trims, e.g. summary "Done" with no
		// warning gives "Done", and both null give an empty string rather than null.
		return (StringUtils.emptyIfNull(outputSummary) + "\n\n" + StringUtils.emptyIfNull(commentLimitExceededWarning)).trim();
	}

	private String getOutputText() {
		// The badge goes above the text with a blank line between them, trimmed the same way, so
		// an absent badge leaves just the text.
		return (StringUtils.emptyIfNull(markdownBadge) + "\n\n" + StringUtils.emptyIfNull(outputText)).trim();
	}

	private @Nullable String getStartedAt() {
		return formatAsIsoString(startedAt);
	}

	private @Nullable String getCompletedAt() {
		return formatAsIsoString(completedAt);
	}

	private void initializeTimestamps() {
		// Only fills gaps, so a startedAt from the copy constructor or withStartedAt is kept; the
		// values stay in the builder, so a later build reuses them.
		if (status == CheckRun.Status.IN_PROGRESS && startedAt == null) {
			startedAt = LocalDateTime.now(ZoneOffset.UTC);
		}
		if (status == CheckRun.Status.COMPLETED && completedAt == null) {
			completedAt = LocalDateTime.now(ZoneOffset.UTC);
		}
	}

	// endregion

	// region Helpers

	/** Useful function to completely reset a finished check run to an in progress state. */
	public CheckRunBuilder setInProgress() {
		// startedAt and annotations are left as they are, so a placeholder attached by an earlier
		// build stays on the next one.
		conclusion = null;
		completedAt = null;
		status = CheckRun.Status.IN_PROGRESS;
		return this;
	}

	@Contract("null->null")
	private static @Nullable String formatAsIsoString(@Nullable LocalDateTime dateTime) {
		if (dateTime == null) {
			return null;
		}
		return CheckRun.ISO_8601_FORMAT.format(dateTime);
	}

	private @Nullable String getDetailsUrlString() {
		if (detailsUrl == null) {
			return null;
		}

		return detailsUrl.toString();
	}

	public static Set<String> getMelnevoCheckRunNamesAndPrefixes(String contextIdentifier) {
		// One name per type, without any suffix; equal names merge into a single set entry.
		return Arrays.stream(ECheckRunType.values()).map(type -> createCheckRunName(contextIdentifier, type))
				.collect(Collectors.toSet());
	}

	public static String createCheckRunName(String contextIdentifier, ECheckRunType checkRunType) {
		return MelnevoCheckRunName.fromType(checkRunType).create(contextIdentifier);
	}

	// endregion

	private static final class MelnevoCheckRunName {
		private final @Nullable String name;
		private final @Nullable ECheckRunType type;
		private @Nullable String nameSuffix;

		private MelnevoCheckRunName(@Nullable String name, @Nullable ECheckRunType type) {
			// The exclusive or holds only when exactly one of the two is non-null, so both-null
			// and both-set are rejected.
			CCSMAssert.isTrue(
					(name == null) ^ (type == null),
					"Exactly one of name and type must be set."
			);
			this.name = name;
			this.type = type;
			this.nameSuffix = null;
		}

		public static MelnevoCheckRunName fromName(@NonNull String name) {
			return new MelnevoCheckRunName(name, null);
		}

		public static MelnevoCheckRunName fromType(@NonNull ECheckRunType type) {
			return new MelnevoCheckRunName(null, type);
		}

		public MelnevoCheckRunName setNameSuffix(@Nullable String nameSuffix) {
			// Only type-based names take a suffix, because create returns a fixed name without
			// looking at the suffix.
			CCSMAssert.isTrue(
					name == null && type != null,
					"'nameSuffix' must only be set when a type is set."
			);
			this.nameSuffix = nameSuffix;
			return this;
		}

		public String create(String contextIdentifier) {
			if (name != null) {
				return name;
			}
			// An empty or null suffix adds nothing, e.g. context "main", readable name "Build" and
			// suffix "java" give "main | Build | java", and without the suffix "main | Build".
			String suffix = StringUtils.isEmpty(nameSuffix) ? "" : " | " + nameSuffix;
			return contextIdentifier + " | " + Objects.requireNonNull(type).getReadableName() + suffix;
		}
	}

}
