/*
 * Selects, for content hashes sent by Melnevo, the local basic token elements whose content still
 * matches. All requested paths are fetched from the index in one call; each element is then
 * re-hashed and compared with the sent hash. Matching elements are returned keyed by uniform path,
 * mismatches are logged at debug level, and any file left unmatched is reported at error level.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds only static helpers for matching execution-server content against content hashes sent by
 * Melnevo.
 */
public final class ClangTidyOutsourcedAnalysisLocalContentReader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Loads local basic token elements for the given content hashes.
     */
    public static Map<String, BasicTokenElementInfo> loadLocalBasicTokenElements(@Nullable CommitDescriptor commit,
                                                                                 Map<String, String> fileContentHashes,
                                                                                 BasicTokenElementIndex basicTokenElementIndex)
            throws StorageException {
        // Receives only the elements whose hashes matched, so its size is the number of files
        // usable for analysis.
        Map<String, BasicTokenElementInfo> basicTokenElements = new HashMap<>();
        // One batch lookup over all requested paths, instead of one index access per file inside
        // the loop.
        Map<String, BasicTokenElementInfo> elements =
                basicTokenElementIndex.getTokenElementsByPath(fileContentHashes.keySet());
        for (Map.Entry<String, String> fileInfo : fileContentHashes.entrySet()) {
            String uniformPath = fileInfo.getKey();
            String contentHash = fileInfo.getValue();
            BasicTokenElementInfo elementOnExecutionServer =
                    elements.get(uniformPath);
            // Equality with the hash sent by Melnevo shows that the local content is the same
            // content Melnevo analysed; any other local version is left out of the result.
            if(contentHash.equals(
                    ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(elementOnExecutionServer))) {
                basicTokenElements.put(elementOnExecutionServer.getUniformPath(), elementOnExecutionServer);
            } else {
                LOGGER.debug("Content will not be used for analysis: Found '{}' reading at {}, but hashes did not match.", uniformPath, HistoryAccessOption.readCommit(commit));
            }
        }
        if (!basicTokenElements.isEmpty()) {
            LOGGER.debug("Found local content for {} file(s) at {}.", basicTokenElements.size(), HistoryAccessOption.readCommit(commit));
        }
        // Counts requested files that are absent from the result, whether not found or mismatched;
        // for example, 5 requested and 3 matched gives 2, and those 2 paths are listed in single
        // quotes in the error.
        int missingFiles = fileContentHashes.size() - basicTokenElements.size();
        if (missingFiles > 0) {
            LOGGER.error("Missing local content at {} for file(s): {}",
                    HistoryAccessOption.readCommit(commit),
                    fileContentHashes.entrySet().stream().filter(Predicate.not(entry -> basicTokenElements.containsKey(entry.getKey())))
                            .map(Map.Entry::getKey).map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(", "))
            );
        }
        return basicTokenElements;
    }

}
