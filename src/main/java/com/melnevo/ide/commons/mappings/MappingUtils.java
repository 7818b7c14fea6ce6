package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Utilities for resource mappings. */
public class MappingUtils {

	private static final Logger LOGGER = LogManager.getLogger(MappingUtils.class);

	/**
	 * Returns the branch of a mapped resource: the one configured for its mapping, else the branch checked out in the
	 * version control checkout the resource lies in. Empty if neither is known.
	 */
	public static Optional<String> getBranch(ICheckoutFactory checkoutFactory, ResourceReference resource,
			ResourceMappingResult mappingResult) {
		Optional<String> configuredBranch = mappingResult.getBranch();
		if (configuredBranch.isPresent()) {
			return configuredBranch;
		}
		try {
			Optional<ICheckout> checkout = checkoutFactory.openCheckout(resource);
			if (checkout.isEmpty()) {
				return Optional.empty();
			}
			try (ICheckout openCheckout = checkout.get()) {
				return openCheckout.getCheckedOutBranch();
			}
		} catch (CheckoutException e) {
			LOGGER.warn("Could not determine the checked out branch of {}", resource, e);
			return Optional.empty();
		}
	}
}
