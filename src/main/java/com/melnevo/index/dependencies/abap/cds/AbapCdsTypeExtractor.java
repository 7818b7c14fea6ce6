package com.melnevo.index.dependencies.abap.cds;

import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Extracts the type of an ABAP CDS object (e.g. a data definition): the object itself, named by its unique name
 * (e.g. {@code DDLS/ZI_SALES_ORDER}), under which other CDS objects and ABAP code depend on it.
 */
public class AbapCdsTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		return toType(AbapUtils.createElementNameFromPath(uniformPath).getUniqueName());
	}
}
