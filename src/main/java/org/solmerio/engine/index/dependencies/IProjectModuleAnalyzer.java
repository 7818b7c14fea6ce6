package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.ProjectModule;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * Implementations recognize project modules in token elements; extractModule returns empty when
 * none is found.
 */
public interface IProjectModuleAnalyzer {

	List<String> filterKeys(Collection<String> keys);

	/**
	 * Extracts the project module recognized in the given element, if any.
	 */
	Optional<ProjectModule> extractModule(BasicTokenElementInfo token);

}
