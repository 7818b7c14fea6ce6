/**
 * Types in this package are non-null unless marked nullable.
 */
@NullMarked
package com.melnevo.index.external.input.preparsed;

import org.jspecify.annotations.NullMarked;
