package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

public class RepositoryContentUpdaterFilteringSupport {

    /** Parameter name constant for a file exclusion patterns. */
    public static final String CONTENT_EXCLUDE_PATTERN_PARAMETER = "content-exclude-pattern";

    /**
     * Parameter name constant for a list of patterns. What ever is matched gets deleted
     * from the input and will not reach the clones, metrics, etc.
     */
    public static final String TEXT_FILTER_PATTERN_PARAMETER = "text-filter-pattern";

    /** Parameter name constant for a maximum file size in bytes. */
    public static final String MAX_FILE_SIZE_PARAMETER = "max-file-size";

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Regex patterns of files to exclude. */
    @StepParameter(value = CONTENT_EXCLUDE_PATTERN_PARAMETER, optional = true)
    private final List<String> contentExcludePatterns = new ArrayList<>();

    /** The compiled content exclude patterns. */
    private PatternList compiledContentExcludePatterns;

    /** List of regular expression patterns to filter. */
    @StepParameter(value = TEXT_FILTER_PATTERN_PARAMETER, optional = true)
    public final List<String> filterPatterns = new ArrayList<>();

    /** The compiled filter patterns. */
    private PatternList compiledFilterPatterns;

    /** The resource type index, writable. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    public ExtendedResourceTypeIndex resourceTypeIndex;

    @StepParameter(value = MAX_FILE_SIZE_PARAMETER, optional = true)
    private String maximumFileSizeInput;

    /** The maximum bytes per file. */
    private long maximumBytesPerFile = -1;

    /** Ant patterns of the paths included in each code scope (none: all paths). */
    @StepParameter(value = "code-scope-path-include-patterns", optional = true)
    private CodeScopeAware<List<String>> codeScopePathIncludePatterns = CodeScopeAware.empty();

    /** Ant patterns of the paths excluded from each code scope. */
    @StepParameter(value = "code-scope-path-exclude-patterns", optional = true)
    private CodeScopeAware<List<String>> codeScopePathExcludePatterns = CodeScopeAware.empty();

    /** Regular expressions of the contents of the files included in each code scope (none: all contents). */
    @StepParameter(value = "code-scope-content-include-patterns", optional = true)
    private CodeScopeAware<List<String>> codeScopeContentIncludePatterns = CodeScopeAware.empty();

    /** Regular expressions of the contents of the files excluded from each code scope. */
    @StepParameter(value = "code-scope-content-exclude-patterns", optional = true)
    private CodeScopeAware<List<String>> codeScopeContentExcludePatterns = CodeScopeAware.empty();

    /** Whether a file (path and content) belongs to the code scope, in the order the code scopes are tried. */
    private @Nullable Map<CodeScopeName, BiPredicate<String, String>> codeScopeMatchers;

    /**
     * Returns the code scope of the file: the first code scope (by name, the default code scope last, as it covers
     * the code that no other code scope covers) whose path and content patterns take the file, or null if none does.
     * Without code scope patterns all files belong to the default code scope.
     */
    public @Nullable CodeScopeName determineCodeScope(String uniformPath, String textContent) throws SolmeRioException {
        if (codeScopeMatchers == null) {
            codeScopeMatchers = new LinkedHashMap<>();
            List<CodeScopeName> codeScopes = new ArrayList<>(codeScopePathIncludePatterns.getCodeScopeNames());
            if (codeScopes.remove(CodeScopeName.DEFAULT)) {
                codeScopes.add(CodeScopeName.DEFAULT);
            }
            for (CodeScopeName codeScope : codeScopes) {
                IncludeExcludeAntPatternSupport paths = new IncludeExcludeAntPatternSupport(
                        codeScopePathIncludePatterns.getValue(codeScope), codeScopePathExcludePatterns.getValue(codeScope));
                PatternList contentIncludes = compilePatterns(codeScopeContentIncludePatterns.getValue(codeScope));
                PatternList contentExcludes = compilePatterns(codeScopeContentExcludePatterns.getValue(codeScope));
                codeScopeMatchers.put(codeScope, (path, content) -> paths.isIncluded(path)
                        && (contentIncludes.isEmpty() || contentIncludes.findsAnyIn(content))
                        && !contentExcludes.findsAnyIn(content));
            }
        }
        if (codeScopeMatchers.isEmpty()) {
            return CodeScopeName.DEFAULT;
        }
        for (Map.Entry<CodeScopeName, BiPredicate<String, String>> matcher : codeScopeMatchers.entrySet()) {
            if (matcher.getValue().test(uniformPath, textContent)) {
                return matcher.getKey();
            }
        }
        return null;
    }

    /** Compiles the regular expressions. */
    private static PatternList compilePatterns(List<String> patterns) throws SolmeRioException {
        PatternList compiled = new PatternList();
        for (String pattern : patterns) {
            compiled.add(CommonUtils.compilePattern(pattern));
        }
        return compiled;
    }

