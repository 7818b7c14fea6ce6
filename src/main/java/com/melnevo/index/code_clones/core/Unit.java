package com.melnevo.index.code_clones.core;

/** SKELETON */
public class Unit {
}
