package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Updates the clone chunks by path index, based on a modified token element index.
 */
public class CloneChunkIndexSynchronizer extends AnalysisStepBase {
    /** Static logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Parameter name for {@link #chunkLength} */
    public static final String CHUNK_LENGTH_PARAMETER = "chunk-length";

    /** Parameter name for {@link #ignoredUniformPathPatterns} */
    public static final String IGNORED_PATTERN_PARAMETER = "ignored-pattern";

    /** Patterns used to filter out files from clone detection, based on their uniform path. */
    @StepParameter(value = IGNORED_PATTERN_PARAMETER, optional = true)
    private final List<String> ignoredUniformPathPatterns = new ArrayList<>();

    /** Compiled versions of {@link #ignoredUniformPathPatterns}. */
    private final PatternList compiledIgnoredUniformPathPatterns = new PatternList();

    /** Defines the amount of units in each chunk. */
    @StepParameter(value = CHUNK_LENGTH_PARAMETER, optional = true)
    private int chunkLength = 5;

    /** The token element index containing the tokens of the elements. */
    @IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
    private TokenElementIndex contentIndex;

    /** The delta determining, which elements were added, changed or deleted. */
    @DeltaSource(value = TokenElementIndex.class, indexName = "content")
    private KeyDelta contentDelta;

    /** The index to insert new clone chunks into. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private CloneChunkByPathIndex cloneChunkIndex;

    @Override
    public void execute() throws StorageException {
        // A pattern that fails to convert is logged and skipped, while the remaining patterns
        // still apply.
        compileUniformPathPatterns();

        // The length is stored on every run, so readers of the by-path index know which window
        // size produced the stored chunks.
        cloneChunkIndex.setChunkLength(chunkLength);
        if (!contentDelta.getDeletedKeys().isEmpty()) {
            // Deletions run before insertions.
            cloneChunkIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
        }
        if (!contentDelta.getAddedOrChangedKeys().isEmpty()) {
            List<TokenElementInfo> tokenElementInfos = contentIndex
                    .getValues(contentDelta.getAddedOrChangedKeysAsStrings(), true);
            cloneChunkIndex.insertFiles(CollectionUtils.filter(tokenElementInfos, this::isNonIgnoredElement),
                    chunkLength);
        }
    }

    /** Compiles {@link #ignoredUniformPathPatterns}. */
    private void compileUniformPathPatterns() {
        for (String pattern : ignoredUniformPathPatterns) {
            try {
                compiledIgnoredUniformPathPatterns.add(AntPatternUtils.convertPattern(pattern, true));
            } catch (PatternSyntaxException e) {
                LOGGER.error("Failed to convert ant pattern " + pattern + ". Skipping this pattern!", e);
            }
        }
    }

    /** Returns true if the element is not blacklisted by parameter and is not one of the architecture files. */
    private boolean isNonIgnoredElement(TokenElementInfo element) {
        // Architecture files are always excluded, whatever patterns are configured.
        return !compiledIgnoredUniformPathPatterns.findsAnyIn(element.getUniformPath())
                && !ArchitectureDefinition.isArchitectureFile(element.getUniformPath());
    }
}
