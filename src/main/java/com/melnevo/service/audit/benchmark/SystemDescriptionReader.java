package com.melnevo.service.audit.benchmark;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.LowercaseResolver;
import org.solmerio.lib.commons.xml.XMLReader;
import org.xml.sax.SAXException;

/** Reader for the system description specified in an XML file. */
@Deprecated
public class SystemDescriptionReader
		extends XMLReader<ESystemDescriptionElement, ESystemDescriptionAttribute, SolmeRioException> {

	/** Schema file name. */
	private static final String SCHEMA_FILE_NAME = "system.xsd";

	/** Constructor. */
	public SystemDescriptionReader(File descriptionFile) throws IOException {
		super(descriptionFile, new LowercaseResolver(ESystemDescriptionAttribute.class));
		// The schema is looked up next to SystemDescription's class, so system.xsd has to stay in
		// that package.
		setSchema(SystemDescription.class.getResource(SCHEMA_FILE_NAME));
	}

	/** Reads the XML file and returns the object that describes the system. */
	public SystemDescription read() throws SolmeRioException {
		try {
			// Parsing has to come first, because the attribute reads below work on the parsed
			// document; parser and I/O errors are both wrapped into SolmeRioException.
			parseFile();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException(e);
		}

		String name = getStringAttribute(ESystemDescriptionAttribute.NAME);
		String company = getStringAttribute(ESystemDescriptionAttribute.COMPANY);
		ELanguage language = readSystemLanguage();
		String version = getStringAttribute(ESystemDescriptionAttribute.VERSION);
		Date date = readSystemDate();
		String domain = getStringAttribute(ESystemDescriptionAttribute.DOMAIN);

		SystemDescription systemDescription = new SystemDescription(name, company, language, version, date,
				domain);

		// Tags are added after construction, since the description has to exist before its tag
		// children can be attached to it.
		processChildElements(new TagProcessor(systemDescription));
		return systemDescription;
	}

	/** Reads and returns the system language. */
	private ELanguage readSystemLanguage() throws SolmeRioException {
		// Matching ignores case; an unknown name gives null, which is then turned into an
		// exception that names the bad value.
		ELanguage language = getEnumAttributeIgnoreCase(ESystemDescriptionAttribute.LANGUAGE, ELanguage.class,
				null);
		if (language == null) {
			throw new SolmeRioException("Unknown language: " + getStringAttribute(ESystemDescriptionAttribute.LANGUAGE));
		}
		return language;
	}

	/** Reads and returns the system date. */
	private Date readSystemDate() throws SolmeRioException {
		String dateString = getStringAttribute(ESystemDescriptionAttribute.DATE);
		// The date must have the form year-month-day, for example 2020-01-31.
		return CommonUtils.parseDate(dateString, "yyyy-MM-dd");
	}

	/** Processor for the tag element. */
	private class TagProcessor implements IXMLElementProcessor<ESystemDescriptionElement, SolmeRioException> {

		/** The system description to add tags to. */
		private final SystemDescription systemDescription;

		/** Constructor. */
		private TagProcessor(SystemDescription systemDescription) {
			this.systemDescription = systemDescription;
		}

		/** {@inheritDoc} */
		@Override
		public ESystemDescriptionElement getTargetElement() {
			return ESystemDescriptionElement.TAG;
		}

		/** {@inheritDoc} */
		@Override
		public void process() {
			// Each tag element adds one entry; a repeated name keeps only the last value.
			systemDescription.addTag(getStringAttribute(ESystemDescriptionAttribute.NAME),
					getStringAttribute(ESystemDescriptionAttribute.VALUE));
		}
	}

}
