package com.melnevo.index.dependencies.simulink;

import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Extracts the type of a Simulink file: its uniform path without extension, which is how
 * {@link SimulinkDependencyExtractor} names referenced models.
 */
public class SimulinkTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		return toType(SimulinkParsingAndDependencyUtils.getSimulinkType(uniformPath));
	}

}
