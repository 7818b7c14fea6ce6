package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadContentUpdaterBase;
import com.melnevo.index.repository.LanguageMappingSupport;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

/**
 * Applies the pre-commit requests of the nodes of a pre-commit branch to its content: the uploaded content of the
 * added or changed files replaces the content of the base commit (a file keeps its language and details), deleted
 * files are removed. The analysis of the branch then runs on the changed content.
 */
public class PreCommitRequestContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "precommit-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@DeltaSource.Named(index = CommitTreeIndex.class, name = "precommit-uploads-commit-tree")
	private KeyDelta commitTreeDelta;

	/** The languages of the project, among which the language of an added file is determined. */
	@StepParameter(value = LanguageMappingSupport.CONFIGURED_LANGUAGE_PARAMETER, optional = true)
	private final Set<ELanguage> configuredLanguages = new HashSet<>();

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		for (ICommitTreeNode node : commitTreeNodes) {
			PreCommitRequest request = activeRequestsIndex.getRequest(node.getCommitDescriptorWithOriginalTimestamp())
					.orElse(null);
			if (request == null) {
				LOGGER.warn("No pre-commit request found for commit tree node {}", node);
				continue;
			}
			List<BasicTokenElementInfo> elements = new ArrayList<>();
			for (Map.Entry<String, @Nullable String> change : request.changes().entrySet()) {
				if (change.getValue() != null) {
					createElement(change.getKey(), change.getValue()).ifPresent(elements::add);
				}
			}
			basicTokenElementIndex.setTokenElements(elements);
			basicTokenElementIndex.removeTokenElements(request.getDeletedPaths());
		}
	}

	/**
	 * Creates the element of the uploaded content, with the language and details of the existing element, if any; empty
	 * for a new file of no known language.
	 */
	private Optional<BasicTokenElementInfo> createElement(String uniformPath, String content)
			throws StorageException {
		BasicTokenElementInfo existing = basicTokenElementIndex.getTokenElement(uniformPath);
		if (existing != null) {
			return Optional.of(new BasicTokenElementInfo(uniformPath, existing.getLanguage(),
					existing.getIsFileLanguageSetByUser(), content, List.of(), existing.getDetails()));
		}
		return Optional.ofNullable(AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(configuredLanguages,
				uniformPath, content)).map(language -> new BasicTokenElementInfo(uniformPath, language, content,
						List.of(), List.of()));
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
