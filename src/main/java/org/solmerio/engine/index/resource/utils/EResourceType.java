package org.solmerio.engine.index.resource.utils;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The type of resources in the index.
 */
@ExportToTypeScript
public enum EResourceType {
    /**
     * Declaration order fixes the ordinals: UNKNOWN is 0, FILE 1, CONTAINER 2.
     */
    UNKNOWN, FILE, CONTAINER
}
