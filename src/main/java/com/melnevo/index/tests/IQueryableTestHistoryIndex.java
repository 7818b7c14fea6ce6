package com.melnevo.index.tests;

/** SKELETON */
public interface IQueryableTestHistoryIndex {
}
