package com.melnevo.index.issues.radar.client;

import org.jspecify.annotations.Nullable;

/**
 * Name and optional version by which a Radar component is looked up.
 *
 * @param name    the component name
 * @param version the version, <code>null</code> to look up the component under any version
 */
public record RadarComponentQuery(String name, @Nullable String version) {
}
