package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.visuals.IPortfolioOverviewVisual;
import com.melnevo.index.portfolio.visuals.IPortfolioVisualChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Configuration of a {@link PortfolioOverviewDescriptor} */
@IndexValueClass(containedInBackup = true)
public class PortfolioOverviewConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private IPortfolioPointInTime startDate;
	@JsonProperty
	private IPortfolioPointInTime endDate;

	@JsonProperty
	private List<IPortfolioOverviewColumn> columns = new ArrayList<>();

	@JsonProperty
	private List<IPortfolioOverviewVisual> visuals = new ArrayList<>();

	@JsonProperty
	private String query = "";

	@JsonProperty
	private boolean showSummaryRow;

	public IPortfolioPointInTime getStartDate() {
		return startDate;
	}

	public void setStartDate(IPortfolioPointInTime startDate) {
		this.startDate = startDate;
	}

	public IPortfolioPointInTime getEndDate() {
		return endDate;
	}

	public void setEndDate(IPortfolioPointInTime endDate) {
		this.endDate = endDate;
	}

	public List<IPortfolioOverviewColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<IPortfolioOverviewColumn> columns) {
		this.columns = columns;
	}

	public List<IPortfolioOverviewVisual> getVisuals() {
		return visuals;
	}

	public void setVisuals(List<IPortfolioOverviewVisual> visuals) {
		this.visuals = visuals;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean isShowSummaryRow() {
		return showSummaryRow;
	}

	public void setShowSummaryRow(boolean showSummaryRow) {
		this.showSummaryRow = showSummaryRow;
	}

	/**
	 * Returns the IDs of all cells requested by the columns and visual channels of this configuration.
	 */
	public List<UUID> allCellIds() {
		// Column IDs come first, then channel cell IDs in visual order; duplicates are kept.
		List<UUID> cellIds = new ArrayList<>(CollectionUtils.map(columns, IPortfolioOverviewColumn::id));
		for (IPortfolioOverviewVisual visual : visuals) {
			cellIds.addAll(CollectionUtils.map(visual.channels(), IPortfolioVisualChannel::cellId));
		}
		return cellIds;
	}

	/**
	 * Returns how this configuration relates to the one that was used when the data was computed. That is, if it
	 * still uses the previously computed data, only a part of it, or is not compatible at all.
	 */
	public EPrecalculationValidity precalculationValidityAfter(PortfolioOverviewConfig previous) {
		// Start, end and query must all be unchanged; a null start or end equals only another
		// null.
		if (Objects.equals(startDate, previous.startDate) && Objects.equals(endDate, previous.endDate) && query
				.equals(previous.query)) {
			// Compares sources, not cell IDs, so a new column for an already computed source still
			// counts as valid.
			if (!previous.cellIdsBySource().keySet().containsAll(cellIdsBySource().keySet())) {
				return EPrecalculationValidity.DATA_INCOMPLETE;
			}
			return EPrecalculationValidity.DATA_STILL_VALID;
		}
		return EPrecalculationValidity.QUERY_CHANGED;
	}

	/** Groups all requested cell ids by their source, with each source occurring only once. */
	public Map<IPortfolioCellSource, Set<UUID>> cellIdsBySource() {
		Map<IPortfolioCellSource, Set<UUID>> result = new LinkedHashMap<>();
		for (IPortfolioOverviewColumn column : columns) {
			// Sources act as map keys, so their equals and hashCode decide which columns share
			// computed data.
			result.computeIfAbsent(column.source(), source -> new LinkedHashSet<>()).add(column.id());
		}
		for (IPortfolioOverviewVisual visual : visuals) {
			for (IPortfolioVisualChannel channel : visual.channels()) {
				result.computeIfAbsent(channel.source(), source -> new LinkedHashSet<>()).add(channel.cellId());
			}
		}
		return result;
	}

	/** Describes how a new configuration relates to previously computed data. */
	public enum EPrecalculationValidity {

		/**
		 * The query and time frame are unchanged and the previous configuration covers all sources, so all
		 * previously computed data is still valid.
		 */
		DATA_STILL_VALID,
		/**
		 * The query or time frame has changed, so previously computed data is no longer valid.
		 */
		QUERY_CHANGED,
		/**
		 * The query and time frame are unchanged, but the previous configuration lacks data that the new one needs.
		 */
		DATA_INCOMPLETE
	}

}
