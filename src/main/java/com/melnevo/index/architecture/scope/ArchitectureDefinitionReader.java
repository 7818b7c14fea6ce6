/*
 * Turns the XML text of an architecture into an ArchitectureDefinition named by its path. read
 * checks the text against the schema from ArchitectureFormats and then hands it to
 * readWithoutValidation, which parses it into a DOM and builds the definition. Root attributes
 * become the definition's settings and nested component elements become a component tree. Policy
 * elements are resolved in a second pass over the root's children, because they look up components
 * by name. Parse errors, and IllegalArgumentException thrown while building, become
 * SolmeRioException messages that carry the path.
 */
package com.melnevo.index.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.melnevo.index.architecture.ArchitectureCreationModificationInfo;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.format.ArchitectureFormats;
import com.melnevo.index.architecture.format.ECodeMappingType;

/**
 * Reads architecture files (see {@link ArchitectureFormats}). Reading validates the file against the schema and
 * checks that component names are unique, that policies name existing components and that patterns compile.
 */
public final class ArchitectureDefinitionReader {

	/**
	 * Always throws, so no instance can be created, not even through reflection.
	 */
	private ArchitectureDefinitionReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Reads and validates the architecture; the name of the architecture is its path. */
	public static ArchitectureDefinition read(String uniformPath, String xml) throws SolmeRioException {
		// Schema validation runs first, so readWithoutValidation is only reached for text the
		// schema accepts.
		try {
			Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
					.newSchema(ArchitectureFormats.getArchitectureDefinitionSchema()).newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// Schema violations arrive as SAXException and read failures as IOException; both are
			// reported with the architecture path.
			validator.validate(new StreamSource(new StringReader(xml)));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": " + e.getMessage(), e);
		}
		// The validator builds no DOM, so the text is parsed a second time to build the
		// definition.
		return readWithoutValidation(uniformPath, xml);
	}

	/** Reads the architecture without validating it against the schema. */
	public static ArchitectureDefinition readWithoutValidation(String uniformPath, String xml)
			throws SolmeRioException {
		Element root;
		try {
			// Malformed XML is reported as "Cannot parse", which keeps it apart from well-formed
			// but invalid content.
			root = XMLUtils.parse(XMLUtils.toInputSource(xml)).getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Cannot parse architecture " + uniformPath + ": " + e.getMessage(), e);
		}
		try {
			return buildArchitecture(uniformPath, root);
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	private static ArchitectureDefinition buildArchitecture(String uniformPath, Element root)
			throws SolmeRioException {
		// Per DOM, getAttribute returns an empty string for a missing attribute, so the isEmpty
		// checks here stand for "attribute not given".
		String findingCreation = root.getAttribute("finding-creation");
		// Boolean.parseBoolean is true only for "true" in any case, so a missing file-based,
		// legacy-code-mapping or structure-only flag means false. A missing finding-creation means
		// VIOLATIONS; any other value must be an exact constant name. Missing users or dates
		// become null.
		ArchitectureDefinition architecture = new ArchitectureDefinition(uniformPath,
				Boolean.parseBoolean(root.getAttribute("file-based")),
				StringUtils.isEmpty(findingCreation) ? EFindingCreationType.VIOLATIONS
						: EFindingCreationType.valueOf(findingCreation),
				root.getAttribute("scope-include"), root.getAttribute("scope-exclude"),
				new ArchitectureCreationModificationInfo(emptyToNull(root.getAttribute("created-by")),
						parseLong(root.getAttribute("creation-date")), emptyToNull(root.getAttribute("modified-by")),
						parseLong(root.getAttribute("modification-date"))),
				Boolean.parseBoolean(root.getAttribute("legacy-code-mapping")),
				Boolean.parseBoolean(root.getAttribute("structure-only")));
		// The default policy is only set when the attribute is present; otherwise the definition
		// keeps its own default.
		if (!StringUtils.isEmpty(root.getAttribute("policy"))) {
			architecture.setDefaultPolicy(EPolicyType.fromXmlName(root.getAttribute("policy")));
		}
		// A single set is passed down through every readComponent recursion, so names must be
		// unique across the whole tree: two components named alike under different parents still
		// fail.
		Set<String> names = new HashSet<>();
		for (Element child : XMLUtils.elementNodes(root.getChildNodes())) {
			// getLocalName is null for elements parsed without namespace awareness, so the tag
			// name is the fallback.
			switch (child.getLocalName() == null ? child.getTagName() : child.getLocalName()) {
			// Each constraint element is added as its own one-element list.
			case "component" -> architecture.addSubComponent(readComponent(child, names));
			case "constraint" -> architecture.addConstraints(
					List.of(new Constraint(child.getAttribute("source-pattern"), child.getAttribute("target-pattern"))));
			default -> {
				// policies are read after all components are known
			}
			}
		}
		// Second pass: every component now exists, so a policy may appear in the file before the
		// components it names.
		for (Element child : XMLUtils.elementNodes(root.getChildNodes())) {
			String tag = child.getLocalName() == null ? child.getTagName() : child.getLocalName();
			// Unknown root children are ignored in both passes, whereas unknown children of a
			// component throw.
			if (tag.equals("allow") || tag.equals("deny") || tag.equals("tolerate")) {
				readPolicy(architecture, child, EPolicyType.fromXmlName(tag));
			}
		}
		return architecture;
	}

	/**
	 * The set's add returns false for a name already seen, so the later occurrence in document
	 * order is the one rejected.
	 */
	private static ComponentNode readComponent(Element element, Set<String> names) throws SolmeRioException {
		String name = element.getAttribute("name");
		if (!names.add(name)) {
			throw new SolmeRioException("Component name is not unique: " + name);
		}
		// A missing pos or dim gives an empty string, which split turns into one part, so
		// parsePair throws.
		int[] position = parsePair(element.getAttribute("pos"));
		int[] dimension = parsePair(element.getAttribute("dim"));
		String stereotype = element.getAttribute("stereotype");
		ComponentNode component = new ComponentNode(name, new Point(position[0], position[1]),
				new Dimension(dimension[0], dimension[1]),
				StringUtils.isEmpty(stereotype) ? EStereotype.NONE : parseStereotype(stereotype));
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			String tag = child.getLocalName() == null ? child.getTagName() : child.getLocalName();
			// Component children are strict: any unrecognised tag aborts reading and names the
			// component.
			switch (tag) {
			case "comment" -> component.setDescription(child.getTextContent().trim());
			case "spec-item-mapping" -> component.setSpecItemMapping(child.getTextContent().trim());
			case "code-mapping" -> addCodeMapping(component, child);
			// The recursion shares the same name set, which keeps the architecture-wide uniqueness
			// rule.
			case "component" -> component.addSubComponent(readComponent(child, names));
			default -> throw new SolmeRioException("Unexpected element in component " + name + ": " + tag);
			}
		}
		return component;
	}

	private static void addCodeMapping(ComponentNode component, Element mapping) {
		String type = mapping.getAttribute("type");
		String regex = mapping.getAttribute("regex");
		// A missing type attribute means an include pattern; the regex text is handed on as
		// written.
		switch (StringUtils.isEmpty(type) ? ECodeMappingType.INCLUDE : ECodeMappingType.fromXmlName(type)) {
		case INCLUDE -> component.addIncludePattern(regex);
		case EXCLUDE -> component.addExcludePattern(regex);
		// For this type the regex attribute is passed as the component to exclude.
		case EXCLUDE_COMPONENT -> component.addExcludedComponent(regex);
		}
	}

	private static void readPolicy(ArchitectureDefinition architecture, Element element, EPolicyType type)
			throws SolmeRioException {
		// A missing source or target attribute is looked up as an empty name; if either lookup
		// fails, both names are reported.
		ComponentNode source = architecture.getComponentByName(element.getAttribute("source"));
		ComponentNode target = architecture.getComponentByName(element.getAttribute("target"));
		if (source == null || target == null) {
			throw new SolmeRioException("Policy between unknown components: " + element.getAttribute("source")
					+ " -> " + element.getAttribute("target"));
		}
		List<Point> points = new ArrayList<>();
		// Points are "x, y" pairs separated by semicolons, and blank segments are skipped. So "10,
		// 20;30, 40;" gives two points, and a missing attribute gives none.
		for (String point : element.getAttribute("points").split(";")) {
			if (!point.isBlank()) {
				int[] coordinates = parsePair(point);
				points.add(new Point(coordinates[0], coordinates[1]));
			}
		}
		DependencyPolicy policy = new DependencyPolicy(source, target, type, points);
		// Every child element counts as a tolerated dependency, whatever its tag, read from its
		// from and to attributes.
		for (Element tolerated : XMLUtils.elementNodes(element.getChildNodes())) {
			policy.addToleratedTypeDependency(
					new TypeDependency(tolerated.getAttribute("from"), tolerated.getAttribute("to")));
		}
		// Nothing in this method adds the policy to the architecture; this call is the only place
		// the policy is handed on.
		policy.registerWithComponents();
	}

	/**
	 * Matches either the XML name or the constant name, ignoring case; an unknown name ends up
	 * wrapped with the architecture path.
	 */
	private static EStereotype parseStereotype(String name) {
		for (EStereotype stereotype : EStereotype.values()) {
			if (stereotype.getXmlName().equalsIgnoreCase(name) || stereotype.name().equalsIgnoreCase(name)) {
				return stereotype;
			}
		}
		throw new IllegalArgumentException("Unknown stereotype: " + name);
	}

	/** Parses "x, y" into two integers. */
	private static int[] parsePair(String text) {
		// "120, 45" gives [120, 45] after trimming. "120" fails the count check, and "a, 4" fails
		// with NumberFormatException.
		String[] parts = text.split(",");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected two comma-separated numbers but found: " + text);
		}
		return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
	}

	private static @Nullable Long parseLong(String text) {
		// A missing date gives null; a non-numeric one throws NumberFormatException.
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		return Long.valueOf(text);
	}

	private static @Nullable String emptyToNull(String text) {
		// Maps an absent attribute to null, so the info object never holds empty user names.
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		return text;
	}
}
