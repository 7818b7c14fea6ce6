package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/** Jazz model class to parse the workItemList*/
@XmlRootElement(name = "workitem")
public class RtcPaginatedWorkItemList {

	/**
	 * Contains the request url including the page indices
	 */
	@SuppressWarnings("unused")
	@XmlAttribute
	@JsonProperty
	public String href;

	/**
	 * Without wrapping, repeated workItem elements map directly into this list, with no enclosing
	 * container element.
	 */
	@SuppressWarnings("unused")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JsonProperty
	public List<RtcWorkItem> workItem;

	/**
	 * Used by the unmarshaller when parsing a response.
	 */
	public RtcPaginatedWorkItemList() {
	}

	/**
	 * Neither argument is copied, so later changes to the list show up in this object.
	 */
	public RtcPaginatedWorkItemList(String href, List<RtcWorkItem> workItems) {
		this.href = href;
		this.workItem = workItems;
	}
}
