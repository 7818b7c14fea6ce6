/*
 * Finds the version control checkout that holds a local resource by asking each supported kind in
 * turn and returning the first one that opens. The list of kinds has one entry, whose opener skips
 * resources without a path and otherwise turns the resource's URI into a file system path for
 * GitCheckout.open.
 */
package com.melnevo.ide.commons.vcs.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.git.GitCheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.nio.file.Paths;
import java.util.Optional;

/** Checkout factory that knows the version control systems that need no IDE support: Git. */
public class GenericCheckoutFactory implements ICheckoutFactory {

	/** Git checkouts, found from the resource's path upwards. */
	private static final ISupportedCheckout GIT = new ISupportedCheckout() {

		@Override
		public String getDisplayName() {
			return "Git";
		}

		@Override
		public Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
			// Without a path there is nothing to hand to Paths.get, so this kind reports no
			// checkout and the factory's loop goes on to the next kind.
			if (!resource.hasPath()) {
				return Optional.empty();
			}
			// The map casts the opened Git checkout to ICheckout so the result fits the
			// interface's Optional type.
			return GitCheckout.open(Paths.get(resource.toUri())).map(ICheckout.class::cast);
		}
	};

	@Override
	public Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
		// The order decides: the first kind that opens a checkout wins, and a CheckoutException
		// from any kind ends the search at once.
		for (ISupportedCheckout supportedCheckout : getSupportedCheckouts()) {
			Optional<ICheckout> checkout = supportedCheckout.openCheckout(resource);
			if (checkout.isPresent()) {
				return checkout;
			}
		}
		return Optional.empty();
	}

	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		return ImmutableList.of(GIT);
	}
}
