/*
 * Keeps the type index and the type delta index in step with the content delta. Deleted paths are
 * first dropped from both indexes. Each changed or deleted path then asks the extractor for its
 * language which paths must be recomputed. Deleted paths are taken out of that set, and the rest
 * are read from the content index. Each file read gets a content digest and a TypeInfo, and both
 * result lists are written with one setValues call each at the end. Architecture files are skipped
 * in both loops, and the C++ extractor gets the case-sensitive header flag before it runs.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.cpp.CppTypeExtractor;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the typeIndex by running the different {@link ITypeExtractor}s which
 * perform a shallow parsing to extract type information.
 */
public class TypeIndexSynchronizer extends AnalysisStepBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The delta for content */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The index holding the content */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The type index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeIndex typeIndex;

	/** The type delta index for storing content hashes */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDeltaIndex typeDeltaIndex;

	/**
	 * Flag to enable case sensitive resolution of C++ include statements
	 */
	@StepParameter(value = "perform-case-sensitive-header-resolution", optional = true)
	private boolean performCaseSensitiveHeaderResolution = false;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// first clean the removed keys
		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		// The removal has to come first, because TypeIndex.removeFiles also removes the deleted
		// paths from the type-to-file lists.
		if (!deletedKeys.isEmpty()) {
			typeIndex.removeFiles(deletedKeys);
			typeDeltaIndex.removeValues(deletedKeys);
		}

		// then recompute what is needed
		Set<String> pathsToRecompute = new HashSet<>();
		// Deleted keys are iterated too, so an extractor can name other paths affected by a
		// removal; the base implementation returns only the path itself.
		for (String uniformPath : contentDelta.getChangedAndDeletedKeysAsString()) {
			ITypeExtractor typeExtractor = DependencyAnalysisFactory
					.createTypeExtractor(ELanguage.fromPath(uniformPath), contentIndex);

			// The extractor is created before this check, so architecture files still trigger a
			// factory call but add no paths.
			if (ArchitectureDefinition.isArchitectureFile(uniformPath)) {
				continue;
			}

			// get the recompute files, some extractors need more than just this file, to
			// correctly compute the type info
			pathsToRecompute.addAll(typeExtractor.getPathsToRecompute(uniformPath, contentIndex));
		}

		// Deleted paths have no content left to read and were already cleared above, so they are
		// dropped even if an extractor returned them.
		pathsToRecompute.removeAll(new HashSet<>(contentDelta.getDeletedKeysAsStrings()));

		PairList<String, TypeInfo> typeIndexValuesToSet = new PairList<>();
		PairList<String, String> typeDeltaIndexValuesToSet = new PairList<>();
		// The recompute set is a HashSet, so files are read and processed in no fixed order.
		for (TokenElementInfo value : contentIndex.getValues(new ArrayList<>(pathsToRecompute))) {
			extractTypes(value, typeIndexValuesToSet, typeDeltaIndexValuesToSet);
		}
		// Both writes run even when the lists are empty; each list holds only files whose
		// extraction reached the digest step.
		typeIndex.setValues(typeIndexValuesToSet);
		typeDeltaIndex.setValues(typeDeltaIndexValuesToSet);
	}

	/** Extract types for the given {@link TokenElementInfo} */
	private void extractTypes(TokenElementInfo tokenElement, PairList<String, TypeInfo> typeIndexValuesToSet,
			PairList<String, String> typeDeltaIndexValuesToSet) {
		ELanguage language = tokenElement.getLanguage();
		ITypeExtractor typeExtractor = DependencyAnalysisFactory.createTypeExtractor(language, contentIndex);

		if (ArchitectureDefinition.isArchitectureFile(tokenElement.getUniformPath())) {
			return;
		}

		String uniformPath = tokenElement.getUniformPath();
		String content = tokenElement.getText();

		// The cast relies on the factory returning a CppTypeExtractor for C++; any other class
		// would throw ClassCastException here.
		if (language == ELanguage.CPP) {
			((CppTypeExtractor) typeExtractor)
					.setPerformCaseSensitiveHeaderResolution(performCaseSensitiveHeaderResolution);
		}

		// The digest is added before extraction, so a file whose extraction throws still gets a
		// digest entry but no TypeInfo entry.
		try {
			String hash = ContainerInfo.calculateContentDigest(content);
			typeDeltaIndexValuesToSet.add(uniformPath, hash);

			List<Type> types = typeExtractor.extractTypes(uniformPath, content);
			typeIndexValuesToSet.add(uniformPath, new TypeInfo(types));
		} catch (SolmeRioException exception) {
			// The failure is logged and not rethrown, so the other files are still processed and
			// written.
			LOGGER.warn("Failed to extract types for '" + uniformPath + "': " + exception.getMessage(), exception);
		}
	}
}
