/*
 * Parser states for the work item parser's rules.
 */
package eu.galriro.check.framework.shallowparser.languages.wia;

enum EWorkItemParserStates {
    INITIAL, IN_WORK_ITEM, IN_ATTRIBUTE, IN_ARRAY, IN_OBJECT
}
