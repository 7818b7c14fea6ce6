package com.melnevo.migration.spi;

import com.melnevo.core.spi.IMelnevoService;

import java.util.Set;

/** Tells analysis profile migrations whether comments can be classified. */
public interface ICommentClassificationSupportProvider extends IMelnevoService {

	/** Returns whether comment classification supports one of the given languages. */
	boolean isCommentClassificationSupported(Set<String> languages);
}
