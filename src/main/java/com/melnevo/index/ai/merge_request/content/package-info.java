/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.melnevo.index.ai.merge_request.content;

import org.jspecify.annotations.NullMarked;
