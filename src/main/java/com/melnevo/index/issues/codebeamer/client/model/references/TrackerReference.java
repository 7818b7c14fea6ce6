package com.melnevo.index.issues.codebeamer.client.model.references;

/**
 * Reference to a tracker, with only the inherited reference fields.
 */
public class TrackerReference extends AbstractReference {
}
