/*
 * Marks an OkHttp interceptor as one that adds authentication; it declares no methods.
 */
package com.melnevo.core.rest.client.authenticaton;

import okhttp3.Interceptor;

public interface ICustomAuthenticationInterceptor extends Interceptor {
}
