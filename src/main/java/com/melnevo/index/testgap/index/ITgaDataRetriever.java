package com.melnevo.index.testgap.index;

/** SKELETON */
public interface ITgaDataRetriever {
}
