/*
 * Serializes an ArchitectureDefinition as an architecture XML document in UTF-8 through a StAX
 * stream writer. The constructor opens the writer on the given stream. writeArchitecture emits the
 * root element with the architecture's settings as attributes, followed by the component tree, the
 * typed policies and the constraints, and close then ends the writer. Call writeArchitecture once
 * before close. XML errors are rethrown as IllegalStateException, so callers see no checked
 * exceptions.
 */
package com.melnevo.index.architecture;

import java.awt.Point;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.format.ArchitectureFormats;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.Constraint;
import com.melnevo.index.architecture.scope.DependencyPolicy;

/** Writes an architecture in the format of architecture files (see {@link ArchitectureFormats}). */
public class ArchitectureXMLWriter {

	/** The writer. */
	private final XMLStreamWriter writer;

	/** The architecture to write. */
	private final ArchitectureDefinition architecture;

	/** The project the architecture belongs to. */
	private final PublicProjectId projectId;

	/** Constructor. */
	public ArchitectureXMLWriter(OutputStream stream, ArchitectureDefinition architecture, PublicProjectId projectId) {
		this.architecture = architecture;
		this.projectId = projectId;
		try {
			// Errors from creating the writer are turned into unchecked exceptions, so the
			// constructor needs no throws clause.
			this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream,
					StandardCharsets.UTF_8.name());
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Cannot write XML: " + e.getMessage(), e);
		}
	}

	/** Writes the architecture. */
	public void writeArchitecture() {
		try {
			writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
			writer.writeStartElement(ArchitectureFormats.ROOT_ELEMENT);
			writer.writeDefaultNamespace(ArchitectureFormats.NAMESPACE);
			// These settings are always written; the optional ones below are left out when they
			// are null or their string form is empty.
			writer.writeAttribute("policy", architecture.getDefaultPolicy().getXmlName());
			writer.writeAttribute("file-based", Boolean.toString(architecture.isFileBased()));
			writer.writeAttribute("legacy-code-mapping", Boolean.toString(architecture.isLegacyCodeMapping()));
			writer.writeAttribute("structure-only", Boolean.toString(architecture.isStructureOnly()));
			writer.writeAttribute("finding-creation", architecture.getFindingCreation().name());
			writeOptionalAttribute("scope-include", architecture.getScopeIncludePattern());
			writeOptionalAttribute("scope-exclude", architecture.getScopeExcludePattern());
			ArchitectureCreationModificationInfo info = architecture.getCreationAndModificationInfo();
			writeOptionalAttribute("created-by", info.getCreatedBy());
			writeOptionalAttribute("creation-date", info.getCreationDate());
			writeOptionalAttribute("modified-by", info.getLastModifiedBy());
			writeOptionalAttribute("modification-date", info.getModificationDate());
			writer.writeAttribute("project", projectId.toString());
			// Components come before policies and constraints, and each component element holds
			// its sub-components as nested elements.
			for (ComponentNode component : architecture.getSubComponents()) {
				writeComponent(component);
			}
			for (DependencyPolicy policy : architecture.getAllPolicies()) {
				// Policies without a type are not written at all, which writePolicy relies on
				// because it uses the type as the element name.
				if (policy.getPolicyType() != null) {
					writePolicy(policy);
				}
			}
			for (Constraint constraint : architecture.getConstraints()) {
				// A constraint is an empty element; it carries only its two patterns as
				// attributes.
				writer.writeEmptyElement("constraint");
				writer.writeAttribute("source-pattern", constraint.getSourcePattern());
				writer.writeAttribute("target-pattern", constraint.getTargetPattern());
			}
			// Closes the root element before the document is ended.
			writer.writeEndElement();
			writer.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Cannot write architecture: " + e.getMessage(), e);
		}
	}

	private void writeComponent(ComponentNode component) throws XMLStreamException {
		writer.writeStartElement("component");
		writer.writeAttribute("name", component.getName());
		// Position and dimension are written as "x, y" and "width, height", e.g. a component at
		// (10, 20) gives pos="10, 20".
		writer.writeAttribute("pos", component.getPosition().x + ", " + component.getPosition().y);
		writer.writeAttribute("dim", component.getDimension().width + ", " + component.getDimension().height);
		// The stereotype attribute is omitted for NONE.
		if (component.getStereotype() != EStereotype.NONE) {
			writer.writeAttribute("stereotype", component.getStereotype().getXmlName());
		}
		if (!StringUtils.isEmpty(component.getDescription())) {
			writer.writeStartElement("comment");
			writer.writeCharacters(component.getDescription());
			writer.writeEndElement();
		}
		// Like the description, the spec item mapping becomes a text child only when it is
		// non-empty.
		if (!StringUtils.isEmpty(component.getSpecItemMapping())) {
			writer.writeStartElement("spec-item-mapping");
			writer.writeCharacters(component.getSpecItemMapping());
			writer.writeEndElement();
		}
		// Every mapping is written here, including exclude-component ones, each as an empty
		// element with its pattern and type.
		for (CodeMapping mapping : component.getCodeMappings()) {
			writer.writeEmptyElement("code-mapping");
			writer.writeAttribute("regex", mapping.getPattern());
			writer.writeAttribute("type", mapping.getType().getXmlName());
		}
		for (ComponentNode subComponent : component.getSubComponents()) {
			writeComponent(subComponent);
		}
		writer.writeEndElement();
	}

	private void writePolicy(DependencyPolicy policy) throws XMLStreamException {
		// A policy with tolerated dependencies needs a start element to hold its children, and
		// otherwise becomes an empty element. Either way, the attributes must follow right after,
		// before any child is written.
		boolean hasTolerated = !policy.getToleratedTypeDependencies().isEmpty();
		if (hasTolerated) {
			writer.writeStartElement(policy.getPolicyType().getXmlName());
		} else {
			writer.writeEmptyElement(policy.getPolicyType().getXmlName());
		}
		writer.writeAttribute("source", policy.getSource().getName());
		writer.writeAttribute("target", policy.getTarget().getName());
		if (!policy.getPoints().isEmpty()) {
			// Bend points are joined by semicolons, e.g. (1, 2) and (3, 4) give "1, 2;3, 4"; the
			// attribute is absent when there are none.
			writer.writeAttribute("points", policy.getPoints().stream().map(ArchitectureXMLWriter::formatPoint)
					.collect(Collectors.joining(";")));
		}
		if (hasTolerated) {
			for (TypeDependency dependency : policy.getToleratedTypeDependencies()) {
				writer.writeEmptyElement("tolerated-dependency");
				writer.writeAttribute("from", dependency.from());
				writer.writeAttribute("to", dependency.to());
			}
			// Only the start-element branch opened an element that needs an explicit end.
			writer.writeEndElement();
		}
	}

	private static String formatPoint(Point point) {
		return point.x + ", " + point.y;
	}

	private void writeOptionalAttribute(String name, @Nullable Object value) throws XMLStreamException {
		// Uses toString, so non-string values such as dates are written in their toString form.
		if (value != null && !value.toString().isEmpty()) {
			writer.writeAttribute(name, value.toString());
		}
	}

	/** Closes the writer (the underlying stream stays open). */
	public void close() {
		try {
			// Under the StAX contract, closing the stream writer leaves the underlying stream
			// open, so the caller still owns and closes it.
			writer.close();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Cannot close architecture writer: " + e.getMessage(), e);
		}
	}
}
