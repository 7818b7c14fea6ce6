package com.melnevo.index.comment_analysis;

/** SKELETON */
public class CommentExtractor {
}
