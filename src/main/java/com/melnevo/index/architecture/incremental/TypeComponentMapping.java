package com.melnevo.index.architecture.incremental;

import java.util.Set;

import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper.MappingResult;
import com.melnevo.index.architecture.scope.ComponentNode;

/** The mapping of types to architecture components used by an assessment. */
public class TypeComponentMapping {

	/** The result of mapping the types. */
	private final MappingResult mappingResult;

	/** Constructor. */
	public TypeComponentMapping(MappingResult mappingResult) {
		this.mappingResult = mappingResult;
	}

	/** Constructor for the last mapping of the mapper. */
	public TypeComponentMapping(TypeToComponentMapper mapper) {
		this(mapper.getLastMappingResult());
	}

	/** Returns the components the type belongs to (empty if none). */
	public Set<ComponentNode> getComponentsForType(String type) {
		return mappingResult.getMappedComponentsForType(type);
	}

	/** Returns the result of mapping the types. */
	public MappingResult getMappingResult() {
		return mappingResult;
	}
}
