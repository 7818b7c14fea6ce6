package com.melnevo.service.search.result;

/** Additional information of a {@link SearchResult}, e.g. the code around the hits. */
public interface IResultInfo {
	// marker interface
}
