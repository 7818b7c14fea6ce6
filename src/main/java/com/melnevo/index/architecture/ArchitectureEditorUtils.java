/*
 * Converts architecture data between forms. JSON from the architecture editor is parsed into
 * ArchitectureInfo and rebuilt as an ArchitectureDefinition, and a definition can be rendered as
 * XML. writeArchitectureDefinition creates the definition, adds the constraints, builds the
 * component tree recursively through createComponent, and only then wires the policies, because
 * policies find their endpoints by component name.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.DependencyPolicy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class ArchitectureEditorUtils {

	/** Converts the given Architecture to XML human-readable form. */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, PublicProjectId projectId) {
		// The XML is written into an in-memory buffer and read out as UTF-8 only after
		// writeArchitecture and close have both run.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, projectId);
		writer.writeArchitecture();
		writer.close();
		return stream.toString(StandardCharsets.UTF_8);
	}

	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureInfoJson)
			throws SolmeRioException {
		ArchitectureInfo architectureData = JsonUtils.deserializeFromJsonWithNullCheck(architectureInfoJson, ArchitectureInfo.class);
		return writeArchitectureDefinition(architectureData);
	}

	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data)
			throws SolmeRioException {
		// The creation and modification values from the JSON become one
		// ArchitectureCreationModificationInfo, and any of its four values may be null.
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(),
				data.getFindingCreation(), data.getScopeIncludePattern(), data.getScopeExcludePattern(),
				new ArchitectureCreationModificationInfo(data.getCreatedBy(), data.getCreationDate(),
						data.getLastModifiedBy(), data.getModificationDate()),
				data.isLegacyCodeMapping(), data.isStructureOnly());

		architecture.addConstraints(data.getConstraints());

		for (ArchitectureEditorComponentInfo componentData : data.getComponents()) {
			architecture.addSubComponent(createComponent(componentData));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			// The lookup depends on the component tree built by the loop above, which is why
			// policies are processed after it.
			ComponentNode from = architecture.getComponentByName(policyData.getSource());
			ComponentNode to = architecture.getComponentByName(policyData.getTarget());

			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(),
					policyData.getPoints());

			// Tolerated dependencies are attached before registration, so the policy is complete
			// when it is registered.
			for (TypeDependencyInfo toleratedDependency : policyData.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(
						new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}

			// The policy object is not stored anywhere else in this method, so this call is what
			// connects it to the architecture.
			policy.registerWithComponents();
		}
		return architecture;
	}

	/**
	 * Creates a component from the JSON data.
	 */
	public static ComponentNode createComponent(ArchitectureEditorComponentInfo data) {
		ComponentNode component = new ComponentNode(data.getName(), data.getPosition(), data.getDimension(),
				data.getStereotype());
		component.setDescription(data.getComment());
		component.setSpecItemMapping(data.getSpecItemMapping());

		// Each mapping's pattern goes to the include, exclude or excluded-component list according
		// to its type; a type outside these three throws IllegalStateException and stops the whole
		// conversion.
		for (CodeMapping mappingData : data.getCodeMappings()) {
			switch (mappingData.getType()) {
			case INCLUDE:
				component.addIncludePattern(mappingData.getPattern());
				break;
			case EXCLUDE:
				component.addExcludePattern(mappingData.getPattern());
				break;
			case EXCLUDE_COMPONENT:
				component.addExcludedComponent(mappingData.getPattern());
				break;
			default:
				throw new IllegalStateException("Unknown code mapping type: " + mappingData.getType());
			}
		}

		// Subcomponents are built depth-first by recursion, so the nesting in the JSON is mirrored
		// in the component tree.
		for (ArchitectureEditorComponentInfo subComponent : data.getSubComponents()) {
			component.addSubComponent(createComponent(subComponent));
		}
		return component;
	}

	/**
	 * Throwing here blocks instantiation, even through reflection.
	 */
	private ArchitectureEditorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
