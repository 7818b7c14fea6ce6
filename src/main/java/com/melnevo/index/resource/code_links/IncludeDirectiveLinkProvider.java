package com.melnevo.index.resource.code_links;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.resource.FileIncludeLookup;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;

/**
 * Links the include directives of C/C++ files to the included files of the project. An include is resolved relative
 * to the including file first and, failing that, to the project file nearest to the including file whose path ends
 * with the included name.
 */
public class IncludeDirectiveLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (!LanguageGroups.C_AND_DERIVATIVES.contains(elementInfo.getLanguage())) {
			return;
		}
		FileIncludeLookup includeLookup = null;
		for (IToken token : CodeLinkUtils.getTokens(elementInfo)) {
			if (token.getType() != ETokenType.PREPROCESSOR_INCLUDE) {
				continue;
			}
			List<IncludeDirective> directives = IncludeDirective.createFromTokens(List.of(token));
			if (directives.isEmpty()) {
				continue;
			}
			if (includeLookup == null) {
				includeLookup = new FileIncludeLookup(
						projectStorage.openProjectIndex(PathLookupIndex.class, historyAccessOption), null);
			}
			IncludeDirective directive = directives.get(0);
			String includingPath = elementInfo.getUniformPath();
			Optional<String> includedPath = includeLookup.resolveIncludeToUniformPathWithCStandardLookup(directive,
					includingPath, List.of(), false);
			if (includedPath.isEmpty()) {
				includedPath = includeLookup.resolveIncludeToUniformPathWithHeuristic(directive, includingPath);
			}
			includedPath.ifPresent(path -> elementInfo.mapTokenToFile(token, path, 1));
		}
	}
}
