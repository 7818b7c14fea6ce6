/*
 * Registers Jersey's CDI extensions with the container. It then adds every class that the class
 * index lists with a JAX-RS path annotation as a bean, so resource classes can take part in CDI
 * injection.
 */
package com.melnevo.service.framework.impl.cdi;

import com.melnevo.core.cdi.CdiConfiguration;
import com.melnevo.core.cdi.CdiInitializationContext;

import jakarta.ws.rs.Path;

import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.glassfish.jersey.ext.cdi1x.internal.CdiComponentProvider;
import org.glassfish.jersey.ext.cdi1x.internal.ProcessAllAnnotatedTypes;
import org.glassfish.jersey.ext.cdi1x.servlet.internal.CdiExternalRequestScopeExtension;

/**
 * Configures the CDI container to use the Jersey CDI extensions.
 */
public class JerseyCdiConfiguration implements CdiConfiguration {
	@Override
	public void configure(CdiInitializationContext context) {
		context.addExtensionClass(CdiComponentProvider.class)
				.addExtensionClass(ProcessAllAnnotatedTypes.class)
				.addExtensionClass(CdiExternalRequestScopeExtension.class);
		
		// Only classes recorded in the class index are added; a resource class missing from it is
		// not registered.
		for (Class<?> serviceClass : ClassIndexReader.getAnnotated(Path.class)) {
			context.addBeanClass(serviceClass);
		}
	}
}
