package com.melnevo.index.issue_reference;

import org.solmerio.engine.text.comments.Comment;
import com.melnevo.index.requirements_tracing.index.SpecItemDescriber;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Analysis step that finds the references to spec items (IDs matching the connector's spec item ID pattern) in code
 * comments. It stores them as {@link IssueReference}s of the files and, per spec item, as
 * {@link SpecItemCodeReference}s naming the code entity the comment belongs to.
 */
public class CodeToSpecItemReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	/** Name of the parameter with the pattern of spec item IDs. */
	public static final String SPEC_ITEM_ID_PATTERN_PARAMETER = "spec-item-id-pattern";

	/** @see #SPEC_ITEM_ID_PATTERN_PARAMETER */
	@StepParameter(SPEC_ITEM_ID_PATTERN_PARAMETER)
	private String specItemIdPattern;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndex;

	/** Holds the number of code references per spec item ({@link SpecItemDescriber#CODE_REFERENCES_KEY}). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemUnmanagedKeysHistoryIndex unmanagedKeysIndex;

	/** The code references found in this run, by the internal ID of the referenced spec item. */
	private final ListMap<String, SpecItemCodeReference> codeReferencesBySpecItem = new ListMap<>();

	/**
	 * Collects the references of the added or changed files, stores them and drops those of deleted files; then
	 * updates the code references of all spec items referenced before or now by the changed files.
	 */
	public void execute() throws SolmeRioException {
		Set<String> changedPaths = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		changedPaths.addAll(contentDelta.getDeletedKeysAsStrings());
		Set<String> affectedSpecItems = new HashSet<>();
		for (List<IssueReference> references : CollectionUtils
				.filterNullEntries(issueReferenceIndex.getIssueReferences(new ArrayList<>(changedPaths)))) {
			references.stream().filter(this::referenceIsFromThisSynchronizer)
					.forEach(reference -> affectedSpecItems.add(reference.getId().getInternalId()));
		}

		PairList<String, ArrayList<IssueReference>> references = getUniformPathsIssueReferences(
				Pattern.compile(specItemIdPattern));
		storeIssueReferences(references);
		removeValuesFromIssueReferenceIndex();

		affectedSpecItems.addAll(codeReferencesBySpecItem.getKeys());
		updateSpecItemCodeReferences(affectedSpecItems, changedPaths);
	}

	/** Replaces the code references of the changed files in those of the given spec items by the new ones. */
	private void updateSpecItemCodeReferences(Set<String> specItemIds, Set<String> changedPaths)
			throws StorageException {
		PairList<String, ArrayList<SpecItemCodeReference>> updated = new PairList<>();
		List<String> removed = new ArrayList<>();
		PairList<String, String> counts = new PairList<>();
		for (String specItemId : specItemIds) {
			ArrayList<SpecItemCodeReference> references = new ArrayList<>();
			ArrayList<SpecItemCodeReference> stored = specItemCodeReferenceIndex.getSpecItemCodeReferences(specItemId);
			if (stored != null) {
				stored.stream().filter(reference -> !changedPaths.contains(reference.getUniformPath()))
						.forEach(references::add);
			}
			List<SpecItemCodeReference> found = codeReferencesBySpecItem.getCollection(specItemId);
			if (found != null) {
				references.addAll(found);
			}
			counts.add(specItemId, String.valueOf(references.size()));
			if (references.isEmpty()) {
				removed.add(specItemId);
			} else {
				references.sort(null);
				updated.add(specItemId, references);
			}
		}
		specItemCodeReferenceIndex.setSpecItemCodeReferences(updated);
		specItemCodeReferenceIndex.removeSpecItemCodeReferences(removed);
		unmanagedKeysIndex.setValueForSpecItems(SpecItemDescriber.CODE_REFERENCES_KEY, counts);
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.SPEC_ITEM;
	}

	/** Records the reference for the file and, for the spec item, one code reference per matched region. */
	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String referenceId, String uniformPath,
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId, Comment comment, List<ShallowEntity> entities,
			List<ShallowEntity> nonPreprocessedEntities) {
		int commentOffset = comment.getToken().getOffset();
		createIssueReference(referenceId, uniformPath, regionsByReferenceId, commentOffset);

		// a trailing doc comment ("///<", "/**<") documents what it follows, so it takes the enclosing entity
		boolean documentation = TokenUtils.isDocumentationComment(comment.getToken())
				&& !comment.getToken().getText().startsWith("<", 3) || isGoOrPythonDocComment(comment);
		SpecItemCodeReference.ReferencedShallowEntity entity = toReferencedEntity(
				findEntity(entities, comment, documentation), uniformPath);
		ShallowEntity nonPreprocessedEntity = findEntity(nonPreprocessedEntities, comment, documentation);
		SpecItemCodeReference.ReferencedShallowEntity nonPreprocessed = nonPreprocessedEntity == null ? null
				: SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(nonPreprocessedEntity);
		String specItemId = new MelnevoIssueId(connectorId, referenceId).getInternalId();
		for (OffsetBasedRegion region : regionsByReferenceId.get(referenceId)) {
			codeReferencesBySpecItem.add(specItemId, new SpecItemCodeReference(uniformPath, entity, nonPreprocessed,
					new Pair<>(commentOffset, region), comment.getToken().getLineNumber(), null));
		}
	}

	/**
	 * Returns whether the comment is a doc comment of Go or Python: a comment on lines of its own, right above code
	 * (with only such comments between), in Python indented no deeper than that code.
	 */
	private static boolean isGoOrPythonDocComment(Comment comment) {
		List<IToken> tokens = comment.getTokens();
		int line = comment.getToken().getLineNumber();
		if (!EnumSet.of(ELanguage.GO, ELanguage.PYTHON).contains(comment.getToken().getLanguage())
				|| comment.getTokenIndex() > 0 && tokens.get(comment.getTokenIndex() - 1).getLineNumber() == line) {
			return false;
		}
		line = getEndLine(comment.getToken());
		for (int index = comment.getTokenIndex() + 1; index < tokens.size(); index++) {
			IToken token = tokens.get(index);
			if (token.getType() == ETokenType.EOL) {
				continue;
			}
			if (token.getLineNumber() != line + 1 || !token.getType().isComment()) {
				return token.getLineNumber() == line + 1 && (token.getLanguage() == ELanguage.GO
						|| getColumn(tokens, comment.getTokenIndex(), false) <= getColumn(tokens, index, false));
			}
			line = getEndLine(token);
		}
		return false;
	}

	/** Returns the (0-based) line the token ends on. */
	private static int getEndLine(IToken token) {
		return token.getLineNumber() + (int) token.getText().stripTrailing().chars().filter(c -> c == '\n').count();
	}

	/** Returns the column of the token at the index, or of the first token of its line, in Python tokens. */
	private static int getColumn(List<IToken> tokens, int index, boolean lineStart) {
		int lineEnd = index - 1;
		while (lineEnd >= 0 && tokens.get(lineEnd).getType() != ETokenType.EOL) {
			lineEnd--;
		}
		return tokens.get(lineStart ? lineEnd + 1 : index).getOffset()
				- (lineEnd < 0 ? 0 : tokens.get(lineEnd).getOffset() + 1);
	}

	/**
	 * Returns the entity the comment belongs to (see {@link #findInnermostEntity}). A Python block ends with its last
	 * code token, so a comment after it (on its last line or on lines of their own, indented deeper than its header)
	 * goes to the innermost such block ending with the code right before the comment.
	 */
	private static @Nullable ShallowEntity findEntity(List<ShallowEntity> entities, Comment comment,
			boolean documentation) {
		ShallowEntity entity = findInnermostEntity(entities, comment.getToken().getOffset(), documentation);
		List<IToken> tokens = comment.getTokens();
		int last = comment.getTokenIndex() - 1;
		if (documentation || comment.getToken().getLanguage() != ELanguage.PYTHON) {
			return entity;
		}
		while (last >= 0 && (tokens.get(last).getType() == ETokenType.EOL || tokens.get(last).getType().isComment())) {
			last--;
		}
		if (last < 0) {
			return entity;
		}
		ShallowEntity block = findPythonBlock(entity == null ? entities : entity.getChildren(),
				tokens.get(last).getOffset(), getColumn(tokens, comment.getTokenIndex(), false));
		return block == null ? entity : block;
	}

	/**
	 * Returns the innermost of the Python blocks (classes, functions, compound statements) among the entities or their
	 * descendants that spans the offset and whose line is indented less than the column, or <code>null</code>.
	 */
	private static @Nullable ShallowEntity findPythonBlock(List<ShallowEntity> entities, int offset, int column) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartOffset() <= offset && offset <= entity.getEndOffset() && (entity.hasChildren()
					|| EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD).contains(entity.getType()))
					&& getColumn(entity.getAllTokensOfFile(), entity.getStartTokenIndex(), true) < column) {
				ShallowEntity child = findPythonBlock(entity.getChildren(), offset, column);
				return child == null ? entity : child;
			}
		}
		return null;
	}

	/** Returns the entity referenced by a comment in it, or one named after the file for comments outside entities. */
	private static SpecItemCodeReference.ReferencedShallowEntity toReferencedEntity(@Nullable ShallowEntity entity,
			String uniformPath) {
		if (entity == null) {
			return new SpecItemCodeReference.ReferencedShallowEntity(uniformPath);
		}
		return SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(entity);
	}

	/**
	 * Returns the innermost of the entities (or their descendants) spanning the offset, or <code>null</code>. For a
	 * documentation comment, the entity it documents (the next one after the offset, past annotations, C#
	 * attributes and Python decorators) is taken unless that is a statement or meta entity.
	 */
	private static @Nullable ShallowEntity findInnermostEntity(List<ShallowEntity> entities, int offset,
			boolean documentation) {
		for (ShallowEntity entity : entities) {
			boolean annotation = entity.getType() == EShallowEntityType.META && ("annotation".equals(entity.getSubtype())
					|| "attribute".equals(entity.getSubtype()) || "decorator".equals(entity.getSubtype()));
			if (documentation && offset < entity.getStartOffset() && !annotation) {
				return EnumSet.of(EShallowEntityType.META, EShallowEntityType.STATEMENT).contains(entity.getType())
						? null : entity;
			}
			if (entity.getStartOffset() <= offset && offset <= entity.getEndOffset()) {
				ShallowEntity child = findInnermostEntity(entity.getChildren(), offset, documentation);
				if (child == null) {
					return entity;
				}
				return child;
			}
		}
		return null;
	}
}
