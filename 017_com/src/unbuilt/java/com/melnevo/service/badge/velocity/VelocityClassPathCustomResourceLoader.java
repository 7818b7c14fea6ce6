/*
 * Velocity resource loader that serves the template name "segmented-badge-template.vm" from the
 * location resolved relative to BadgeCreator and hands every other name to the standard classpath
 * loader.
 */
package com.melnevo.service.badge.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;

import com.melnevo.service.badge.BadgeCreator;

/**
 * Custom class path resource loader that loads the segmented badge template
 * relative to {@link BadgeCreator}.
 */
public class VelocityClassPathCustomResourceLoader extends ClasspathResourceLoader {

	/** {@inheritDoc} */
	@Override
	public Reader getResourceReader(String name, String encoding) throws ResourceNotFoundException {
		// A null name fails this test and goes to the parent loader.
		if (name != null && name.equals("segmented-badge-template.vm")) {
			Resource resource = Resource.of(BadgeCreator.class, "segmented-badge-template.vm");
			InputStream resourceStream = resource.getAsStream();

			try {
				return buildReader(resourceStream, encoding);
			} catch (IOException ex) {
				// When the reader cannot be built no caller will own the stream, so it is closed
				// here before the error is reported as a missing resource.
				FileSystemUtils.close(resourceStream);
				throw new ResourceNotFoundException("VelocityClassPathCustomResourceLoader problem with template: " + name, ex);
			}
		}

		return super.getResourceReader(name, encoding);
	}
}
