package com.melnevo.index.issues.codebeamer.client.model.references;

/**
 * Reference to a comment on a tracker item, with only the inherited reference fields.
 */
public class CommentReference extends AbstractReference {
}
