/*
 * Builds, for a list of commits, the files they affected together with the commit types and
 * subtypes recorded for each file, and serves the result as JSON or CSV.
 * getAffectedFilesForCommits checks the optional type filter, loads the repository log file
 * entries for the commits, and groups and counts their types and subtypes by path. It then pairs
 * each churn element from AffectedFilesUtils with the sets recorded for its path. The CSV endpoint
 * calls the JSON method and writes its entries, so both apply the same filter and the same
 * validation.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.jspecify.annotations.Nullable;
import org.supercsv.io.CsvListWriter;

@Path("api/projects/{project}/commits/affected-files")
public class AffectedFilesService extends ApiBase {

	private static final String TYPE_PARAMETER_DESCRIPTION = "The commit type or subtype to include in the response. One of ECommitType or EExternalAnalysisResultType. For regular code commits, the type is 'CODE_COMMIT', which is also the default value.";

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get affected files by commits", description = "Returns a wrapper object with repository log file entries for commits, i.e. the association between files and repository log entries."
			+ " The returned typeCounts mapping will always count the entries across all types (not just the passed one).", tags = {
					"Project", "Test Gap Analysis" })
	public AffectedFiles getAffectedFilesForCommits(
			@QueryParam("commit") List<CommitDescriptor> commits,
			@Parameter(description = TYPE_PARAMETER_DESCRIPTION) @QueryParam("type") @Nullable String typeOrSubType)
			throws StorageException {
		// Both stay null when no filter is given. When one is given, the string is tried against
		// both enums, so at least one of them ends up set, and both are set if the name exists in
		// both enums.
		ECommitType type = null;
		EExternalAnalysisResultType subType = null;
		if (typeOrSubType != null) {
			type = EnumUtils.valueOf(ECommitType.class, typeOrSubType);
			subType = EnumUtils.valueOf(EExternalAnalysisResultType.class, typeOrSubType);
			// The code treats a null result from EnumUtils.valueOf as no match, so a string
			// matching neither enum is rejected with HTTP 400 before any index is opened.
			if (type == null && subType == null) {
				throw new BadRequestException("Unknown type, expected one of ECommitType or EExternalAnalysisResultType but was: " + typeOrSubType);
			}
		}

		// Log entries are read for all commits regardless of the filter, which is why typeCounts
		// below covers every type and not only the requested one.
		List<RepositoryLogFileEntry> logFileEntries = openProjectIndex(RepositoryLogFileIndex.class, null)
				.getEntriesByCommits(commits);

		// The parsed commit type is passed through as given, so with a subtype-only filter this
		// argument is null.
		List<TokenElementChurnWithOriginInfo> affectedFiles = AffectedFilesUtils
				.getAffectedFiles(getProjectStorageSystem(), commits, type);
		CounterSet<String> typeCounts = new CounterSet<>();
		SetMap<String, ECommitType> typesByUniformPath = new SetMap<>();
		SetMap<String, EExternalAnalysisResultType> subTypesByUniformPath = new SetMap<>();
		// Each log entry lands in exactly one bucket: under its subtype when it has one, otherwise
		// under its commit type. For example, two CODE_COMMIT entries for A.java and one entry for
		// B.java with subtype S give typeCounts CODE_COMMIT=2 and S=1, with A.java mapped to
		// {CODE_COMMIT} and B.java to {S}.
		logFileEntries.forEach(fileEntry -> {
			if (fileEntry.getSubType() != null) {
				typeCounts.inc(fileEntry.getSubType().name());
				// Both SetMaps are keyed by the string from toStringAsMigrationFrontier and are
				// later looked up with the churn element's uniform path, so a file's sets are
				// found only when these two strings are equal.
				subTypesByUniformPath.add(fileEntry.getUniformPath().toStringAsMigrationFrontier(), fileEntry.getSubType());
			} else {
				typeCounts.inc(fileEntry.getCommitType().name());
				typesByUniformPath.add(fileEntry.getUniformPath().toStringAsMigrationFrontier(), fileEntry.getCommitType());
			}
		});

		List<ElementChurnWithCommitTypes> entries = new ArrayList<>();
		for (TokenElementChurnWithOriginInfo affectedFile : affectedFiles) {
			// Without a filter every affected file is kept. With one, a file is dropped only if
			// its path has neither the requested commit type nor the requested subtype; for
			// example, type=CODE_COMMIT keeps A.java with {CODE_COMMIT} and drops B.java, whose
			// commit type set is empty.
			if (typeOrSubType != null) {
				if ((type == null || !typesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath()).contains(type)) &&
						(subType == null || !subTypesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath()).contains(subType))) {
					continue;
				}
			}
			// The full type and subtype sets of the path are attached, not just the requested one,
			// so a kept file may also list other types.
			entries.add(new ElementChurnWithCommitTypes(
					affectedFile,
					typesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath()),
					subTypesByUniformPath.getCollectionOrEmpty(affectedFile.getUniformPath())
			));
		}

		return new AffectedFiles(entries, typeCounts);
	}

	@GET
	@Path("csv")
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get affected files for the given commits as CSV", description = "Returns repository log file entries for commits, i.e. the association between files and repository log entries.", tags = {
			"Project", "Test Gap Analysis" })
	public Response getAffectedFilesCsv(
			@QueryParam("commit") List<CommitDescriptor> commits,
			@Parameter(description = TYPE_PARAMETER_DESCRIPTION) @QueryParam("type") @Nullable String typeOrSubType
	) throws StorageException {
		// Delegating to the JSON method reuses its validation, so an unknown type also yields HTTP
		// 400 here. The filter value becomes part of the download name.
		AffectedFiles affectedFiles = getAffectedFilesForCommits(commits, typeOrSubType);
		return CsvServiceUtils.createCsvResponse(
				"affected-files-" + typeOrSubType,
				writer -> createCsvWriter(affectedFiles, writer)
		);
	}

	/**
	 * Writes one row per kept entry: its path, origin name and change type display name.
	 * typeCounts and the type sets are not written to the CSV.
	 */
	private static void createCsvWriter(AffectedFiles affectedFiles, CsvListWriter csvListWriter) throws IOException {
		csvListWriter.writeHeader("Path", "Change Origin", "Change Type");
		for (ElementChurnWithCommitTypes affectedFile : affectedFiles.affectedFiles) {
			csvListWriter.write(
					affectedFile.getUniformPath(),
					affectedFile.getChangeEntryOrigin().getHumanReadableName(),
					affectedFile.getChangeType().displayName
			);
		}
	}

	/**
	 * JSON body of the endpoint: the filtered entries plus per-type counts built from all log
	 * entries.
	 */
	public record AffectedFiles(
			@JsonProperty List<ElementChurnWithCommitTypes> affectedFiles,
			@JsonProperty CounterSet<String> typeCounts) {
	}

	/**
	 * Churn element extended with the commit types and external-analysis subtypes that the log
	 * recorded for its path.
	 */
	public static class ElementChurnWithCommitTypes extends TokenElementChurnWithOriginInfo {
		private static final long serialVersionUID = 1L;

		/**
		 * Used only as the label for the commit types in toString.
		 */
		private static final String COMMIT_TYPES_PROPERTY = "commitTypes";
		@JsonProperty
		private final Set<ECommitType> commitTypes;
		@JsonProperty
		private final Set<EExternalAnalysisResultType> subTypes;

		/** Constructor for Jackson/Java serialization */
		@JsonCreator
		public ElementChurnWithCommitTypes(@JsonProperty CommitDescriptor commit,
										   @JsonProperty CommitDescriptor latestCommitWithFilePresent,
										   @JsonProperty CommitDescriptor introductionCommit,
										   @JsonProperty String uniformPath,
										   @JsonProperty EElementHistoryChangeType changeType,
										   @JsonProperty EChangeEntryOrigin changeEntryOrigin,
										   @JsonProperty @Nullable String originPath,
										   @JsonProperty @Nullable CommitDescriptor originCommit,
										   @JsonProperty Set<ECommitType> commitTypes,
										   @JsonProperty Set<EExternalAnalysisResultType> subTypes
		) {
			super(commit, latestCommitWithFilePresent, introductionCommit, uniformPath, changeType, changeEntryOrigin, originPath, originCommit);

			// Jackson may pass null for an absent property, and emptyIfNull keeps both fields from
			// holding null.
			this.commitTypes = CollectionUtils.emptyIfNull(commitTypes);
			this.subTypes = CollectionUtils.emptyIfNull(subTypes);
		}

		/**
		 * Copies each of the eight base properties from the given element and delegates to the
		 * Jackson constructor, so both construction paths share the same null handling.
		 */
		public ElementChurnWithCommitTypes(TokenElementChurnWithOriginInfo element,
										   Set<ECommitType> commitTypes,
										   Set<EExternalAnalysisResultType> subTypes) {
			this(element.getCommit(), element.getLatestCommitWithFilePresent(), element.getIntroductionCommit(),
					element.getUniformPath(), element.getChangeType(), element.getChangeEntryOrigin(),
					element.getOriginPath(), element.getOriginCommit(),
					commitTypes, subTypes
			);
		}

		@Override
		public String toString() {
			// The output lists the base properties and the commit types, but leaves out subTypes
			// and the change entry origin.
			return MoreObjects.toStringHelper(this)
					.add("uniformPath", getUniformPath())
					.add("changeType", getChangeType())
					.add("commit", getCommit())
					.add("latestCommitWithFilePresent", getLatestCommitWithFilePresent())
					.add("introductionCommit", getIntroductionCommit())
					.add("originPath", getOriginPath())
					.add("originCommit", getOriginCommit())
					.add(COMMIT_TYPES_PROPERTY, commitTypes)
					.toString();
		}
	}
}
