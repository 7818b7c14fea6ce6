package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An entry of the list of dashboards: the basic data of a dashboard and whether it is a favorite of the user. */
public class DashboardEntry {

	/** The ID of the dashboard. */
	@JsonProperty("id")
	private final UUID id;

	/** The name of the dashboard. */
	@JsonProperty("name")
	private final String name;

	/** The group of the dashboard. */
	@JsonProperty("group")
	private final @Nullable String group;

	/** The comment of the dashboard. */
	@JsonProperty("comment")
	private final @Nullable String comment;

	/** Whether the dashboard is a favorite of the user. */
	@JsonProperty("isFavorite")
	private final boolean isFavorite;

	/** Constructor. */
	public DashboardEntry(UUID id, String name, @Nullable String group, @Nullable String comment,
			boolean isFavorite) {
		this.id = id;
		this.name = name;
		this.group = group;
		this.comment = comment;
		this.isFavorite = isFavorite;
	}

	/** Returns the entries of the dashboards, in their order, marking the given favorites. */
	public static List<DashboardEntry> fromDashboards(List<DashboardDescriptor> dashboards, Set<UUID> favorites) {
		List<DashboardEntry> entries = new ArrayList<>(dashboards.size());
		for (DashboardDescriptor dashboard : dashboards) {
			entries.add(new DashboardEntry(dashboard.getId(), dashboard.getName(), dashboard.group, dashboard.comment,
					favorites.contains(dashboard.getId())));
		}
		return entries;
	}

	/** Returns the ID of the dashboard. */
	public UUID getId() {
		return id;
	}

	/** Returns the name of the dashboard. */
	public String getName() {
		return name;
	}

	/** Returns whether the dashboard is a favorite of the user. */
	public boolean isFavorite() {
		return isFavorite;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof DashboardEntry that && id.equals(that.id) && name.equals(that.name)
				&& Objects.equals(group, that.group) && Objects.equals(comment, that.comment)
				&& isFavorite == that.isFavorite;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, group, comment, isFavorite);
	}

	@Override
	public String toString() {
		return "DashboardEntry{id=" + id + ", name=" + name + ", group=" + group + ", isFavorite=" + isFavorite + "}";
	}
}
