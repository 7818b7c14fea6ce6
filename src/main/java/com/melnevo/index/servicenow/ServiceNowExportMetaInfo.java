package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the meta-information for an export.
 */
@IndexValueClass
public final class ServiceNowExportMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/** The ID of the export. */
	@JsonProperty
	private final String id;
	/** The number of pages of the export. */
	@JsonProperty
	private final int pages;
	/** Information about the Melnevo project that is being exported. */
	@JsonProperty
	private final MelnevoProjectInfoForServiceNow projectInfo;
	/** Events furthering the export. */
	@JsonProperty
	private final ArrayList<ServiceNowExportEvent> events;

	/**
	 * Events are copied into a mutable list so addEvent works even when Jackson or callers pass an
	 * immutable list.
	 */
	@JsonCreator
	public ServiceNowExportMetaInfo(
			@JsonProperty String id,
			@JsonProperty int pages,
			@JsonProperty MelnevoProjectInfoForServiceNow projectInfo,
			@JsonProperty List<ServiceNowExportEvent> events) {
		this.id = id;
		this.pages = pages;
		this.projectInfo = projectInfo;
		this.events = new ArrayList<>(events);
	}

	/** Add a new event to the export meta-info. */
	public void addEvent(long timestamp, ServiceNowExportEvent.EEventType eventType) {
		// Mutates this instance; callers must store it again for the event to persist.
		events.add(new ServiceNowExportEvent(timestamp, eventType));
	}

	/** Get the last event in the list, or an empty {@link Optional} if there are no events. */
	public Optional<ServiceNowExportEvent> getLastEvent() {
		if (events.isEmpty()) {
			return Optional.empty();
		}

		// Events are in insertion order, so the last element is the most recent added event.
		return Optional.of(events.getLast());
	}

	/** Retrieves the next page which needs to be read or an empty {@link Optional} if all pages have been read. */
	public Optional<Integer> getNextPage() {
		// An export with zero pages never has a page to read.
		if (pages == 0) {
			return Optional.empty();
		}

		// Page numbers are zero-based: after 2 READ events on a 3-page export, page 2 is next.
		int reads = (int) events.stream()
				.map(ServiceNowExportEvent::eventType)
				.filter(type -> type == ServiceNowExportEvent.EEventType.READ)
				.count();
		// Once reads reach pages, the export is fully read; extra READ events beyond pages would
		// yield an out-of-range page.
		if (reads == pages) {
			return Optional.empty();
		}
		return Optional.of(reads);
	}

	public String getId() {
		return id;
	}

	public UnmodifiableList<ServiceNowExportEvent> getEvents() {
		// Returns a read-only view so callers can only append through addEvent.
		return UnmodifiableList.of(events);
	}

	public int getPages() {
		return pages;
	}

	public MelnevoProjectInfoForServiceNow getProjectInfo() {
		return projectInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ServiceNowExportMetaInfo that) {
			return pages == that.pages && Objects.equals(id, that.id)
					&& Objects.equals(projectInfo, that.projectInfo)
					&& Objects.equals(events, that.events);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, pages, projectInfo, events);
	}

	@Override
	public String toString() {
		return "ServiceNowExportMetaInfo{" + "id='" + id + '\'' + ", pages=" + pages + ", projectInfo=" + projectInfo +
				", events=" + events + '}';
	}
}
