package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * In-memory model class holding a search result in the structure we use for returning it to the user.
 */
public class SearchResult {

	@JsonProperty
	private final String title;

	@JsonProperty
	private final String url;

	@JsonProperty
	private final PublicProjectId project;

	@JsonProperty
	protected final List<IResultInfo> infos = new ArrayList<>();

	@JsonProperty
	private final List<SearchHitLocation> hits = new ArrayList<>();
	@JsonProperty
	private final @Nullable Integer firstSearchHitLine;

	/** Constructor. */
	@JsonCreator
	public SearchResult(@JsonProperty String title, @JsonProperty String url,
			@JsonProperty PublicProjectId project,
			@JsonProperty @Nullable Integer firstSearchHitLine) {
		this.title = title;
		this.url = url;
		this.project = project;
		this.firstSearchHitLine = firstSearchHitLine;
	}

	/**
	 * Returns the title of the search result. The title will be presented to the user as title of the search
	 * result.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the URL for the title.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * The project identifier for the search result.
	 */
	public PublicProjectId getProject() {
		return project;
	}

	/**
	 * Adds an info to the result, i.e. an extract of the search results in context as
	 * {@link IResultInfo}.
	 */
	public void addInfo(IResultInfo info) {
		this.infos.add(info);
	}

	/**
	 * Adds a {@link SearchHitLocation} to the result.
	 */
	public void addHit(SearchHitLocation hit) {
		hits.add(hit);
	}

	/**
	 * Returns the infos for this result. For a description of kinds of {@link IResultInfo} read
	 * the documentation of {@link SearchResult#addInfo(IResultInfo)}.
	 */
	public UnmodifiableList<IResultInfo> getInfos() {
		return CollectionUtils.asUnmodifiable(infos);
	}

	@Override
	public int hashCode() {
		// This hashes only the first info, matching equals. The empty-list branch hashes the empty
		// list itself.
		if (infos.isEmpty()) {
			return Objects.hash(title, project, url, firstSearchHitLine, infos);
		}
		return Objects.hash(title, project, url, firstSearchHitLine, infos.getFirst());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof SearchResult that) {
			// The check asks the other object's canEqual, so a plain SearchResult is never equal
			// to a subclass instance that overrides canEqual. This keeps equals symmetric.
			if (!that.canEqual(this)) {
				return false;
			}
			// Only the first info takes part in equality, so results that differ only in later
			// infos or in hits compare as equal.
			IResultInfo info = null;
			if (!infos.isEmpty()) {
				info = infos.getFirst();
			}
			IResultInfo otherInfo = null;
			if (!that.infos.isEmpty()) {
				otherInfo = that.infos.getFirst();
			}

			return Objects.equals(title, that.title) &&
					Objects.equals(url, that.url) &&
					Objects.equals(project, that.project) &&
					Objects.equals(info, otherInfo) &&
					Objects.equals(firstSearchHitLine, that.firstSearchHitLine);
		}
		return false;
	}

	protected boolean canEqual(Object other) {
		return other instanceof SearchResult;
	}

}
