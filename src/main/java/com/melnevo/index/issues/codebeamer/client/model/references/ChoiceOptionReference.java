package com.melnevo.index.issues.codebeamer.client.model.references;

/**
 * Reference to a choice option of a field, with only the inherited reference fields.
 */
public class ChoiceOptionReference extends AbstractReference {
}
