package com.melnevo.index.report.parser;

/** A report parser whose reports contain paths that are relative to a prefix given with the upload. */
public interface IPathPrefixedReportParser extends IReportParser {

	/** Sets the prefix that is prepended to the paths in the reports. */
	void setPathPrefix(String pathPrefix);
}