    /**
     * Determines the deletions on the provided <code>textContent</code> and records
     * content-excluded paths in the resource type index.
     *
     * @return A list containing all deletions that were determined (compacted)
     */
    public List<Deletion> determineDeletions(String uniformPath, String textContent, ELanguage language) throws SolmeRioException {
        List<Deletion> deletions = new ArrayList<>();
        List<String> contentExcludedPaths = new ArrayList<>();

        // A wholly excluded file gets a single deletion over all of its text and skips all other
        // filters.
        if (isContentExcluded(language, textContent, uniformPath)) {
            deletions.add(new Deletion(0, textContent.length(), true));
            contentExcludedPaths.add(uniformPath);
        } else {
            if (language == ELanguage.CS) {
                filterGeneratedCsMethods(uniformPath, textContent, deletions);
            }
            deletions.addAll(calculateTextExclusions(uniformPath, textContent));
        }
        // Called even when the list is empty, so the index is touched for every file.
        resourceTypeIndex.addResourceType(contentExcludedPaths, EExtendedResourceType.CONTENT_EXCLUDED);
        // Deletions from several patterns may overlap or touch, so they are compacted before being
        // returned.
        return Deletion.compactDeletions(deletions);
    }

    /**
     * Executes deletion of filtered patterns and creates the resulting marker list.
     */
    private List<Deletion> calculateTextExclusions(String uniformPath, String textContent) throws SolmeRioException {
        // Compiled once on first use and then reused for every later file.
        if (compiledFilterPatterns == null) {
            compiledFilterPatterns = new PatternList();
            for (String pattern : filterPatterns) {
                compiledFilterPatterns.add(CommonUtils.compilePattern(pattern));
            }
        }

        List<Deletion> deletions = new ArrayList<>();
        for (Pattern filterPattern : compiledFilterPatterns) {
            try {
                Matcher matcher = filterPattern.matcher(textContent);
                while (matcher.find()) {
                    deletions.add(new Deletion(matcher.start(), matcher.end(), true));
                }
            } catch (StackOverflowError e) {
                ExceptionUtils.trimStackOverFlowTrace(e);
                LOGGER.error("Stack overflow occurred while trying to match " + filterPattern.pattern()
                        + " against the content of " + uniformPath + ". Try to simplify the text filter pattern"
                        + " or exclude the file from the analysis!", e);
            }
        }
        return deletions;
    }

    /** Adds the deletions of the language-specific filters (e.g. of generated C# methods) of the content. */
    public static void filterLanguageSpecificMethods(String uniformPath, String textContent, List<Deletion> deletions,
            ELanguage language) {
        if (language == ELanguage.CS) {
            filterGeneratedCsMethods(uniformPath, textContent, deletions);
        }
    }

    /**
     * Filters generated C# methods within designer generated files. Caller should
     * actually check if we have a C# file.
     */
    public static void filterGeneratedCsMethods(String uniformPath, String textContent, List<Deletion> deletions) {
        List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.CS);
        List<ShallowEntity> entities;
        try {
            // Any parse failure leaves the deletion list as it was, so the file is kept unfiltered
            // rather than failing the import.
            entities = ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(tokens);
        } catch (Exception e) {
            LOGGER.error("Error parsing file for filtering generated methods: " + uniformPath, e);
            return;
        }

        List<ShallowEntity> generatedMethods = ShallowEntityTraversalUtils.selectEntities(entities,
                RepositoryContentUpdaterFilteringSupport::isCsGeneratedMethod);

        for (ShallowEntity method : generatedMethods) {
            int startOffset = method.getStartOffset();
            int endOffset = method.getEndOffset();
            // Entities whose end comes before their start are skipped rather than producing an
            // invalid range.
            if (endOffset < startOffset) {
                continue;
            }
            // The end offset is inclusive, so one is added to get the exclusive end a Deletion
            // takes.
            deletions.add(new Deletion(startOffset, endOffset + 1, true));
        }
    }

    /** The generated method name to filter for. */
    private static final String CS_GENERATED_METHOD_NAME = "InitializeComponent";

    /** Return whether <code>entity</code> is a generated method. */
    private static boolean isCsGeneratedMethod(ShallowEntity entity) {
        if (entity.getType() != EShallowEntityType.METHOD) {
            return false;
        }
        return CS_GENERATED_METHOD_NAME.equals(entity.getName());
    }

    /** Returns whether the content of the given <code>uniformPath</code> is excluded. */
    private boolean isContentExcluded(ELanguage language, String content, String uniformPath) throws SolmeRioException {
        if (compiledContentExcludePatterns == null) {
            compiledContentExcludePatterns = new PatternList();
            for (String pattern : contentExcludePatterns) {
                compiledContentExcludePatterns.add(CommonUtils.compilePattern(pattern));
            }
        }

        if (maximumBytesPerFile < 0) {
            if (StringUtils.isEmpty(maximumFileSizeInput)) {
                // This is intended behaviour: if no maximum file size is specified
                // no files are thrown away.
                maximumBytesPerFile = Long.MAX_VALUE;
            } else {
                maximumBytesPerFile = FileSystemUtils.parseDataSize(maximumFileSizeInput);
            }
        }

        // This check runs before the size and pattern checks, so such files are never excluded.
        if (AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language, uniformPath, content)) {
            // Do not exclude third-party paths from the content
            return false;
        }

        // Compares the number of characters, which equals the byte count only for single-byte
        // text.
        if (content.length() > maximumBytesPerFile) {
            LOGGER.warn("Excluding file because of file size. " + uniformPath + " size in bytes: " + content.length() + " " +
                    "> " + maximumBytesPerFile);
            return true;
        }

        return compiledContentExcludePatterns.findsAnyIn(content);
    }
}
