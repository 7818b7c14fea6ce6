/**
 * Types in this package are non-null by default under JSpecify.
 */
@NullMarked
package com.melnevo.index.repository.git.bitbucket.cloud.retrievers;

import org.jspecify.annotations.NullMarked;
