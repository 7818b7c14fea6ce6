package com.melnevo.index.resource.rust.reparsing_dependency;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.index.resource.rust.RustCrateInfo;
import com.melnevo.index.resource.rust.RustCratePathsIndex;
import com.melnevo.index.resource.rust.reparsing_dependency.RustMacroSurfaceIndex.MacroSurface;

import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Schedules reparsing of Rust files that depend on files whose macro surface changed. The macro
 * surface of a file consists of its {@code mod NAME;} declarations, {@code extern crate} items,
 * {@code #[macro_export]} {@code macro_rules!} definitions and {@code pub use} re-exports. This
 * trigger:
 * <ol>
 * <li>extracts the macro surface of each added or changed Rust file and stores it;</li>
 * <li>diffs it against the parent revision's stored surface to detect a change;</li>
 * <li>maps the changed files to file tokens (and crate tokens for crate-visible changes), merges in
 * changed crate names, and transitively expands the dependents via the parent revisions' dependency
 * indices; and</li>
 * <li>stores the resulting existing paths for reparsing under {@link #getSchedulingCommit()}.</li>
 * </ol>
 * Without parent dependency indices, the surfaces are still stored but an empty reparse set is
 * persisted.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class RustMacroSurfaceReparseTrigger extends ChangeProcessorAnalysisStep {

	/** Paths that changed between the parent and current revision. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicContentIndexDelta;

	/** Crate names added/changed/removed this revision. */
	@DeltaSource(RustCratePathsIndex.class)
	private KeyDelta crateInfoDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RustCratePathsIndex rustCratePathsIndex;

	/** Prior revisions' dependency indices, for transitive expansion to a fixpoint. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<RustCrossFileReparseDependencyIndex> parentReparsingDependencyIndices;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private RustMacroSurfaceIndex parentMacroSurfaceIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RustMacroSurfaceIndex macroSurfaceIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReparseRequiredIndex reparseRequiredIndex;

	@Override
	public void execute() throws StorageException {
		List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
		List<String> addedOrChangedUniformPaths = basicContentIndexDelta.getAddedOrChangedKeysAsStrings();

		// Always store the current per-path surface so the next revision can diff against it,
		// dropping the entry for deleted files.
		Map<String, MacroSurface> newSurfaces = computeMacroSurfacesForAddedOrChanged(addedOrChangedUniformPaths);
		// Stored before the early return, so a revision without parent dependency indices still
		// leaves surfaces for its successor to diff against.
		macroSurfaceIndex.putUpdatedSurfaces(newSurfaces);
		macroSurfaceIndex.remove(deletedUniformPaths);

		if (parentReparsingDependencyIndices.isEmpty()) {
			// No parent to diff against: still persist an (empty) reparse set for this commit.
			reparseRequiredIndex.storeAdditionalUniformPathsForReparsing(getSchedulingCommit(), Set.of(), Set.of());
			return;
		}

		// Must run after the parent check. The diff reads the previous revision's surface index,
		// while the parent surfaces themselves are left untouched by the writes above.
		ChangedSurfaceRoots roots = computeRootsWithChangedSurface(newSurfaces, deletedUniformPaths);
		Set<String> changedCrateTokens = collectChangedCrateTokens();

		// Changed crate names seed the expansion on their own, even when no file surface changed.
		Set<String> initialDepTokens = new HashSet<>(changedCrateTokens);
		for (String root : roots.anySurfaceChanged()) {
			initialDepTokens.add(RustCrossFileReparseDependencyIndex.buildFileToken(root));
		}
		// A crate-visible change reaches the files of the whole crate, so also query the crate token.
		for (String root : roots.crateVisible()) {
			// Files with no known crate, or a crate with an empty name, add no crate token and are
			// reached only through their file token.
			rustCratePathsIndex.findCrateForFile(root)
					.map(RustCrateInfo::name)
					.filter(name -> !name.isEmpty())
					.map(RustCrossFileReparseDependencyIndex::buildCrateToken)
					.ifPresent(initialDepTokens::add);
		}

		Set<String> additionalPathsToReparse = transitivelyExpandDependents(initialDepTokens);
		// Exclude paths already changed or deleted this revision from this trigger's output.
		additionalPathsToReparse.removeAll(addedOrChangedUniformPaths);
		additionalPathsToReparse.removeAll(deletedUniformPaths);
		// Persist only paths that actually exist: the prior revisions' dependency indices can name
		// files that no longer exist but are not reported as deleted in this delta.
		Set<String> alivePaths = basicTokenElementIndex.getContainedUniformPaths(new ArrayList<>(additionalPathsToReparse));
		reparseRequiredIndex.storeAdditionalUniformPathsForReparsing(getSchedulingCommit(), alivePaths, Set.of());
	}

	/**
	 * Expands a seed set of dependency tokens to a fixpoint over prior revisions' indices: pull each
	 * token's dependents, re-key them as file tokens, and repeat while new paths appear.
	 *
	 * @return the starting dependents plus all transitively reached files.
	 */
	private Set<String> transitivelyExpandDependents(Set<String> initialDepTokens)
			throws StorageException {
		Set<String> result = new HashSet<>();
		Set<String> currentDepTokens = new HashSet<>(initialDepTokens);

		while (!currentDepTokens.isEmpty()) {
			Set<String> newDependents = collectDependentsOfTokens(new ArrayList<>(currentDepTokens));
			// Dropping already collected paths guarantees termination: every round must add at
			// least one new path or the loop stops, and the path set is bounded by what the parent
			// indices contain.
			newDependents.removeAll(result);
			if (newDependents.isEmpty()) {
				break;
			}
			result.addAll(newDependents);
			// Later rounds query only the file tokens of newly reached paths. Crate tokens are
			// used only in the seed, so a reached file does not pull in its whole crate.
			currentDepTokens = newDependents.stream()
					.map(RustCrossFileReparseDependencyIndex::buildFileToken)
					.collect(Collectors.toSet());
		}
		return result;
	}

	/**
	 * Union of paths across all prior revisions that declare any of the given tokens as a dependency.
	 * May include paths that no longer exist.
	 */
	private Set<String> collectDependentsOfTokens(List<String> tokenList) throws StorageException {
		Set<String> dependents = new HashSet<>();
		for (RustCrossFileReparseDependencyIndex parentIndex : parentReparsingDependencyIndices) {
			for (List<String> perToken : parentIndex.getPathsDependingOnTokens(tokenList)) {
				// A token with no dependents in a parent index may come back as null, and that
				// entry is skipped.
				if (perToken == null) {
					continue;
				}
				dependents.addAll(perToken);
			}
		}
		return dependents;
	}

	/**
	 * Computes the current revision's macro surface for each added/changed Rust file present in the
	 * index, keyed by uniform path. Files missing from the index or not written in Rust are skipped.
	 */
	private Map<String, MacroSurface> computeMacroSurfacesForAddedOrChanged(List<String> addedOrChangedUniformPaths)
			throws StorageException {
		Map<String, MacroSurface> result = new HashMap<>();
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(addedOrChangedUniformPaths);
		for (BasicTokenElementInfo element : elements) {
			// Null marks a path missing from the index. Non-Rust files get no surface, so they are
			// neither stored nor diffed.
			if (element == null || element.getLanguage() != ELanguage.RUST) {
				continue;
			}
			List<IToken> tokens = ScannerUtils.getTokens(element.getText(), ELanguage.RUST, element.getUniformPath());
			result.put(element.getUniformPath(), extractMacroSurfaceFromCurrentCode(tokens));
		}
		return result;
	}

	/**
	 * Partitions the paths whose surface changed into those whose crate-visible surface changed and
	 * those that changed at all, by diffing each path's current surface against its parent-revision
	 * surface (from {@link #parentMacroSurfaceIndex}). Paths without a parent surface count as changed
	 * in both respects. Deleted paths with a parent surface count as changed, and as crate-visible if
	 * their crate-visible surface was non-empty.
	 */
	private ChangedSurfaceRoots computeRootsWithChangedSurface(Map<String, MacroSurface> newSurfaces,
			List<String> deletedUniformPaths) throws StorageException {
		List<String> pathsToCompare = new ArrayList<>(newSurfaces.keySet());
		pathsToCompare.addAll(deletedUniformPaths);
		Map<String, MacroSurface> parentSurfaces = parentMacroSurfaceIndex.getMacroSurfaces(pathsToCompare);

		Set<String> crateVisible = new HashSet<>();
		Set<String> anyChanged = new HashSet<>();
		for (Map.Entry<String, MacroSurface> entry : newSurfaces.entrySet()) {
			String path = entry.getKey();
			MacroSurface parent = parentSurfaces.get(path);
			MacroSurface current = entry.getValue();
			// No parent surface (first-seen or added this revision): conservatively crate-visible.
			boolean crateVisibleDiffers = parent == null
					|| !parent.crateVisibleFingerprint().equals(current.crateVisibleFingerprint());
			boolean fileOnlyDiffers = parent == null
					|| !parent.fileOnlyFingerprint().equals(current.fileOnlyFingerprint());
			if (crateVisibleDiffers) {
				crateVisible.add(path);
			}
			if (crateVisibleDiffers || fileOnlyDiffers) {
				anyChanged.add(path);
			}
		}
		for (String deletedPath : deletedUniformPaths) {
			MacroSurface parent = parentSurfaces.get(deletedPath);
			// A deleted path with no stored parent surface is either not Rust or predates surface
			// tracking, so it seeds nothing.
			if (parent == null) {
				continue;
			}
			anyChanged.add(deletedPath);
			// Deleted: it was crate-visible iff its crate-visible fingerprint was non-empty.
			if (!parent.crateVisibleFingerprint().isEmpty()) {
				crateVisible.add(deletedPath);
			}
		}
		return new ChangedSurfaceRoots(crateVisible, anyChanged);
	}

	/**
	 * @param crateVisible      changed paths whose crate-visible surface changed; may be empty.
	 * @param anySurfaceChanged changed paths whose surface changed in any way; may be empty.
	 */
	private record ChangedSurfaceRoots(Set<String> crateVisible, Set<String> anySurfaceChanged) {
	}

	/** Crate tokens for all crates added, changed or deleted this revision. */
	private Set<String> collectChangedCrateTokens() {
		Set<String> tokens = new HashSet<>();
		for (String crateName : crateInfoDelta.getAddedOrChangedKeysAsStrings()) {
			tokens.add(RustCrossFileReparseDependencyIndex.buildCrateToken(crateName));
		}
		for (String crateName : crateInfoDelta.getDeletedKeysAsStrings()) {
			tokens.add(RustCrossFileReparseDependencyIndex.buildCrateToken(crateName));
		}
		return tokens;
	}

	// ---------------------------------------------------------------------
	// Macro-surface extraction
	// ---------------------------------------------------------------------

	/**
	 * Extracts the macro surface of a file, split into a crate-visible and a file-only fingerprint:
	 * <ul>
	 *   <li>{@code mod X;} — {@code crateVisible} if it has a visibility modifier, otherwise
	 *     {@code fileOnly},</li>
	 *   <li>{@code extern crate X;} (optionally {@code as Y}) — {@code crateVisible} if it carries
	 *     {@code #[macro_use]}, otherwise {@code fileOnly},</li>
	 *   <li>{@code macro_rules!} — its name, attribute and body are appended to {@code crateVisible} iff
	 *     it carries {@code #[macro_export]}; otherwise it is ignored,</li>
	 *   <li>{@code pub use PATH;} (optionally {@code pub(...)} restricted) — appended to
	 *     {@code crateVisible}.</li>
	 * </ul>
	 * Tokens are appended in source order, comments excluded, for a deterministic fingerprint.
	 */
	@VisibleForTesting
	public static MacroSurface extractMacroSurfaceFromCurrentCode(List<IToken> tokens) {
		// Each helper returns the index of the last token it consumed, or its input index when the
		// construct does not match, so the loop's increment resumes right after it.
		SurfaceBuilder surface = new SurfaceBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.MODULE) {
				i = appendModDeclaration(tokens, i, surface);
			} else if (type == ETokenType.EXTERN) {
				i = appendExternCrate(tokens, i, surface);
			} else if (type == ETokenType.MACRO_RULES) {
				i = appendMacroRulesIfExported(tokens, i, surface);
			} else if (type == ETokenType.PUB) {
				i = appendPubUse(tokens, i, surface);
			}
		}
		return surface.build();
	}

	/** Two mutable fingerprint buffers, classified at append time, built into a {@link MacroSurface}. */
	private static final class SurfaceBuilder {
		private final StringBuilder crateVisible = new StringBuilder();
		private final StringBuilder fileOnly = new StringBuilder();

		MacroSurface build() {
			return new MacroSurface(crateVisible.toString(), fileOnly.toString());
		}
	}

	/**
	 * {@code mod NAME ;} — an inline {@code mod NAME { … }} is skipped. A declaration with a visibility
	 * modifier goes to {@code crateVisible} (including the modifier tokens), otherwise to
	 * {@code fileOnly}.
	 */
	private static int appendModDeclaration(List<IToken> tokens, int modIndex, SurfaceBuilder surface) {
		int nameIndex = skipCommentsAndWhitespace(tokens, modIndex + 1);
		// Anything other than an identifier right after mod, ignoring comments, is not a
		// declaration and is left unrecorded.
		if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
			return modIndex;
		}
		int afterName = skipCommentsAndWhitespace(tokens, nameIndex + 1);
		// Only the semicolon form is recorded. An inline module body is scanned token by token by
		// the outer loop, so nested items inside it are still found.
		if (afterName >= tokens.size() || tokens.get(afterName).getType() != ETokenType.SEMICOLON) {
			return modIndex;
		}
		int beforeModifier = RustAttributeUtils.skipVisibilityModifierBackward(tokens, modIndex - 1);
		// skipVisibilityModifierBackward returns the index before any visibility tokens, so a
		// moved index means a modifier such as pub or pub(crate) precedes the mod keyword.
		boolean hasVisibility = beforeModifier < modIndex - 1;
		StringBuilder target = hasVisibility ? surface.crateVisible : surface.fileOnly;
		target.append("MOD");
		for (int j = beforeModifier + 1; j < modIndex; j++) {
			if (tokens.get(j).getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				target.append(" ").append(tokens.get(j).getText());
			}
		}
		target.append(" ").append(tokens.get(nameIndex).getText()).append("\n");
		return afterName;
	}

	/**
	 * {@code extern crate X} / {@code extern crate X as Y} — appended to {@code crateVisible} (together
	 * with the attribute) iff it carries {@code #[macro_use]}, otherwise to {@code fileOnly}.
	 */
	private static int appendExternCrate(List<IToken> tokens, int externIndex, SurfaceBuilder surface) {
		int crateKeywordIndex = skipCommentsAndWhitespace(tokens, externIndex + 1);
		if (crateKeywordIndex >= tokens.size() || tokens.get(crateKeywordIndex).getType() != ETokenType.CRATE) {
			return externIndex;
		}
		int nameIndex = skipCommentsAndWhitespace(tokens, crateKeywordIndex + 1);
		if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
			return externIndex;
		}
		// The attribute lookup starts at the extern keyword, so attributes placed before it are
		// found.
		int macroUseHashIndex = findAttributeStartBefore(tokens, externIndex, "macro_use");
		// A #[macro_use] extern crate makes that crate's macros available to the whole crate.
		StringBuilder target = macroUseHashIndex >= 0 ? surface.crateVisible : surface.fileOnly;
		target.append("EXTERN_CRATE ").append(tokens.get(nameIndex).getText());
		// Include the alias so that renaming it changes the fingerprint.
		int afterName = skipCommentsAndWhitespace(tokens, nameIndex + 1);
		if (afterName < tokens.size() && tokens.get(afterName).getType() == ETokenType.AS) {
			int aliasIndex = skipCommentsAndWhitespace(tokens, afterName + 1);
			if (aliasIndex < tokens.size() && tokens.get(aliasIndex).getType() == ETokenType.IDENTIFIER) {
				target.append(" AS ").append(tokens.get(aliasIndex).getText());
				// Returning the alias index lets the outer scan resume after the whole
				// declaration, so the alias identifier is not scanned again.
				nameIndex = aliasIndex;
			}
		}
		if (macroUseHashIndex >= 0) {
			appendAttributeTokens(tokens, macroUseHashIndex, target);
		}
		target.append("\n");
		return nameIndex;
	}

	/** {@code macro_rules! NAME { body }} with {@code #[macro_export]} — appended to {@code crateVisible}. */
	private static int appendMacroRulesIfExported(List<IToken> tokens, int macroIndex, SurfaceBuilder surface) {
		// Non-exported macros are ignored entirely, because their changes do not reach other files
		// through this surface.
		int macroExportHashIndex = findAttributeStartBefore(tokens, macroIndex, "macro_export");
		if (macroExportHashIndex < 0) {
			return macroIndex;
		}
		int nameIndex = skipCommentsAndWhitespace(tokens, macroIndex + 1);
		if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
			return macroIndex;
		}
		StringBuilder target = surface.crateVisible;
		// The #[macro_export] attribute is included verbatim, so changes to its arguments (e.g.
		// local_inner_macros) change the fingerprint.
		target.append("MACRO_EXPORT ").append(tokens.get(nameIndex).getText());
		appendAttributeTokens(tokens, macroExportHashIndex, target);
		target.append(" {");
		int bodyStartIndex = skipCommentsAndWhitespace(tokens, nameIndex + 1);
		int afterBody = appendBalancedBody(tokens, bodyStartIndex, target);
		target.append("}\n");
		// When no balanced body follows the name, resume after the name rather than at the body
		// start, so the outer scan does not revisit a token it has already consumed.
		return afterBody == bodyStartIndex ? nameIndex : afterBody;
	}

	/**
	 * Appends tokens from a balanced {@code {}/()/[]} body starting at {@code bodyStartIndex},
	 * returning the index of its matching close (or the end of the token list if unbalanced), or
	 * {@code bodyStartIndex} (no advance) if it does not open with a balancer.
	 */
	private static int appendBalancedBody(List<IToken> tokens, int bodyStartIndex, StringBuilder surface) {
		if (bodyStartIndex >= tokens.size()) {
			return bodyStartIndex;
		}
		ETokenType openType = tokens.get(bodyStartIndex).getType();
		ETokenType closeType = matchingClose(openType);
		if (closeType == null) {
			return bodyStartIndex;
		}
		int depth = 1;
		int i = bodyStartIndex + 1;
		// Only the opening type of this body is counted, so other bracket kinds inside it are
		// copied as text and never change the depth. The closing token itself is not appended; the
		// caller appends the closing brace.
		while (i < tokens.size() && depth > 0) {
			ETokenType currentType = tokens.get(i).getType();
			if (currentType == openType) {
				depth++;
			} else if (currentType == closeType && --depth == 0) {
				return i;
			}
			surface.append(tokens.get(i).getText());
			i++;
		}
		// An unbalanced body runs to the end of the token list, so the caller's loop ends there
		// and nothing after the macro is scanned.
		return i;
	}

	/** {@code pub use PATH ;} (optionally {@code pub(...)} restricted) — a public re-export → {@code crateVisible}. */
	private static int appendPubUse(List<IToken> tokens, int pubIndex, SurfaceBuilder surface) {
		int afterPub = skipCommentsAndWhitespace(tokens, pubIndex + 1);
		int afterVisibility = afterPub;
		if (afterPub < tokens.size() && tokens.get(afterPub).getType() == ETokenType.LPAREN) {
			int closeParen = TokenStreamUtils.findMatchingClosingToken(tokens, afterPub + 1,
					ETokenType.LPAREN, ETokenType.RPAREN);
			if (closeParen == -1) {
				// An unterminated pub( ... ) is not treated as a re-export; the outer scan
				// continues from the token after pub.
				return pubIndex;
			}
			afterVisibility = skipCommentsAndWhitespace(tokens, closeParen + 1);
		}
		if (afterVisibility >= tokens.size() || tokens.get(afterVisibility).getType() != ETokenType.USE) {
			return pubIndex;
		}
		// Append the visibility restriction, then the use path up to (excluding) this statement's `;`.
		StringBuilder target = surface.crateVisible;
		target.append("PUB_USE");
		for (int j = afterPub; j < afterVisibility; j++) {
			if (tokens.get(j).getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				target.append(" ").append(tokens.get(j).getText());
			}
		}
		int i = afterVisibility + 1;
		// Collects the use path up to the statement's semicolon. Without one, it runs to the end
		// of the token list and the outer scan stops.
		while (i < tokens.size() && tokens.get(i).getType() != ETokenType.SEMICOLON) {
			if (tokens.get(i).getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				target.append(" ").append(tokens.get(i).getText());
			}
			i++;
		}
		target.append("\n");
		return i;
	}

	/**
	 * Walks backward over consecutive {@code #[...]} attribute groups for one containing
	 * {@code attributeName} (e.g. "macro_use", "macro_export"), returning its {@code #} index or
	 * {@code -1}.
	 */
	private static int findAttributeStartBefore(List<IToken> tokens, int itemIndex, String attributeName) {
		for (int i = itemIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			if (type != ETokenType.RBRACK) {
				return -1;
			}
			int attrStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
			if (attrStart < 0) {
				return -1;
			}
			if (RustAttributeUtils.attributeContainsToken(tokens, attrStart, attributeName)) {
				return attrStart;
			}
			// Continue before this attribute's '#', so stacked attributes such as #[a]
			// #[macro_export] are all inspected; the first non-attribute, non-comment token ends
			// the search.
			i = attrStart;
		}
		return -1;
	}

	/** Appends the non-comment {@code #[...]} tokens from {@code hashIndex} to the attribute's end. */
	private static void appendAttributeTokens(List<IToken> tokens, int hashIndex, StringBuilder surface) {
		int end = RustAttributeUtils.findAttributeEnd(tokens, hashIndex);
		// The extra bound keeps the copy within the list if the attribute end lies beyond it.
		for (int i = hashIndex; i <= end && i < tokens.size(); i++) {
			if (tokens.get(i).getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				surface.append(' ').append(tokens.get(i).getText());
			}
		}
	}

	/**
	 * Only comment-class tokens are skipped. This relies on the scanner emitting no separate
	 * whitespace tokens.
	 */
	private static int skipCommentsAndWhitespace(List<IToken> tokens, int index) {
		while (index < tokens.size()
				&& tokens.get(index).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			index++;
		}
		return index;
	}

	/** Matching close for a balancer, or {@code null} for a non-opening token. */
	private static ETokenType matchingClose(ETokenType open) {
		// Matches only the opening bracket types. A closing or any other token yields null,
		// meaning there is no body to copy.
		return switch (open) {
			case LBRACE -> ETokenType.RBRACE;
			case LPAREN -> ETokenType.RPAREN;
			case LBRACK -> ETokenType.RBRACK;
			default -> null;
		};
	}
}
