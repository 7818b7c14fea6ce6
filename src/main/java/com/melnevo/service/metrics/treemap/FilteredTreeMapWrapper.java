package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jspecify.annotations.Nullable;

/** Wrapper object for providing additional metadata for treemaps. */
public class FilteredTreeMapWrapper {

	/** List of affected paths as each part of the path are in separate entries in the list. */
	@JsonProperty
	private final ArrayList<String> affectedPaths;

	/** The treemap given as a treemap node. */
	@JsonProperty
	private TreeMapNode treemap;

	/** The overall number of files. */
	@JsonProperty
	private final int overallFiles;

	/** The affected lines of code. */
	@JsonProperty
	private final int affectedLoc;

	/** The number of affected files. */
	@JsonProperty
	private final int affectedFiles;

	/** Overall hits. */
	@JsonProperty
	private final int overallHits;

	/** This is for the legend mapping of the color and the text. */
	@JsonProperty
	@Nullable
	private LinkedHashMap<String, String> colorHashByLegendText;

	/** Constructor. */
	@JsonCreator
	public FilteredTreeMapWrapper(@JsonProperty ArrayList<String> affectedPaths, @JsonProperty TreeMapNode treemap,
			@JsonProperty int overallFiles, @JsonProperty int affectedLoc,
			@JsonProperty int affectedFiles,
			@JsonProperty int overallHits) {
		// Stores the list as given, without copying, so later changes by the caller show in this
		// wrapper.
		this.affectedPaths = affectedPaths;
		this.treemap = treemap;
		this.overallFiles = overallFiles;
		this.affectedLoc = affectedLoc;
		this.affectedFiles = affectedFiles;
		this.overallHits = overallHits;
	}

	/**
	 * The treemap stays mutable so it can be swapped after construction, for example after
	 * filtering.
	 */
	public TreeMapNode getTreemap() {
		return treemap;
	}

	public void setTreemap(TreeMapNode treemap) {
		this.treemap = treemap;
	}

	/**
	 * May return null when no legend was set; the constructor never fills this map.
	 */
	public LinkedHashMap<String, String> getColorHashByLegendText() {
		return colorHashByLegendText;
	}

	/**
	 * The parameter name reverses the field name; both hold the same map of legend text keyed as
	 * declared by the field.
	 */
	public void setColorHashByLegendText(LinkedHashMap<String, String> legendTextByColorHash) {
		this.colorHashByLegendText = legendTextByColorHash;
	}

}
