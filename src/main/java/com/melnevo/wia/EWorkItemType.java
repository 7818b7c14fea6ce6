package com.melnevo.wia;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Differentiates between different types of {@link WorkItem}.
 * 
 * When adding new types to this, see {@link #getUniformPathType()} for the corresponding {@link UniformPath} type.
 */
@ExportToTypeScript
public enum EWorkItemType {

    /** Corresponds to {@link IssueItem}s */
    ISSUE_ITEM(EType.ISSUE_ITEM, ELanguage.NL_ISSUES, "Issue Item"),

    /** Corresponds to {@link SpecItem}s */
    SPEC_ITEM(EType.SPEC_ITEM, ELanguage.NL_REQUIREMENTS, "Spec Item"),

    /** Corresponds to {@link ManualTestCase}s */
    TEST_ITEM(EType.SPEC_ITEM, ELanguage.NL_TESTS, "Test Item");

    /** The types that have {@link EType}s for {@link UniformPath} */
    public static final UnmodifiableSet<EType> UNIFORM_PATH_TYPES = CollectionUtils.asUnmodifiable(
            EnumSet.copyOf(Arrays.stream(EWorkItemType.values()).map(EWorkItemType::getUniformPathType).collect(Collectors.toSet())
            ));

    /** The corresponding {@link EType}. */
    private final EType type;

    /** The corresponding {@link ELanguage}. */
    private final ELanguage language;

    /** A human-readable description */
    private final String humanReadable;

    /** Constructor. */
    private EWorkItemType(EType uniformPathType, ELanguage language, String humanReadable) {
        // TEST_ITEM shares EType.SPEC_ITEM with SPEC_ITEM, so the uniform path type alone cannot
        // tell test items from spec items; the language field does.
        this.type = uniformPathType;
        this.language = language;
        this.humanReadable = humanReadable;
    }

    /** Returns the {@link EType}. */
    public EType getUniformPathType() {
        return type;
    }

    /** Returns the {@link ELanguage}. */
    public ELanguage getLanguage() {
        return language;
    }

    /**
     * Returns the label passed in the constructor, e.g. "Test Item" for TEST_ITEM.
     */
    public String getHumanReadable() {
        return humanReadable;
    }
}
