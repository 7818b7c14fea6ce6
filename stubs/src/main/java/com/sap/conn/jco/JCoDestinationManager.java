// Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which no registry serves and which needs SAP's native
// library: only the members Melnevo calls. Instead of SAP's RFC protocol it talks plain HTTP to a stand-in SAP
// system (see JCoDestinationManager).
package com.sap.conn.jco;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import com.sap.conn.jco.ext.Environment;

/**
 * Stand-in: looks up destinations by name through the registered destination data provider. A destination reaches
 * the gateway of its SAP system over HTTP at {@code http://<jco.client.ashost>:33<jco.client.sysnr>/rfc/}; only
 * direct connections are supported. Each call of a function module is a form-encoded POST to {@code /rfc/<name>}
 * with the import parameters, answered by the form-encoded export parameters (binary ones Base64-encoded). The logon
 * is sent as basic authentication with the client in the header {@code sap-client}; the system answers 401 if it
 * refuses the logon and 404 for an unknown function module. A GET of {@code /rfc/<name>} tells whether the function
 * module exists, a GET of {@code /rfc/} is the ping.
 */
public final class JCoDestinationManager {

	/** The global property giving the connect timeout in seconds. */
	private static final String CONNECT_TIMEOUT_PROPERTY = "jrfc.client_connect_timeout";

	private JCoDestinationManager() {
		// static access only
	}

	/** Returns the destination of the given name; it fails on use if its SAP system cannot be reached. */
	public static JCoDestination getDestination(String name) throws JCoException {
		Properties properties = null;
		if (Environment.getDestinationDataProvider() != null) {
			properties = Environment.getDestinationDataProvider().getDestinationProperties(name);
		}
		if (properties == null) {
			throw new JCoException("Destination " + name + " does not exist");
		}
		String host = properties.getProperty("jco.client.ashost");
		String systemNumber = properties.getProperty("jco.client.sysnr");
		if (host == null || systemNumber == null) {
			throw new JCoException("Destination " + name + " names no application server; the stand-in of JCo "
					+ "supports direct connections only");
		}
		return new HttpDestination(name, URI.create("http://" + host + ":33" + systemNumber + "/rfc/"), properties);
	}

	/** A destination calling the gateway of its SAP system over HTTP. */
	private record HttpDestination(String name, URI gateway, Properties properties)
			implements JCoDestination, JCoRepository {

		@Override
		public void ping() throws JCoException {
			request("", "GET", null);
		}

		@Override
		public JCoRepository getRepository() {
			return this;
		}

		@Override
		public JCoFunction getFunction(String functionName) throws JCoException {
			if (request(encode(functionName), "GET", null) == null) {
				return null;
			}
			return new HttpFunction(functionName, new Parameters(), new Parameters());
		}

		/** Sends the request; returns the answer, or null if the system answers 404. */
		private String request(String path, String method, String body) throws JCoException {
			try {
				HttpURLConnection connection = (HttpURLConnection) gateway.resolve(path).toURL().openConnection();
				connection.setRequestMethod(method);
				String timeout = JCo.getProperty(CONNECT_TIMEOUT_PROPERTY);
				if (timeout != null) {
					connection.setConnectTimeout(Integer.parseInt(timeout) * 1000);
				}
				String logon = properties.getProperty("jco.client.user", "") + ":"
						+ properties.getProperty("jco.client.passwd", "");
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(logon.getBytes(StandardCharsets.UTF_8)));
				connection.setRequestProperty("sap-client", properties.getProperty("jco.client.client", ""));
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
				}
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_NOT_FOUND) {
					return null;
				}
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new JCoException("Name or password is incorrect (repeat logon) at destination " + name);
				}
				if (status != HttpURLConnection.HTTP_OK) {
					throw new JCoException("SAP system of destination " + name + " answered " + status);
				}
				try (InputStream in = connection.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			} catch (IOException | IllegalArgumentException e) {
				throw new JCoException("Cannot connect destination " + name + " at " + gateway + ": " + e);
			}
		}
	}

	/** A call of a function module through a destination. */
	private record HttpFunction(String name, Parameters importParameters, Parameters exportParameters)
			implements JCoFunction {

		@Override
		public JCoParameterList getImportParameterList() {
			return importParameters;
		}

		@Override
		public JCoParameterList getExportParameterList() {
			return exportParameters;
		}

		@Override
		public void execute(JCoDestination destination) throws JCoException {
			StringJoiner body = new StringJoiner("&");
			importParameters.values.forEach((key, value) -> body.add(encode(key) + "=" + encode(value)));
			String answer = ((HttpDestination) destination).request(encode(name), "POST", body.toString());
			if (answer == null) {
				throw new JCoException("Function module " + name + " not found");
			}
			for (String pair : answer.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					exportParameters.values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** Parameters of a call, kept as text. */
	private static final class Parameters implements JCoParameterList {

		private final Map<String, String> values = new LinkedHashMap<>();

		@Override
		public void setValue(String name, String value) {
			values.put(name, value);
		}

		@Override
		public String getString(String name) {
			return values.get(name);
		}

		@Override
		public byte[] getByteArray(String name) {
			String value = values.get(name);
			if (value == null) {
				return null;
			}
			return Base64.getDecoder().decode(value);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
