package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

/** A kind of version control checkout that can be opened for local resources. */
public interface ISupportedCheckout {

	/** Returns the name of the version control system for users. */
	String getDisplayName();

	/** Opens the checkout of this kind that contains the resource, if there is one. */
	Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException;
}
