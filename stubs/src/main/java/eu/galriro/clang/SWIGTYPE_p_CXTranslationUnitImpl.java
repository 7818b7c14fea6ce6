/*
 * Stand-in for the native clang binding (the SWIG-generated Java wrapper of libclang), which no package registry
 * serves. Only what the project's code uses is here: the opaque handle of a translation unit.
 */
package eu.galriro.clang;

/**
 * Opaque handle of a clang translation unit (stand-in of the native binding's pointer wrapper).
 */
public final class SWIGTYPE_p_CXTranslationUnitImpl {
}
