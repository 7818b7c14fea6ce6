/*
 * Serves GET requests for repository log file history entries of a project, picked by the target
 * after the slash. A target matching the service commit pattern is parsed as a commit: the file
 * entries of that commit are read and augmented with element history read at that commit. Any
 * other target is treated as a uniform path. Its element history is read up to the end commit
 * given by t, and createRepositoryLogFileEntries walks it, following move and copy origins back to
 * the path the element came from until an ADD. Both branches end in filterAndSerialize, which can
 * drop entries that come from external uploads.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This URL can be used to query repository log file entries, i.e. the information about the association between files
 * and logs.
 */
@ASolmeRioService(id = "repository-log-file/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns repository log file entries, i.e. the association between files and repository log entries.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RepositoryLogFileHistoryEntry>", description = "If the value after the slash is a number, it is interpreted as a timestamp (milliseconds since 1970) and all entries for the log identified by this timestamp are returned. Otherwise, the value is interpreted as a uniform "
		+ "path and all entries affecting this uniform path are returned.")
@ASolmeRioServiceParameterDocs({
		// determineEndCommit parses this value with parseCommit. Without it, the path query reads
		// the default branch at Long.MAX_VALUE.
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = RepositoryLogFileService.EXCLUDE_EXTERNAL_UPLOADS_PARAMETER, description = RepositoryLogFileService.EXCLUDE_EXTERNAL_UPLOAD_PARAMETER_DESCRIPTION) })
public class RepositoryLogFileService extends SolmeRioServiceBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** See {@link #EXCLUDE_EXTERNAL_UPLOAD_PARAMETER_DESCRIPTION}. */
	public static final String EXCLUDE_EXTERNAL_UPLOADS_PARAMETER = "excludeExternalUploads";

