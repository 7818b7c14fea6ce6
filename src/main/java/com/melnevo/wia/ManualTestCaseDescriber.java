/*
 * Reuses SpecItemDescriber unchanged, with its type parameter bounded to ManualTestCase subtypes.
 */
package com.melnevo.wia;

public class ManualTestCaseDescriber<T extends ManualTestCase> extends SpecItemDescriber<T> {

}
