/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.melnevo.index.external.input.external_storage.migration;

import org.jspecify.annotations.NullMarked;
