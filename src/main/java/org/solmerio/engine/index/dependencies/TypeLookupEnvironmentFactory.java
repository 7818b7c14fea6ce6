package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.dependencies.ProjectModule;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeLookupEnvironment;

/**
 * Creates the {@link ITypeLookupEnvironment} of a file. It knows the types of all files or, if the file belongs to a
 * project module (e.g. a Visual Studio project), only those of the files of the module and of the modules it
 * references. Files of the same module and case sensitivity share one environment.
 */
public class TypeLookupEnvironmentFactory {

	/** The index of the types of all files. */
	private final TypeIndex typeIndex;

	/** The index of the project modules. */
	private final ProjectModuleIndex projectModuleIndex;

	/** The types of all files by path, loaded on first use. */
	private @Nullable Map<String, TypeInfo> typeInfosByPath;

	/** The created environments by module path (empty for no module) and case insensitivity. */
	private final Map<String, ITypeLookupEnvironment> environments = new HashMap<>();

	/** Constructor. */
	public TypeLookupEnvironmentFactory(TypeIndex typeIndex, ProjectModuleIndex projectModuleIndex) {
		this.typeIndex = typeIndex;
		this.projectModuleIndex = projectModuleIndex;
	}

	/** Returns the environment for the file of the given language. */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath, ELanguage language)
			throws StorageException {
		ProjectModule module = projectModuleIndex.getModuleForFile(uniformPath);
		boolean caseInsensitive = !language.isCaseSensitive();
		String key = (module == null ? "" : module.uniformPath()) + "|" + caseInsensitive;
		ITypeLookupEnvironment environment = environments.get(key);
		if (environment == null) {
			environment = new TypeLookupEnvironment(getVisibleTypeInfos(module), caseInsensitive);
			environments.put(key, environment);
		}
		return environment;
	}

	/** Returns the types visible in the module (all types without a module). */
	private Collection<TypeInfo> getVisibleTypeInfos(@Nullable ProjectModule module) throws StorageException {
		if (typeInfosByPath == null) {
			typeInfosByPath = typeIndex.getUniformPathToTypesMap();
		}
		if (module == null) {
			return typeInfosByPath.values();
		}
		List<ProjectModule> visibleModules = new ArrayList<>();
		visibleModules.add(module);
		for (String referencedModule : module.referencedModules()) {
			ProjectModule referenced = projectModuleIndex.getValue(referencedModule);
			if (referenced != null) {
				visibleModules.add(referenced);
			}
		}
		List<TypeInfo> result = new ArrayList<>();
		typeInfosByPath.forEach((path, typeInfo) -> {
			if (visibleModules.stream().anyMatch(visibleModule -> visibleModule.containsFile(path))) {
				result.add(typeInfo);
			}
		});
		return result;
	}
}
