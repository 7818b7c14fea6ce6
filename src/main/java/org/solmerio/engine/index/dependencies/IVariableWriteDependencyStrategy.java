/*
 * Declares how a file's variable writes are recorded in and removed from a variable-write
 * dependency index, and supplies one shared instance whose two methods do nothing.
 */
package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.VariableWriteDependencyIndex;

import java.util.Collection;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

public interface IVariableWriteDependencyStrategy {

	/**
	 * Removes the writes recorded for the given paths and also receives the content index.
	 */
	void unregisterVariableWrites(Collection<String> uniformPathList, TokenElementIndex contentIndex,
			VariableWriteDependencyIndex variableWriteIndex) throws StorageException;

	void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException;

	/**
	 * Neither method reads its arguments or touches the index, so null or empty input causes no
	 * error.
	 */
	public static final IVariableWriteDependencyStrategy NOP = new IVariableWriteDependencyStrategy() {
		@Override
		public void unregisterVariableWrites(Collection<String> uniformPaths, TokenElementIndex contentIndex,
				VariableWriteDependencyIndex variableWriteIndex) {
			// nothing to do
		}

		@Override
		public void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex) {
			// nothing to do
		}
	};
}
