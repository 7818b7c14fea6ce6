package org.solmerio.engine.dotnet.fxcop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import eu.galriro.check.framework.core.registry.CheckMapping;

/**
 * Reads an FxCop XML report and hands each issue to a {@link IFxCopFindingCreator}. Issues are attached to messages
 * of namespaces, types or members (below {@code Namespaces}, or below {@code Targets/Target/Modules/Module}); each
 * message names its rule by {@code CheckId} and {@code TypeName}. The rule is looked up in the check mappings (by
 * check ID, then by rule type name); rules whose mapping is ignored are skipped. Without mapping, the rule's name from
 * the {@code Rules} section of the report is used as check name.
 */
public class FxCopReportReader {

	private final IFxCopFindingCreator findingCreator;

	/** The check mappings by the ID of the rule in FxCop. */
	private final Map<String, CheckMapping> checkMappings;

	/** The readable names of the rules in the report, by check ID. */
	private final Map<String, String> ruleNames = new HashMap<>();

	/** Constructor. */
	public FxCopReportReader(IFxCopFindingCreator findingCreator, Map<String, CheckMapping> checkMappings) {
		this.findingCreator = findingCreator;
		this.checkMappings = checkMappings;
	}

	/** Reads the report. */
	public void loadReport(String report) throws SolmeRioException {
		Document document;
		try {
			document = XMLUtils.parse(XMLUtils.toInputSource(report));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Invalid FxCop report: " + e.getMessage(), e);
		}
		Element root = document.getDocumentElement();
		readRuleNames(root);
		readNamespaces(XMLUtils.getNamedChild(root, "Namespaces"));
		Element targets = XMLUtils.getNamedChild(root, "Targets");
		if (targets == null) {
			return;
		}
		for (Element target : XMLUtils.getNamedChildren(targets, "Target")) {
			Element modules = XMLUtils.getNamedChild(target, "Modules");
			if (modules == null) {
				continue;
			}
			for (Element module : XMLUtils.getNamedChildren(modules, "Module")) {
				readMessages(module, module.getAttribute("Name"));
				readNamespaces(XMLUtils.getNamedChild(module, "Namespaces"));
			}
		}
	}

	/** Reads the readable names of the rules. */
	private void readRuleNames(Element root) {
		Element rules = XMLUtils.getNamedChild(root, "Rules");
		if (rules == null) {
			return;
		}
		for (Element rule : XMLUtils.getNamedChildren(rules, "Rule")) {
			Element name = XMLUtils.getNamedChild(rule, "Name");
			if (name != null) {
				ruleNames.put(rule.getAttribute("CheckId"), name.getTextContent().trim());
			}
		}
	}

	/** Reads the messages of the namespaces and of their types and members. */
	private void readNamespaces(@Nullable Element namespaces) throws SolmeRioException {
		if (namespaces == null) {
			return;
		}
		for (Element namespace : XMLUtils.getNamedChildren(namespaces, "Namespace")) {
			String namespaceName = namespace.getAttribute("Name");
			readMessages(namespace, namespaceName);
			Element types = XMLUtils.getNamedChild(namespace, "Types");
			if (types == null) {
				continue;
			}
			for (Element type : XMLUtils.getNamedChildren(types, "Type")) {
				String typeName = qualify(namespaceName, type.getAttribute("Name"));
				readMessages(type, typeName);
				Element members = XMLUtils.getNamedChild(type, "Members");
				if (members != null) {
					for (Element member : XMLUtils.getNamedChildren(members, "Member")) {
						readMessages(member, typeName);
					}
				}
			}
		}
	}

	/** Reports the issues of the messages of the element, which belong to the given type. */
	private void readMessages(Element element, String type) throws SolmeRioException {
		Element messages = XMLUtils.getNamedChild(element, "Messages");
		if (messages == null) {
			return;
		}
		for (Element message : XMLUtils.getNamedChildren(messages, "Message")) {
			String ruleId = message.getAttribute("CheckId");
			CheckMapping mapping = checkMappings.get(ruleId);
			if (mapping == null) {
				mapping = checkMappings.get(message.getAttribute("TypeName"));
			}
			if (mapping != null && mapping.isIgnored()) {
				continue;
			}
			String checkId = ruleId;
			String checkName = ruleNames.getOrDefault(ruleId, message.getAttribute("TypeName"));
			if (mapping != null) {
				checkId = mapping.checkId;
				checkName = mapping.getReadableCheckName();
			}
			for (Element issue : XMLUtils.getNamedChildren(message, "Issue")) {
				findingCreator.createFinding(issue.getTextContent().trim(), issue.getAttribute("Path"),
						issue.getAttribute("File"), ruleId, type, parseLine(issue.getAttribute("Line")), checkId,
						checkName);
			}
		}
	}

	/** Returns the line number, or 0 if there is none. */
	private static int parseLine(String line) throws SolmeRioException {
		if (line == null || line.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(line.trim());
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid line number in FxCop report: " + line, e);
		}
	}

	/** Returns the name qualified by the namespace. */
	private static String qualify(String namespace, String name) {
		if (namespace == null || namespace.isEmpty()) {
			return name;
		}
		return namespace + "." + name;
	}

	/** Receives the findings read from the report. */
	@FunctionalInterface
	public interface IFxCopFindingCreator {

		/**
		 * Creates the finding of an issue.
		 *
		 * @param path the folder of the source file (may be empty)
		 * @param file the source file name (may be empty)
		 * @param type the full name of the type (or namespace or module) the issue belongs to
		 * @param line the line number (0 if unknown)
		 */
		void createFinding(String message, String path, String file, String ruleId, String type, int line,
				String checkId, String checkName);
	}
}
