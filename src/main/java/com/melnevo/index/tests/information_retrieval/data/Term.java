package com.melnevo.index.tests.information_retrieval.data;

/** SKELETON */
public class Term {
}
