package com.melnevo.index.testgap.abap;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Records the {@code INCLUDE} statements of changed ABAP files in the {@link AbapIncludeIndex}. An include name is
 * resolved to the ABAP file of that name (ignoring case and extension); names without such file are skipped.
 */
public class AbapIncludeSynchronizer extends ChangeProcessorAnalysisStep {

	/** Words that follow INCLUDE in statements that do not include a program. */
	private static final Set<String> NON_PROGRAM_INCLUDES = Set.of("STRUCTURE", "TYPE", "=");

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapIncludeIndex includeIndex;

	@Override
	public void execute() throws Exception {
		includeIndex.removeIncludes(contentDelta.getDeletedKeysAsStrings());
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (paths.isEmpty()) {
			return;
		}
		Map<String, String> pathsByName = loadAbapPathsByName();
		List<TokenElementInfo> elements = tokenElementIndex.getTokenElements(paths);
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element != null && element.getLanguage() == ELanguage.ABAP) {
				includeIndex.setIncludes(paths.get(i), findIncludes(element.getTokens(), pathsByName));
			}
		}
	}

	/** Returns the paths of the included files. */
	private static Set<String> findIncludes(List<IToken> tokens, Map<String, String> pathsByName) {
		Set<String> includes = new HashSet<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (!"INCLUDE".equalsIgnoreCase(tokens.get(i).getText())) {
				continue;
			}
			String name = tokens.get(i + 1).getText().toUpperCase(Locale.ROOT);
			String path = pathsByName.get(name);
			if (!NON_PROGRAM_INCLUDES.contains(name) && path != null) {
				includes.add(path);
			}
		}
		return includes;
	}

	/** Returns the ABAP files by their upper-case name without extension. */
	private Map<String, String> loadAbapPathsByName() throws StorageException {
		Map<String, String> result = new HashMap<>();
		for (String path : tokenElementIndex.getAllUniformPaths()) {
			if (path.toLowerCase(Locale.ROOT).endsWith(".abap")) {
				result.put(FileSystemUtils.getFilenameWithoutExtension(FileSystemUtils.getLastPathSegment(path))
						.toUpperCase(Locale.ROOT), path);
			}
		}
		return result;
	}
}
