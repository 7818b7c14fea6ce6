package com.melnevo.core.config;

import java.util.Locale;

import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;

/**
 * Configures how server processes coordinate (setting {@value #LAYER_KEY}). A single instance uses the
 * {@link EDistributionLayer#LOCAL} layer: locks and messages stay within the process.
 */
public class DistributionConfiguration {

	/** Key of the distribution layer in the server configuration. */
	public static final String LAYER_KEY = "distribution.layer";

	/** The available distribution layers. */
	public enum EDistributionLayer {

		/** A single process; locks and messages stay within it. */
		LOCAL
	}

	/** The configured layer. */
	private final EDistributionLayer layer;

	/** The infrastructure of the layer, created on first use. */
	private IDistributionLayerConfiguration layerConfiguration;

	/** Constructor. */
	public DistributionConfiguration(EDistributionLayer layer) {
		this.layer = layer;
	}

	/** Parses the layer name (case-insensitive). */
	public static DistributionConfiguration parse(String layerName) throws ConfigurationException {
		try {
			return new DistributionConfiguration(EDistributionLayer.valueOf(layerName.trim().toUpperCase(Locale.ROOT)));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Unknown distribution layer '" + layerName + "' for " + LAYER_KEY);
		}
	}

	/** Returns the configured layer. */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** Returns the infrastructure of the configured layer; the same on every call. */
	public synchronized IDistributionLayerConfiguration getLayerConfiguration() {
		if (layerConfiguration == null) {
			layerConfiguration = new LocalLayerConfiguration();
		}
		return layerConfiguration;
	}

	@Override
	public String toString() {
		return layer.name();
	}

	/** The infrastructure of the {@link EDistributionLayer#LOCAL} layer. */
	private static final class LocalLayerConfiguration implements IDistributionLayerConfiguration {

		private final LocalLockProvider lockProvider = new LocalLockProvider();

		private final LocalMessageBroker messageBroker = new LocalMessageBroker();

		@Override
		public ILockProvider getLockProvider() {
			return lockProvider;
		}

		@Override
		public IMessageBroker getMessageBroker() {
			return messageBroker;
		}
	}
}
