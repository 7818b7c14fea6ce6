package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A link role between external tool issues. A role can define whether the link is directed (source -&gt; target) or
 * not (A&lt;-&gt;B).
 */
public class ExternalToolLinkRole implements Serializable {

	/**
	 * Bump when the serialized field layout changes, or older serialized roles will fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The technical id of the role. */
	@JsonProperty
	private final String id;

	/** A human-readable name of a link. */
	@JsonProperty
	private final String name;

	/** Whether the link is directed: A -&gt; B or A &lt;-&gt; B. */
	@JsonProperty
	private final boolean bidirectional;

	/** Constructor. */
	@JsonCreator
	public ExternalToolLinkRole(@JsonProperty String id, @JsonProperty String name,
			@JsonProperty boolean bidirectional) {
		// All three values are taken as given; id and name are not checked for null.
		this.id = id;
		this.name = name;
		this.bidirectional = bidirectional;
	}

	/** Getter. */
	public String getId() {
		return id;
	}

	/** Getter. */
	public String getName() {
		return name;
	}
}
