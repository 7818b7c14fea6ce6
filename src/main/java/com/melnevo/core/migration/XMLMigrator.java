/*
 * Parses an XML string into one DOM document, passes that same document through each configured
 * migration in list order so each sees earlier changes, then prints it back to a string. Parse,
 * read and print failures become a MigrationException carrying the cause's message.
 */
package com.melnevo.core.migration;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Implementation of {@link IXmlMigrator}. */
public class XMLMigrator implements IXmlMigrator {

	/** The migrations. */
	private final List<? extends IXmlMigration> migrations;

	/** Constructor. */
	public XMLMigrator(IXmlMigration... migrations) {
		this(Arrays.asList(migrations));
	}

	/** Constructor. */
	public XMLMigrator(List<? extends IXmlMigration> migrations) {
		// The list is kept as given, so later changes by the caller affect every following migrate
		// call.
		this.migrations = migrations;
	}

	/** {@inheritDoc} */
	@Override
	public String migrate(String xml) throws MigrationException {
		try {
			Document document = XMLUtils.parse(new InputSource(
					new StringReader(xml)));
			for (IXmlMigration migration : migrations) {
				// Migrations change the document in place; one that throws MigrationException
				// stops the loop and nothing is printed.
				migration.migrate(document);
			}
			return XMLUtils.print(document);
		} catch (SAXException | IOException | TransformerException e) {
			String message = "Migration failed: " + e.getMessage();
			throw new MigrationException(message, e);
		}
	}
}
