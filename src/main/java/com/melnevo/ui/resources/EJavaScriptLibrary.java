package com.melnevo.ui.resources;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A minified JavaScript library file that can be used by the web application.
 */
@ExportToTypeScript
@Deprecated
public enum EJavaScriptLibrary {

    /**
     * Each constant may list several files through the varargs constructor; these four list
     * exactly one.
     */
    FLOT_JQQUERY(true, "flot-all.min.js"),
    HIGHLIGHT_JS(true, "highlight.pack.js"),
    DATA_TABLES(true, "datatables.min.js"),

	/** Plotly.js. It is large, so only the pages that draw plots load it. */
	PLOTLY_JS_BASIC_DIST(false, "plotly-basic.min.js");

    /** Whether every page includes the library (otherwise only the pages that need it load it). */
    public final boolean includeForEveryPage;

    /** The names of the JavaScript files. */
    private final String[] fileNames;

    /** Create. */
    private EJavaScriptLibrary(boolean includeForEveryPage, String... fileNames) {
        this.includeForEveryPage = includeForEveryPage;
        this.fileNames = fileNames;
    }

    /** The names of the JavaScript files. */
    public String[] getFileNames() {
        // The array itself is returned, not a copy, so a caller that writes into it changes the
        // file names seen by every later caller of this constant.
        return fileNames;
    }
}
