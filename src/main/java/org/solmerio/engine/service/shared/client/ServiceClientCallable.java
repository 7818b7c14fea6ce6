package org.solmerio.engine.service.shared.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.admin.ServerDetails;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Callable that needs an {@link HttpClient} to execute a service call.
 * 
 */
@FunctionalInterface
public interface ServiceClientCallable<T> {

	/**
	 * Executes method on provided {@code client}.
	 */
	T call(HttpClient client) throws ServiceCallException;

	/**
	 * Wraps an HTTP call by getting an {@link HttpClient} from the supplied
	 * {@link CloseableHttpClient}, executing {@code call} and closing the
	 * client.
	 */
	@SuppressWarnings("resource")
	public static <T> T withHttpClient(CloseableHttpClient closeableHttpClient,
			ServiceClientCallable<T> call) throws ServiceCallException {
		// The supplied client is always closed here, even when the call throws, so callers must
		// not use it afterwards. If closing also fails after the call threw, the close error is
		// attached to the call's exception as suppressed.
		try (CloseableHttpClient client = closeableHttpClient) {
			return call.call(client);
		} catch (IOException e) {
			// An IOException reaching this point is reported as a problem closing the client.
			throw new ServiceCallException("Problem closing HTTP client"
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a callable for a GET call to the supplied {@code uniformPath}
	 * using the supplied {@code projectName}, {@code serverDetails}, and
	 * {@code options}. {@code uniformPath} will be URL-encoded by the returned
	 * callable.
	 * 
	 * @see #uniformPathGetCall(String, Class, String, String, ServerDetails)
	 */
	public static <R> ServiceClientCallable<R> uniformPathGetCall(
			String serviceName,
			Class<R> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails, ListMap<String, String> options) {

		// The URL is built each time the callable runs, not when it is created.
		return client -> {
			// The encoded path comes right after the service URL, and the option string comes
			// last.
			HttpGet request = new HttpGet(
					ServiceClientUtils.getServiceUrl(serverDetails, projectName, serviceName)
							+ ServiceClientUtils.encodeUniformPath(uniformPath)
							+ ServiceClientUtils.createOptionString(options));

			return ServiceClientUtils.executeRequest(client, request, resultClass);
		};
	}

	/**
	 * Creates a callable for a GET call to the supplied {@code uniformPath}
	 * using the supplied {@code projectName} and {@code serverDetails}.
	 * {@code uniformPath} will be URL-encoded by the returned callable.
	 * 
	 * @see #uniformPathGetCall(String, Class, String, String, ServerDetails,
	 *      ListMap)
	 */
	public static <R> ServiceClientCallable<R> uniformPathGetCall(
			String serviceName,
			Class<R> resultClass, String uniformPath, String projectName,
			ServerDetails serverDetails) {

		// An empty option map is passed rather than null.
		return uniformPathGetCall(serviceName, resultClass, uniformPath,
				projectName, serverDetails, new ListMap<>());
	}

}
