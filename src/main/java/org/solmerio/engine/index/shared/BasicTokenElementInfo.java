package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The text of an element (file) of the index together with its language, the parts removed by filters (e.g.
 * generated code) and its details.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class BasicTokenElementInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element. */
	@JsonProperty("uniformPath")
	protected final String uniformPath;

	/** The language of the element. */
	@JsonProperty("language")
	protected final ELanguage language;

	/** Whether the language was set by the user (and not derived from the file name). */
	@JsonProperty("isFileLanguageSetByUser")
	protected final boolean isFileLanguageSetByUser;

	/** The raw (unfiltered) text. */
	@JsonProperty("text")
	protected final String text;

	/** The parts of {@link #text} removed by filters, ordered by offset. */
	@JsonProperty("filterDeletions")
	protected final List<Deletion> filterDeletions;

	/** The details of the element. */
	@JsonIgnore
	protected final List<TokenElementDetailBase> details;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, boolean isFileLanguageSetByUser, String text,
			List<Deletion> filterDeletions, Collection<? extends TokenElementDetailBase> details) {
		this.uniformPath = uniformPath;
		this.language = language;
		this.isFileLanguageSetByUser = isFileLanguageSetByUser;
		this.text = text;
		this.filterDeletions = new ArrayList<>(filterDeletions);
		this.details = new ArrayList<>(details);
	}

	/** Constructor for an element whose language was derived from its file name. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text, List<Deletion> filterDeletions,
			Collection<? extends TokenElementDetailBase> details) {
		this(uniformPath, language, false, text, filterDeletions, details);
	}

	/** Copy constructor. */
	protected BasicTokenElementInfo(BasicTokenElementInfo other) {
		this(other.uniformPath, other.language, other.isFileLanguageSetByUser, other.text, other.filterDeletions,
				other.details);
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language of the element. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Whether the language was set by the user (and not derived from the file name). */
	public boolean getIsFileLanguageSetByUser() {
		return isFileLanguageSetByUser;
	}

	/** Returns the raw (unfiltered) text. */
	public String getText() {
		return text;
	}

	/** Returns the text with the filter deletions removed. */
	@JsonIgnore
	public String getFilteredText() {
		return new StringOffsetTransformer(new ArrayList<>(filterDeletions)).filterString(text);
	}

	/** Returns the parts of the text removed by filters. */
	public List<Deletion> getFilterDeletions() {
		return filterDeletions;
	}

	/** Returns the details of the element. */
	public List<TokenElementDetailBase> getDetails() {
		return details;
	}

	/** Returns the first detail of the given type. */
	public <T extends TokenElementDetailBase> Optional<T> getFirstDetailOfType(Class<T> detailType) {
		return details.stream().filter(detailType::isInstance).map(detailType::cast).findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + " (" + language + ")";
	}
}
