/*
 * Immutable pair of an architecture path and its XML text.
 */
package com.melnevo.service.architecture;

public record PathWithArchitectureXml(String path, String xml) {
}
