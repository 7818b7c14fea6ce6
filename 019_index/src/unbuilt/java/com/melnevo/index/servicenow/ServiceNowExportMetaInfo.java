package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Responsible for a single export of vulnerabilities for the ServiceNow Application. This data structure keeps a list
 * of events, e.g. whenever a page has been read. This class does no sanity checking and does not
 * prevent reading pages after an export has been completed, etc.
 */
@IndexValueClass
@SuppressWarnings("unused")
public final class ServiceNowExportMetaInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final String ID_PROPERTY = "id";

	private static final String PAGES_PROPERTY = "pages";

	private static final String PROJECT_INFO_PROPERTY = "projectInfo";

	private static final String EVENTS_PROPERTY = "events";

	/**
	 * A machine-readable identifier for this export.
	 */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** Number of required pages. Will always be set. */
	@JsonProperty(PAGES_PROPERTY)
	private final int pages;

	@JsonProperty(PROJECT_INFO_PROPERTY)
	private final ServiceNowRelevantProjectInfo projectInfo;


	/** The list of events of this export, in the order they were added */
	@JsonProperty(EVENTS_PROPERTY)
	private final ArrayList<ServiceNowExportEvent> events;

	/**
	 * Create a new export with the given ID having the known properties.
	 */
	@JsonCreator
	public ServiceNowExportMetaInfo(
		@JsonProperty(ID_PROPERTY) String id,
		@JsonProperty(PAGES_PROPERTY) int pages,
		@JsonProperty(PROJECT_INFO_PROPERTY) ServiceNowRelevantProjectInfo projectInfo,
		@JsonProperty(EVENTS_PROPERTY) List<ServiceNowExportEvent> events
	) {
		this.id = id;
		this.pages = pages;
		this.projectInfo = projectInfo;
		// Copied so later addEvent calls never modify the caller's list; a null list throws
		// NullPointerException.
		this.events = new ArrayList<>(events);
	}

	/** Adds an event to the events list */
	public void addEvent(long timestamp, ServiceNowExportEvent.EEventType eventType) {
		this.events.add(new ServiceNowExportEvent(timestamp, eventType));
	}

	/**
	 * Returns the last event of this instance.
	 * If the list of events is empty, it will return {@link Optional#empty()}. Otherwise, it will return
	 * the last event.
	 */
	public Optional<ServiceNowExportEvent> getLastEvent() {
		if (events.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(events.getLast());
	}

	/**
	 * Returns the next page that should be read.
	 * <p>
	 * If there are no pages required (i.e., {@link #pages} is zero) or all pages have been read already, the method will
	 * return {@link Optional#empty()}. Otherwise, the method will return the current page (zero-indexed) that should be read.
	 */
	public Optional<Integer> getNextPage() {
		if(pages == 0) {
			return Optional.empty();
		}

		// Only READ events count towards progress, so other event types can be recorded in between
		// without changing the page number.
		final int reads = (int) events.stream().map(ServiceNowExportEvent::eventType).filter(type -> type == ServiceNowExportEvent.EEventType.READ).count();
		// Exact equality: if reads ever exceed pages, the method keeps returning page numbers
		// beyond the last page.
		if(reads == pages) {
			return Optional.empty();
		}

		// Pages are zero-indexed, so after two reads the next page is 2.
		return Optional.of(reads);
	}

	public String getId() {
		return id;
	}

	public UnmodifiableList<ServiceNowExportEvent> getEvents() {
		// A read-only view; events added afterwards are not shown to holders of an earlier result
		// unless the list is wrapped rather than copied.
		return UnmodifiableList.of(this.events);
	}

	public int getPages() {
		return pages;
	}

	public ServiceNowRelevantProjectInfo getProjectInfo() {
		return projectInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ServiceNowExportMetaInfo that) {
			return this.pages == that.pages
				&& Objects.equals(this.id, that.id)
				&& Objects.equals(this.projectInfo, that.projectInfo)
				&& Objects.equals(this.events, that.events);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, pages, projectInfo, events);
	}

	@Override
	public String toString() {
		return "ServiceNowExportMetaInfo{" +
			"id='" + id + '\'' +
			", pages=" + pages +
			", projectInfo=" + projectInfo +
			", events=" + events +
			'}';
	}
}
