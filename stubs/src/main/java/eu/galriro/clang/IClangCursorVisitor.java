/*
 * Stand-in for the native clang binding (the SWIG-generated Java wrapper of libclang), which no package registry
 * serves. Only what the project's code uses is here: the visitor type that cursor visitors implement.
 */
package eu.galriro.clang;

/**
 * A visitor of the cursors of a clang translation unit (stand-in of the native binding's callback interface).
 */
public interface IClangCursorVisitor {
}
