/*
 * Extends the generic checkout factory in two ways. It appends an SVN entry backed by the IDE's
 * SVN integration. It also wraps whatever the inherited openCheckout returns in a
 * FlushingCheckoutWrapper, so that open editor documents are saved before changes are read. The
 * SVN entry uses the project passed to the constructor to find the working copy.
 */
package com.melnevo.ide.intellij.vcs.services;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import com.melnevo.ide.commons.vcs.services.impl.GenericCheckoutFactory;
import com.melnevo.ide.intellij.vcs.FlushingCheckoutWrapper;
import com.melnevo.ide.intellij.vcs.svn.SvnCheckout;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A checkout factory for IntelliJ that adds SVN support and wraps opened checkouts so that documents are saved
 * before changes are determined.
 */
public class IntelliJCheckoutFactory extends GenericCheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger(IntelliJCheckoutFactory.class);

	private final Project project;

	public IntelliJCheckoutFactory(Project project) {
		this.project = project;
	}

	@Override
	public Optional<ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
		// Optional.map leaves an empty result empty, so only a found checkout gets wrapped.
		return super.openCheckout(resource).map(FlushingCheckoutWrapper::new);
	}

	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		// SVN is appended after the inherited entries, so it always comes last in the returned
		// list.
		return ImmutableList.// concat with every VCS that can be checked out here
				<ISupportedCheckout>builder().addAll(super.getSupportedCheckouts()).add(svn).build();
	}

	/**
	 * The anonymous class reads project from the enclosing instance when openCheckout is called,
	 * not when this field is created, so it sees the value set in the constructor.
	 */
	private final ISupportedCheckout svn = new ISupportedCheckout() {

		@Override
		public String getDisplayName() {
			return "SVN";
		}

		@Override
		public Optional<ICheckout> openCheckout(ResourceReference resource) {
			Optional<SvnCheckout> svnCheckout;
			try {
				// If SVN classes cannot be linked, the resulting NoClassDefFoundError becomes an
				// empty result instead of an error.
				svnCheckout = SvnCheckout.open(project, resource);
			} catch (@SuppressWarnings("UseOfClassFromAppropriateSourceSet") NoClassDefFoundError e) {
				// The SVN plugin classes may not be available
				LOGGER.debug("At least one SVN class is missing.", e);
				LOGGER.debug("Did not find {} checkout.", getDisplayName());
				return Optional.empty();
			}
			if (svnCheckout.isPresent()) {
				LOGGER.debug("Found {} checkout.", getDisplayName());
				// Optional.of re-wraps the value to widen Optional<SvnCheckout> to
				// Optional<ICheckout>.
				return Optional.of(svnCheckout.get());
			}
			LOGGER.debug("Did not find {} checkout.", getDisplayName());
			return Optional.empty();
		}
	};
}
