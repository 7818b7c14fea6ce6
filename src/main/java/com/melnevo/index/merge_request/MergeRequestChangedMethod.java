package com.melnevo.index.merge_request;

import com.melnevo.index.testgap.MethodLocation;

/**
 * A method that was added or changed in a merge request.
 *
 * @param methodName the name of the method
 * @param location   the location of the method in its file
 */
public record MergeRequestChangedMethod(String methodName, MethodLocation location) {
}
