package com.melnevo.index.resource.code_links;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;

/**
 * Links the references to types in a file, as found by the dependency analysis, to the file declaring the
 * referenced type. Types declared in several files are linked to the first of them; types of no file of the project
 * (e.g. of libraries) are not linked. Nothing is linked in projects without dependency analysis.
 */
public class TypeDependencyLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (!projectStorage.hasIndex(TypeDependencyIndex.class) || !projectStorage.hasIndex(TypeIndex.class)) {
			return;
		}
		List<TypeDependencies> typeDependencies = projectStorage
				.openProjectIndex(TypeDependencyIndex.class, historyAccessOption)
				.getTypeDependencies(List.of(elementInfo.getUniformPath()));
		List<String> typeNames = new ArrayList<>();
		List<List<ElementLocation>> locations = new ArrayList<>();
		for (TypeDependencies dependencies : typeDependencies) {
			for (Map.Entry<String, List<ElementLocation>> entry : dependencies.getDependencyLocations().entrySet()) {
				typeNames.add(entry.getKey());
				locations.add(entry.getValue());
			}
		}
		if (typeNames.isEmpty()) {
			return;
		}
		List<List<String>> filesForTypes = projectStorage.openProjectIndex(TypeIndex.class, historyAccessOption)
				.getFilesForTypes(typeNames);
		for (int i = 0; i < typeNames.size(); i++) {
			if (filesForTypes.get(i).isEmpty()) {
				continue;
			}
			String file = filesForTypes.get(i).get(0);
			for (ElementLocation location : locations.get(i)) {
				if (location instanceof TextRegionLocation region && region.getRawStartOffset() >= 0) {
					elementInfo.mapTokenToLocation(region.getRawStartOffset(),
							new TextRegionLocation(file, file, -1, -1, 1, 1));
				}
			}
		}
	}
}
