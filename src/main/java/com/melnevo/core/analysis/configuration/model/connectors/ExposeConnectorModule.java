package com.melnevo.core.analysis.configuration.model.connectors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a connector descriptor that holds a {@link ConnectorModuleBase}, whose options are exposed as
 * options of the connector.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExposeConnectorModule {
	// marker
}