	/** Description of the {@link #EXCLUDE_EXTERNAL_UPLOADS_PARAMETER}. */
	public static final String EXCLUDE_EXTERNAL_UPLOAD_PARAMETER_DESCRIPTION = "Whether to exclude external uploads (e.g. coverage uploads) from the result.";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);

		String target = query.getTarget();

		List<RepositoryLogFileHistoryEntry> entries;
		// Commit targets return here, so the element history store and the end commit are only
		// opened and computed for path targets.
		if (UnresolvedCommitDescriptorUtils.SERVICE_COMMIT_PATTERN.matcher(target).matches()) {
			entries = getRepositoryLogFileHistoryEntriesByCommit(target);
			return filterAndSerialize(entries, query);
		}

		// The raw store and the schema entry are opened once and reused for every origin lookup in
		// createRepositoryLogFileEntries.
		IStore rawElementHistoryStore = openStoreInProject("elementhistory", ElementHistoryIndex.class);

		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema().getEntry("elementhistory");
		CommitDescriptor endCommit = determineEndCommit(query);
		// A start of 0 asks for history from the beginning, and the same start is passed on to
		// each origin lookup.
		long start = 0;

		// we need to strip the architecture prefix from the path when querying the element history
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(target)) {
			target = ArchitectureMetricsUtils.removeArchitecturePathPrefix(target);
		}

		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(target, endCommit, start,
				openCommitDescriptorIndex(), rawElementHistoryStore, schemaEntry);
		// The list is reversed here because createRepositoryLogFileEntries loops from the last
		// index down to 0, so it visits entries in the order getEntryHistory returned them. The
		// same reverse is repeated there after each origin jump.
		Collections.reverse(elementHistoryList);
		entries = createRepositoryLogFileEntries(rawElementHistoryStore, start, target, elementHistoryList,
				schemaEntry);

		// The collected list is turned around, so the entry recorded last, where the walk stopped,
		// comes first in the response.
		Collections.reverse(entries);

		return filterAndSerialize(entries, query);
	}

	/** If {@link #EXCLUDE_EXTERNAL_UPLOADS_PARAMETER} is set, filter out external uploads before serializing. */
	private HttpResult filterAndSerialize(List<RepositoryLogFileHistoryEntry> entries, HttpQuery query)
			throws StorageException {
		boolean excludeExternalUploads = query.getBooleanParameter(EXCLUDE_EXTERNAL_UPLOADS_PARAMETER);
		if (excludeExternalUploads) {
			return serializeObjectToHttp(filterExternalUploads(entries), query);
		}
		return serializeObjectToHttp(entries, query);
	}

	/**
	 * Fetches the {@link RepositoryLogEntry} for each entry and keeps only those entries whose repository log entry
	 * does not stem from an external analysis upload (e.g. a coverage upload).
	 */
	private List<RepositoryLogFileHistoryEntry> filterExternalUploads(List<RepositoryLogFileHistoryEntry> entries)
			throws StorageException {
		RepositoryLogIndex repoLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The loop below reads entries, commits and repoLogEntries with one index i, so the result
		// of getEntries is used as matching commits position by position.
		List<CommitDescriptor> commits = CollectionUtils.map(entries, CommitAssociatedObjectBase::getCommit);
		List<RepositoryLogEntryAggregate> repoLogEntries = repoLogIndex.getEntries(commits);

		List<RepositoryLogFileHistoryEntry> filteredEntries = new ArrayList<>();
		for (int i = 0; i < repoLogEntries.size(); i++) {
			RepositoryLogEntryAggregate logEntry = repoLogEntries.get(i);

			// A commit without a log entry is logged and its file entry is left out rather than
			// failing the request, so the result may be shorter than the input.
			if (logEntry == null) {
				LOGGER.error("No repository log entry found for commit " + commits.get(i));
			} else if (!List.of("external analysis", EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId())
					.contains(logEntry.getPrimaryEntry().getConnectorIdentifier())) {
				filteredEntries.add(entries.get(i));
			}
			// External analysis uploads have the connector id of their upload type ("external analysis" in older
			// stores) as a repository identifier in the repository log
		}
		return filteredEntries;
	}

	/**
	 * Returns a list of repository log file history entries for given commit.
	 *
	 * @param commitDescription
	 *            is the string representation of a {@link CommitDescriptor}.
	 */
	private List<RepositoryLogFileHistoryEntry> getRepositoryLogFileHistoryEntriesByCommit(String commitDescription)
			throws StorageException {
		// The commit's branch and timestamp are used again below to open the element history as of
		// that same commit.
		CommitDescriptor commit = parseCommit(commitDescription);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<RepositoryLogFileEntry> entries = logFileIndex.getEntriesByCommit(commit);
		// Reading history at the commit's own branch and timestamp makes the added history
		// information match the state at that commit.
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex);
	}

	/**
	 * Creates the list of {@link RepositoryLogFileHistoryEntry} objects for the given element history.
	 */
	private List<RepositoryLogFileHistoryEntry> createRepositoryLogFileEntries(IStore rawElementHistoryStore,
			long start, String uniformPath, List<ElementHistoryEntry> elementHistoryList, SchemaEntry schemaEntry)
			throws AssertionError, StorageException {
		List<RepositoryLogFileHistoryEntry> entries = new ArrayList<>();

		// we iterate through the element history in reverse order, following origin changes until the element was
		// added.
		for (int i = elementHistoryList.size() - 1; i >= 0; i--) {
			ElementHistoryEntry elementHistory = elementHistoryList.get(i);
			// Each entry is recorded under the path in effect at that point of the walk, so
			// entries older than a move or copy carry the origin path.
			entries.add(new RepositoryLogFileHistoryEntry(uniformPath, elementHistory));
			switch (elementHistory.getChangeType()) {
			case ADD:
				// Setting i to 0 lets the loop's decrement make it -1 and end the loop, so nothing
				// older than the addition is visited.
				i = 0;
				break;
			case MOVE, COPY:
				// The walk continues with the origin path's history, read only up to the origin
				// commit, so later changes of the origin path are not included.
				uniformPath = elementHistory.getOriginPath();
				elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, elementHistory.getOriginCommit(), start,
						openCommitDescriptorIndex(), rawElementHistoryStore, schemaEntry);
				Collections.reverse(elementHistoryList);
				// i is set to the new list size because the loop's i-- comes next. For example,
				// with a new list of 3 entries, i becomes 3 and then 2, which resumes at the last
				// index.
				i = elementHistoryList.size();
				break;
			// Other change types only record the entry, and the walk moves on to the next index.
			default:
				break;
			}
		}

		return entries;
	}

	/**
	 * Determines the timestamp for which the query should be performed.
	 */
	private CommitDescriptor determineEndCommit(HttpQuery query) throws StorageException {
		Map<String, String[]> parameters = query.getParameters();

		// With no t parameter, the query reads the default branch at the largest possible
		// timestamp.
		if (!parameters.containsKey("t")) {
			return new CommitDescriptor(openCommitDescriptorIndex().getDefaultBranchName(), Long.MAX_VALUE);
		}
		// Only the first value of t is used; any further values of the parameter are ignored.
		return parseCommit(parameters.get("t")[0]);
	}
}
