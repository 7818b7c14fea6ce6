/*
 * A spec item that also carries an ordered list of test steps, each pairing an action with a
 * check; getWorkItemType reports TEST_ITEM, which maps to the spec item uniform path type. Every
 * constructor except the JSON creator copies the caller's step list into a private list. Callers
 * read the steps through an unmodifiable view or by index. Equality and hashing add the step list
 * to the SpecItem comparison, and TestStep is a value class that Jackson serializes under "action"
 * and "check".
 */
package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents plain manual test cases items as a spec item with test steps.
 */
@IndexValueClass(containedInBackup = true)
public class ManualTestCase extends SpecItem {

    private static final long serialVersionUID = 1L;

    /**
     * One shared key, so the field annotation and the JSON creator parameter always use the same
     * property name.
     */
    public static final String TEST_STEPS_JSON_PROPERTY_NAME = "testSteps";

    @JsonProperty(TEST_STEPS_JSON_PROPERTY_NAME)
    private final List<TestStep> testSteps;

    /**
     * Takes the common fields from an existing spec item and copies the steps, so later changes to
     * the caller's list do not show here; a null list throws NullPointerException from the
     * ArrayList constructor.
     */
    public ManualTestCase(SpecItem specItem, List<TestStep> testSteps) {
        super(specItem);
        this.testSteps = new ArrayList<>(testSteps);
    }

    public ManualTestCase(MelnevoIssueId id, long created, String assignee, String subject,
            List<TestStep> testSteps) {
        super(id, created, assignee, subject);
        this.testSteps = new ArrayList<>(testSteps);
    }

    @JsonCreator
    public ManualTestCase(
            @JsonProperty("id") MelnevoIssueId id,
            @JsonProperty("subject") String subject,
            @JsonProperty("assignee") String assignee,
            @JsonProperty("author") String author,
            @JsonProperty("description") String description,
            @JsonProperty("created") long created,
            @JsonProperty("updated") long updated,
            @JsonProperty("status") String status,
            @JsonProperty("closed") boolean closed,
            @JsonProperty("url") String url,
            @JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
            @JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
            @JsonProperty("parentId") MelnevoIssueId parentId,
            @JsonProperty("additionalAssignees") List<String> additionalAssignees,
            @JsonProperty("additionalFieldTypes") List<String> additionalFieldTypes,
            @JsonProperty("additionalParents") List<MelnevoIssueId> additionalParents,
            @JsonProperty("linkRoles") List<String> linkRoles,
            @JsonProperty("linkedSpecItems") List<List<MelnevoIssueId>> linkedSpecItems,
            @JsonProperty("type") String type,
            @JsonProperty("typeAbbreviation") String typeAbbreviation,
            @JsonProperty(TEST_STEPS_JSON_PROPERTY_NAME) List<TestStep> testSteps) {
        super(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
                additionalFieldValues, parentId, additionalAssignees, additionalFieldTypes, additionalParents,
                linkRoles, linkedSpecItems, type, typeAbbreviation);
        // Unlike the other constructors, this one keeps the deserialized list itself, and a
        // missing "testSteps" property gives an empty list.
        this.testSteps = testSteps != null ? testSteps : new ArrayList<>();
    }

    /** Copy constructor. */
    public ManualTestCase(ManualTestCase testCase) {
        super(testCase);
        this.testSteps = new ArrayList<>(testCase.testSteps);
    }

    /**
     * Covariant override, so copying through a SpecItem reference still yields a ManualTestCase
     * with its own copy of the steps.
     */
    @Override
    public ManualTestCase copy() {
        return new ManualTestCase(this);
    }

    @Override
    public EWorkItemType getWorkItemType() {
        return EWorkItemType.TEST_ITEM;
    }

    /**
     * Callers get the steps only through CollectionUtils.asUnmodifiable, so they cannot add,
     * remove or replace steps of this test case through it.
     */
    public UnmodifiableList<TestStep> getTestSteps() {
        return CollectionUtils.asUnmodifiable(testSteps);
    }

    /**
     * Zero-based index; an index outside 0 to size minus one throws IndexOutOfBoundsException from
     * List.get.
     */
    public TestStep getTestStep(int index) {
        return testSteps.get(index);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a ManualTestCase never equals a plain SpecItem or a subclass
        // instance, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ManualTestCase that = (ManualTestCase) o;
        // List equality is element by element in order, so the same two steps in swapped order
        // make the test cases unequal.
        return Objects.equals(testSteps, that.testSteps);
    }

    @Override
    public int hashCode() {
        // Mixes the SpecItem hash with the step list hash, so objects that are equal under equals
        // also get equal hash codes.
        return Objects.hash(super.hashCode(), testSteps);
    }

    /**
     * Represents one manual testing step on a test case, consisting of an action that has to be performed and a
     * corresponding check to verify whether the action was performed correctly.
     */
    @IndexValueClass(containedInBackup = true)
    public static class TestStep implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonProperty("action")
        private final String action;

        @JsonProperty("check")
        private final String check;

        @JsonCreator
        public TestStep(
                @JsonProperty("action") String action,
                @JsonProperty("check") String check) {
            this.action = action;
            this.check = check;
        }

        /**
         * The check is the empty string rather than null, so getCheck on such a step returns "".
         */
        public static TestStep ofAction(String action) {
            return new TestStep(action, "");
        }

        /**
         * Mirror of ofAction: the action is the empty string and only the check is set.
         */
        public static TestStep ofCheck(String check) {
            return new TestStep("", check);
        }

        public String getAction() {
            return action;
        }

        public String getCheck() {
            return check;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TestStep testStep = (TestStep) o;
            // Objects.equals treats two null fields as equal, so steps deserialized with the same
            // property missing still compare equal.
            return Objects.equals(action, testStep.action) && Objects.equals(check, testStep.check);
        }

        @Override
        public int hashCode() {
            return Objects.hash(action, check);
        }

        @Override
        public String toString() {
            return "TestStep{" +
                    "action='" + action + '\'' +
                    ", check='" + check + '\'' +
                    '}';
        }
    }
}
