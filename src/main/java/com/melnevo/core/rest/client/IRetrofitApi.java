package com.melnevo.core.rest.client;

import org.atteo.classindex.IndexSubclasses;

/**
 * Marker interface extended by all the retrofit api interfaces.
 */
@IndexSubclasses
public interface IRetrofitApi {
}
