/*
 * Extends server connection details with a symbolic name, and that name alone decides equality and
 * hashing, so two entries with the same name but different URLs or credentials count as the same
 * server. Lists of these entries go to XML and back through a private holder class, which the
 * static serialize and deserialize methods wrap and unwrap.
 */
package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.index.admin.ServerDetails;

public class NamedServerDetails extends ServerDetails {

	/**
	 * Holder that gives the server list a root element in XML, with one field mapped to unwrapped
	 * elements and one to elements inside wrapper element "a".
	 */
	@XmlRootElement
	private static class NamedServerList {
		@XmlElement
		@JacksonXmlElementWrapper(useWrapping = false)
		private List<NamedServerDetails> details = new ArrayList<>();

		@XmlElementWrapper(name = "a")
		private List<NamedServerDetails> legacyDetails;

		@JsonCreator
		public NamedServerList() {
			// needed for deserialization
		}

		private NamedServerList(List<NamedServerDetails> serverDetails) {
			this.details = serverDetails;
		}

		/**
		 * Prefers the list read under wrapper element "a" whenever it is non-null, and otherwise
		 * falls back to the unwrapped details list.
		 */
		public List<NamedServerDetails> getDetails() {
			if (legacyDetails != null) {
				return legacyDetails;
			}
			return details;
		}

	}

	private final String symbolicName;

	public NamedServerDetails(String symbolicName, String url, String username, String password) {
		super(url, username, password);
		this.symbolicName = symbolicName;
	}

	@JsonCreator
	public NamedServerDetails(@JsonProperty("symbolicName") String symbolicName, @JsonProperty("url") String url,
			@JsonProperty("username") String username, @JsonProperty("password") String password,
			@JsonProperty("timeoutSeconds") int timeoutSeconds) {
		super(url, username, password, timeoutSeconds);
		this.symbolicName = symbolicName;
	}

	/**
	 * Returns the symbolic name that uniquely identifies this server within the list of Melnevo servers in the
	 * preferences.
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * Keeps the symbolic name, so the copy stays equal to this entry and takes its place in maps
	 * keyed by these details.
	 */
	@Override
	public NamedServerDetails withTimeOut(int timeOutSeconds) {
		return new NamedServerDetails(getSymbolicName(), getUrl(), getUsername(), getPassword(), timeOutSeconds);
	}

	@Override
	public String toString() {
		return symbolicName;
	}

	/**
	 * Compares symbolic names only, in line with hashCode; URL, user, password and timeout play no
	 * part.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NamedServerDetails) {
			return ((NamedServerDetails) o).getSymbolicName().equals(symbolicName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}

	/**
	 * Serializes the given list of servers into a String representation.
	 */
	public static String serialize(List<NamedServerDetails> serverDetails) {
		return XmlSerializationUtils.serializeToXML(new NamedServerList(serverDetails));
	}

	/**
	 * Deserializes the given String into a list of {@link NamedServerDetails}.
	 */
	public static List<NamedServerDetails> deserialize(String serversXml) throws IOException {
		return XmlSerializationUtils.<NamedServerList> deserializeFromXML(serversXml, NamedServerList.class)
				.getDetails();
	}

}
