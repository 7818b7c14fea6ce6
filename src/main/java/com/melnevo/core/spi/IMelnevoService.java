package com.melnevo.core.spi;

import org.atteo.classindex.IndexSubclasses;

/**
 * Marker interface for services used by melnevo. Needs to be indexed to be found by
 * {@link MelnevoServiceLoader}.
 */
@IndexSubclasses
public interface IMelnevoService {

	// Marker interface only
}
