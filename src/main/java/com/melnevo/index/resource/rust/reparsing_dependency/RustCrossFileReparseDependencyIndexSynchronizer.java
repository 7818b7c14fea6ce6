package com.melnevo.index.resource.rust.reparsing_dependency;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.rust.RustCrateInfo;
import com.melnevo.index.resource.rust.RustCratePathsIndex;
import com.melnevo.index.resource.rust.RustModulePathResolver;

import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.preprocessor.rust.RustUseImportParser;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * An {@link ChangeProcessorAnalysisStep} that is responsible for updating our
 * {@link RustCrossFileReparseDependencyIndex} for changes in the {@link BasicTokenElementIndex}.
 *
 * <p>
 * Analyzes token streams for Rust files to discover two categories of cross-file dependency tokens:
 * <ol>
 * <li>Local dependency tokens ({@code mod} declarations): resolved via
 * {@link RustModulePathResolver#computeModuleCandidates} into actual file paths.</li>
 * <li>External crate dependency tokens ({@code use} and {@code extern crate} declarations). Additionally,
 * {@link RustCratePathsIndex} is used to determine the crate that owns the current file.</li>
 * </ol>
 */
public class RustCrossFileReparseDependencyIndexSynchronizer extends ChangeProcessorAnalysisStep {

    /** Pattern for stripping quote characters from string literals. */
    private static final Pattern QUOTE_PATTERN = Pattern.compile("^[\"']|[\"']$");

    /**
     * Only the keys changed in the basic token element index trigger this step, so unchanged files
     * keep their stored tokens.
     */
    @DeltaSource(BasicTokenElementIndex.class)
    private KeyDelta basicContentIndexDelta;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BasicTokenElementIndex basicTokenElementIndex;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private RustCratePathsIndex rustCratePathsIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private RustCrossFileReparseDependencyIndex reparsingDependencyIndex;

    @Override
    public void execute() throws StorageException {
        // Deleted files are removed from the index
        List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();

        // Added & changed ones need to be analyzed
        Map<String, ArrayList<String>> updatedDepTokens = computeDepTokensForAddedOrChangedPaths(
                basicContentIndexDelta.getAddedOrChangedKeysAsStrings());

        // Deleted paths are dropped and changed paths replaced in one write, which keeps both
        // directions of the index in step.
        reparsingDependencyIndex.putUpdatedValuesForChangedPaths(updatedDepTokens, deletedUniformPaths);
    }

    /**
     * Computes all the dependency tokens for each of the given uniform paths. Expects a list of uniform paths which is
     * included in the basic token element index
     *
     * @param uniformPaths paths of the changed Rust files.
     */
    private Map<String, ArrayList<String>> computeDepTokensForAddedOrChangedPaths(List<String> uniformPaths)
            throws StorageException {
        // Paths that are not Rust or have no element get no entry, so their earlier tokens in the
        // index remain untouched.
        Map<String, ArrayList<String>> result = HashMap.newHashMap(uniformPaths.size());

        List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(uniformPaths);
        for (BasicTokenElementInfo element : elements) {
            // The element list may hold null for a path that has no token element.
            if (element != null && element.getLanguage() == ELanguage.RUST) {
                String uniformPath = element.getUniformPath();
                List<IToken> tokens = ScannerUtils.getTokens(element.getText(), ELanguage.RUST, uniformPath);
                // A crate with an empty name is treated as unknown, so no bare "crate:" token is
                // produced.
                String owningCrateName = rustCratePathsIndex.findCrateForFile(uniformPath)
                        .map(RustCrateInfo::name)
                        .filter(name -> !name.isEmpty())
                        .orElse(null);
                Set<String> depTokens = collectDepTokens(uniformPath, tokens, owningCrateName);
                result.put(uniformPath, new ArrayList<>(depTokens));
            }
        }
        return result;
    }

    /**
     * Collects all dependency tokens (both crate tokens and file tokens) from the token stream of a single Rust file.
     *
     * @param uniformPath    the uniform path of the Rust file
     * @param tokens          the pre-scanned token list
     * @param owningCrateName the name of the crate owning this file, or null if unknown
     * @return the set of dependency tokens with {@code crate:}/{@code file:} prefixes
     */
    @VisibleForTesting
    static Set<String> collectDepTokens(String uniformPath, List<IToken> tokens, @Nullable String owningCrateName) {
        // The insertion-ordered set drops repeated tokens, such as a crate named in both use and
        // extern crate, while keeping first-seen order.
        Set<String> depTokens = new LinkedHashSet<>();

        // A file depends on its own crate, so changes recorded under that crate token reach every
        // file of the crate.
        if (owningCrateName != null) {
            depTokens.add(RustCrossFileReparseDependencyIndex.buildCrateToken(owningCrateName));
        }

        for (int i = 0; i < tokens.size(); i++) {
            ETokenType type = tokens.get(i).getType();

            if (type == ETokenType.MODULE) {
                // Each handler returns the last token it consumed, and the loop increment then
                // moves past it; on no match it returns the keyword index, so scanning continues
                // at the next token.
                i = handleModDeclaration(tokens, i, uniformPath, depTokens);
            } else if (type == ETokenType.EXTERN) {
                i = handleExternCrate(tokens, i, depTokens);
            } else if (type == ETokenType.USE) {
                i = handleUseImport(tokens, i, depTokens);
            }
        }

        return depTokens;
    }

    /**
     * Handles a {@code mod name;} declaration. Resolves the module to file candidates and adds {@code file:} tokens.
     * Inline modules ({@code mod name { ... }}) are skipped.
     *
     * @return the index of the last consumed token
     */
    private static int handleModDeclaration(List<IToken> tokens, int modIndex, String uniformPath,
                                            Set<String> depTokens) {
        int nameIndex = RustAttributeUtils.skipComments(tokens, modIndex + 1);
        // Without an identifier after mod, this is not a module declaration, and nothing is
        // consumed.
        if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
            return modIndex;
        }

        int afterName = RustAttributeUtils.skipComments(tokens, nameIndex + 1);
        // Only mod name; refers to another file; mod name { ... } is inline and adds no file
        // tokens.
        if (afterName >= tokens.size() || tokens.get(afterName).getType() != ETokenType.SEMICOLON) {
            return modIndex;
        }

        // A #[path] attribute before mod overrides the default module file location when
        // candidates are computed.
        String customPath = findPathAttribute(tokens, modIndex);
        String moduleName = tokens.get(nameIndex).getText();

        // Every candidate file is recorded, because which of them exists is not known here; a new
        // file at any candidate path triggers a reparse.
        for (String candidate : RustModulePathResolver.computeModuleCandidates(uniformPath, moduleName, customPath)) {
            depTokens.add(RustCrossFileReparseDependencyIndex.buildFileToken(candidate));
        }
        return afterName;
    }

    /**
     * Handles an {@code extern crate name} declaration. Adds a crate token.
     *
     * @return the index of the last consumed token
     */
    private static int handleExternCrate(List<IToken> tokens, int externIndex, Set<String> depTokens) {
        int crateKeywordIndex = RustAttributeUtils.skipComments(tokens, externIndex + 1);
        // extern followed by anything but crate, e.g. an extern block or extern fn, is not a crate
        // dependency.
        if (crateKeywordIndex >= tokens.size() || tokens.get(crateKeywordIndex).getType() != ETokenType.CRATE) {
            return externIndex;
        }

        int nameIndex = RustAttributeUtils.skipComments(tokens, crateKeywordIndex + 1);
        if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
            return externIndex;
        }

        depTokens.add(RustCrossFileReparseDependencyIndex.buildCrateToken(tokens.get(nameIndex).getText()));
        return nameIndex;
    }

    /**
     * Handles a {@code use crate::...}, {@code use self::...}, or {@code use external_crate::...} import. Uses the
     * scanner's token types to distinguish local path prefixes (crate, self, super) from external crate names.
     *
     * @return the index of the last consumed token
     */
    private static int handleUseImport(List<IToken> tokens, int useIndex, Set<String> depTokens) {
        int rootIndex = RustAttributeUtils.skipComments(tokens, useIndex + 1);
        if (rootIndex >= tokens.size()) {
            return useIndex;
        }

        IToken rootToken = tokens.get(rootIndex);

        // Only an identifier root can name an external crate; crate, self and super are local
        // prefixes, and other roots such as :: or { are skipped.
        if (rootToken.getType() != ETokenType.IDENTIFIER
                || RustUseImportParser.isLocalPathPrefix(rootToken.getType())) {
            return useIndex;
        }

        // Only the root segment is recorded, so use serde::de::Visitor yields "crate:serde".
        depTokens.add(RustCrossFileReparseDependencyIndex.buildCrateToken(rootToken.getText()));
        return rootIndex;
    }

    /**
     * Searches backward from a {@code mod} keyword for a {@code #[path = "..."]} attribute.
     *
     * @return the path string if found, or null
     */
    private static @Nullable String findPathAttribute(List<IToken> tokens, int modIndex) {
        // Scanning starts before any visibility modifier, so pub mod x; still finds its
        // attributes.
        int i = RustAttributeUtils.skipVisibilityModifierBackward(tokens, modIndex - 1);

        while (i >= 0) {
            ETokenType type = tokens.get(i).getType();

            // Comments between attributes and mod are skipped.
            if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
                i--;
            } else if (type == ETokenType.RBRACK) {
                // Several attributes may be stacked; each is skipped in turn until one holds a
                // path literal.
                int attrStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
                if (attrStart < 0) {
                    // An unmatched bracket means no attribute can be found, so the default path is
                    // used.
                    return null;
                }
                if (RustAttributeUtils.attributeContainsToken(tokens, attrStart, "path")) {
                    String literal = extractFirstStringLiteralInAttribute(tokens, attrStart);
                    if (literal != null) {
                        return literal;
                    }
                }
                i = attrStart - 1;
            } else {
                // Any other token ends the attribute block of this mod, so no path attribute
                // applies.
                return null;
            }
        }

        return null;
    }

    /**
     * Extracts the first STRING_LITERAL token between {@code #} and the attribute's {@code ]}, with quotes stripped.
     */
    private static @Nullable String extractFirstStringLiteralInAttribute(List<IToken> tokens, int hashIndex) {
        int end = RustAttributeUtils.findAttributeEnd(tokens, hashIndex);
        // Only the first string literal counts, e.g. #[path = "a/b.rs"] gives a/b.rs once the
        // quotes are stripped.
        for (int i = hashIndex; i < end; i++) {
            if (tokens.get(i).getType() == ETokenType.STRING_LITERAL) {
                return QUOTE_PATTERN.matcher(tokens.get(i).getText()).replaceAll("");
            }
        }
        return null;
    }
}
