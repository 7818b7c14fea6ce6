package com.melnevo.ide.commons.vcs.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

/** Opens the version control checkouts that local resources lie in. */
public interface ICheckoutFactory extends IPluginService {

	/** Opens the checkout containing the resource, trying the supported kinds in order; empty if there is none. */
	Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException;

	/** Returns the supported kinds of checkouts, in the order they are tried. */
	ImmutableList<ISupportedCheckout> getSupportedCheckouts();
}
