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
    FLOT_JQQUERY("flot-all.min.js"),
    HIGHLIGHT_JS("highlight.pack.js"),
    DATA_TABLES("datatables.min.js"),

	/** Plotly.js. */
	PLOTLY_JS_BASIC_DIST("plotly-basic.min.js");

    /** The names of the JavaScript files. */
    private final String[] fileNames;

    /** Create. */
    private EJavaScriptLibrary(String... fileNames) {
        this.fileNames = fileNames;
    }

    /** The names of the JavaScript files. */
    public String[] getFileNames() {
        // The array itself is returned, not a copy, so a caller that writes into it changes the
        // file names seen by every later caller of this constant.
        return fileNames;
    }
}
