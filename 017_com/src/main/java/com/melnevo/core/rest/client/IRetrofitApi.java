package com.melnevo.core.rest.client;

import org.solmerio.lib.commons.classindex.IndexSubclasses;

/**
 * Marker interface extended by all the retrofit api interfaces.
 */
@IndexSubclasses
public interface IRetrofitApi {
}
