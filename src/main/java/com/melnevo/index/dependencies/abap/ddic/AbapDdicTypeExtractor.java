package com.melnevo.index.dependencies.abap.ddic;

import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.abap.ddic.AbapDdicDependencyExtractor;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Extracts the type of an ABAP dictionary object (table, structure, data element, domain, table type or view): the
 * object itself, named by its unique name (e.g. {@code TABL/ZTABLE}) as the {@link AbapDdicDependencyExtractor}
 * names the objects depending on it.
 */
public class AbapDdicTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		return toType(AbapUtils.createElementNameFromPath(uniformPath).getUniqueName());
	}
}
