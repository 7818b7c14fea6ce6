package com.melnevo.ui.resources;

import java.util.Optional;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Image retriever.
 */
public class ImageRetriever {

	/** The class from which this resource should be retrieved. */
	private final Class<?> contextClass;

	/**
	 * Constructor.
	 */
	public ImageRetriever(Class<?> contextClass) {
		this.contextClass = contextClass;
	}

	/**
	 * Loads the image from the path and returns it as a resource.
	 */
	public Optional<Resource> getImage(String imagePath) {
		// Checking existence first gives an empty Optional for a missing image instead of a failed
		// load.
		if (Resource.exists(contextClass, imagePath)) {
			return Optional.of(Resource.of(contextClass, imagePath));
		}
		return Optional.empty();
	}
}
