/**
 * Treats types in this package as non-null unless annotated otherwise.
 */
@NullMarked
package com.melnevo.index.repository.git.github.retrievers;

import org.jspecify.annotations.NullMarked;
