/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.melnevo.index.findings.outsourced_analysis;

import org.jspecify.annotations.NullMarked;
