package com.melnevo.index.repository;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link IRepositoryState} wraps all information needed for persisting a state of a repository.
 * <p>
 * This interface is annotated to make sure all concrete classes are serializable.
 */
@IndexValueClass
public interface IRepositoryState extends Serializable {
}
