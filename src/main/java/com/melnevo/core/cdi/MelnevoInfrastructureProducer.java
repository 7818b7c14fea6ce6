package com.melnevo.core.cdi;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

import org.solmerio.engine.index.IndexLayer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

/**
 * Produces the server's infrastructure objects (the index layer and the message broker) for injection. It is
 * initialized once the index layer has been opened during startup.
 */
@ApplicationScoped
public class MelnevoInfrastructureProducer {

	/** The index layer; null until initialized. */
	private volatile @Nullable IndexLayer indexLayer;

	/** Sets the index layer to produce. */
	public void initialize(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/** Produces the index layer. */
	@Produces
	public @Nullable IndexLayer produceIndexLayer() {
		return indexLayer;
	}

	/** Produces the message broker of the index layer. */
	@Produces
	public @Nullable IMessageBroker produceMessageBroker() {
		IndexLayer layer = indexLayer;
		if (layer == null) {
			return null;
		}
		return layer.getMessageBroker();
	}
}
