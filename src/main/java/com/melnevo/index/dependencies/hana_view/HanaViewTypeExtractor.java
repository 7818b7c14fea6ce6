package com.melnevo.index.dependencies.hana_view;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependenciesUtils;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependencyExtractor;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Extracts the type of a SAP HANA view file: the view itself, named after its path as the
 * {@link HanaViewDependencyExtractor} names the views it depends on (e.g. {@code src.my.package.hdbviews.my_view}
 * for {@code src/my.package/my_view.hdbview}).
 */
public class HanaViewTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		return toType(HanaViewDependenciesUtils.uniformPathToTypeName(uniformPath));
	}
}
