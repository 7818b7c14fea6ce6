// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: a data context that delegates to another one. */
public class DataContextWrapper implements DataContext {

	private final DataContext delegate;

	/** Constructor. */
	public DataContextWrapper(DataContext delegate) {
		this.delegate = delegate;
	}

	@Override
	public Object getData(String dataId) {
		return delegate.getData(dataId);
	}
}
