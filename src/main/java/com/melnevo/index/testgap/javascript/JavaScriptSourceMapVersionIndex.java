package com.melnevo.index.testgap.javascript;

/** SKELETON */
public class JavaScriptSourceMapVersionIndex {
}
