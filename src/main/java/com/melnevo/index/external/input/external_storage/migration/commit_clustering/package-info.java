/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.melnevo.index.external.input.external_storage.migration.commit_clustering;

import org.jspecify.annotations.NullMarked;
