package com.melnevo.index.repository.sap.abapsystem.importer.rfc;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

/**
 * Supplies JCo with the connection properties of the SAP systems, which Melnevo keeps in its options instead of
 * destination files. Destinations are named by the callers and (re)defined from an {@link AbapSystemDescription}.
 */
public final class JcoDestinationDataProvider implements DestinationDataProvider {

	/** Prefix of the client properties of a destination. */
	private static final String CLIENT_PROPERTY_PREFIX = "jco.client.";

	private static @Nullable JcoDestinationDataProvider instance;

	private final Map<String, Properties> propertiesByDestination = new ConcurrentHashMap<>();

	private @Nullable DestinationDataEventListener listener;

	private JcoDestinationDataProvider() {
	}

	/** Returns the provider, registering it with JCo on first use. */
	public static synchronized JcoDestinationDataProvider getInstance() {
		if (instance == null) {
			instance = new JcoDestinationDataProvider();
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/**
	 * Defines (or redefines) the destination of the given name with the connection settings of the SAP system.
	 *
	 * @throws SapSystemCommunicationException if the logon ticket of SNC single sign-on cannot be read
	 */
	public void setPropertiesFromSystemDescription(String destinationName, AbapSystemDescription description,
			GlobalSapSystemConnectionOption globalOption) throws SapSystemCommunicationException {
		Properties properties = new Properties();
		if (description.isDirectConnection()) {
			setClientProperty(properties, "ashost", description.jcoAshost);
			setClientProperty(properties, "sysnr", description.jcoSysnr);
		} else {
			setClientProperty(properties, "mshost", description.jcoMshost);
			setClientProperty(properties, "msserv", description.jcoMsserv);
			setClientProperty(properties, "group", description.jcoGroup);
		}
		setClientProperty(properties, "r3name", description.jcoR3Name);
		setClientProperty(properties, "saprouter", description.jcoSaprouter);
		setClientProperty(properties, "client", description.jcoClient);
		if (description.isPasswordLogon()) {
			setClientProperty(properties, "user", description.jcoUser);
			setClientProperty(properties, "passwd", description.jcoPasswd);
		}
		if (description.isSncEnabled) {
			setClientProperty(properties, "snc_mode", "1");
			setClientProperty(properties, "snc_partnername", description.jcoSncPartnername);
			setClientProperty(properties, "snc_myname", description.jcoSncMyname);
			setClientProperty(properties, "snc_lib", globalOption.jcoSncLibrary);
			if (description.isSsoEnabledForSnc) {
				try {
					setClientProperty(properties, "x509cert", description.getX509CertificateString());
				} catch (IOException e) {
					throw new SapSystemCommunicationException(
							"Cannot read the certificate " + description.x509certificatePath, e);
				}
			}
		}
		propertiesByDestination.put(destinationName, properties);
		if (listener != null) {
			listener.updated(destinationName);
		}
	}

	private static void setClientProperty(Properties properties, String name, @Nullable String value) {
		if (!StringUtils.isEmpty(value)) {
			properties.setProperty(CLIENT_PROPERTY_PREFIX + name, value.trim());
		}
	}

	@Override
	public @Nullable Properties getDestinationProperties(String destinationName) {
		return propertiesByDestination.get(destinationName);
	}

	@Override
	public boolean supportsEvents() {
		return true;
	}

	@Override
	public void setDestinationDataEventListener(DestinationDataEventListener listener) {
		this.listener = listener;
	}
}
