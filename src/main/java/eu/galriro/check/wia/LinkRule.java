package eu.galriro.check.wia;

import com.melnevo.wia.EDefaultSpecItemLinkRole;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps one link rule.
 */
public class LinkRule {

	/** Splits a set of items in the rule string. */
	private static final Pattern ITEM_SPLIT_PATTERN = Pattern.compile("|", Pattern.LITERAL);

	/**
	 * The rules are defined in the form {@code (sourceItems) --[relations]-> (targetItems)}.
	 */
	private static final Pattern LINK_RULE_PATTERN = Pattern
			.compile("\\((?<sourceItems>[^)]*)\\)\\s*--\\[(?<relations>[^]]*)]->\\s*\\((?<targetItems>[^)]*)\\)");

	private final Set<String> sourceItems;

	private final Set<String> relations;

	private final Set<String> targetItems;

	private LinkRule(Set<String> sourceItems, Set<String> relations, Set<String> targetItems) {
		this.sourceItems = sourceItems;
		this.relations = relations;
		this.targetItems = targetItems;
	}

	/**
	 * Parses a link rule.
	 */
	public static LinkRule parse(String ruleDefinition) throws CheckException {
		Matcher matcher = LINK_RULE_PATTERN.matcher(ruleDefinition);
		if (!matcher.matches()) {
			throw new CheckException("Unable to parse rule definition \"%s\", must match the following pattern: %s"
					.formatted(ruleDefinition, LINK_RULE_PATTERN.pattern()));
		}

		Set<String> sourceItems = getItemsFromGroup(matcher, "sourceItems");
		Set<String> relations = getItemsFromGroup(matcher, "relations");
		Set<String> targetItems = getItemsFromGroup(matcher, "targetItems");

		return new LinkRule(sourceItems, relations, targetItems);
	}

	/** Parses the list of rules. */
	public static List<LinkRule> parse(Collection<String> ruleDefinitions) throws CheckException {
		List<LinkRule> parsedRules = new ArrayList<>();

		for (String ruleDefinition : ruleDefinitions) {
			LinkRule parse = parse(ruleDefinition);
			parsedRules.add(parse);
		}

		return parsedRules;
	}

	/**
	 * Parses a set of items in the rule definition.
	 */
	private static @NonNull Set<String> getItemsFromGroup(Matcher matcher, String group) {
		// Returns an empty set when the group is empty, so "()" or "[]" yields a set with no items
		// rather than a set holding one empty string.
		String content = matcher.group(group);
		if (StringUtils.isEmpty(content)) {
			return Collections.emptySet();
		}

		// Blank parts are dropped, so "A||B" and "A| |B" both give {A, B}. Items are not trimmed,
		// so " A" stays distinct from "A". The LinkedHashSet keeps declaration order for the
		// finding message and drops duplicates.
		Set<String> collect = Arrays.stream(ITEM_SPLIT_PATTERN.split(content))
				.filter(Predicate.not(String::isBlank))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		return Collections.unmodifiableSet(collect);
	}

	/** Returns the source items types. */
	public Set<String> getSourceItems() {
		return sourceItems;
	}

	/**
	 * Returns the relations the rule must have. An empty set corresponds to the '*' wildcard.
	 */
	public Set<String> getRelations() {
		return relations;
	}

	/** Returns the target items. */
	public Set<String> getTargetItems() {
		return targetItems;
	}

	/**
	 * Returns true if the rule was violated by the given spec item.
	 */
	public boolean isViolatedBy(SpecItem item, ICheckContext context) throws CheckException {
		if (!hasSourceItemType(item)) {
			return false;
		}

		Collection<String> relationsToCheck = getRelationsToCheck(item);
		// With no target types, any link in the checked relations, or any parent at all, satisfies
		// the rule. The linked items' types are never looked up on this path.
		if (targetItems.isEmpty()) {
			// special case: the item must have at least one linked item for the relations (roles) or a parent
			return relationsToCheck.stream()
					.map(item::getLinkedSpecItems)
					.allMatch(List::isEmpty) && item.getParentId().isEmpty() && item.getAdditionalParents().isEmpty();
		}

		for (String relation : relationsToCheck) {
			List<MelnevoIssueId> linkedItemIds;
			// "parent" is not a link role here. It covers both the primary parent and the
			// additional parents, in that order.
			if ("parent".equalsIgnoreCase(relation)) {
				linkedItemIds = Stream.concat(item.getParentId().stream(), item.getAdditionalParents().stream())
						.toList();
			} else {
				linkedItemIds = item.getLinkedSpecItems(relation);
			}
			for (MelnevoIssueId linkedItemId : linkedItemIds) {
				// Linked ids that the context cannot resolve are skipped. A rule whose only links
				// point to unknown items is therefore reported as violated.
				Optional<SpecItem> linkedItem = context.getWorkItemForId(linkedItemId, SpecItem.class);
				if (linkedItem.filter(this::hasTargetItemType).isPresent()) {
					return false;
				}
			}
		}

		// This is also reached when there are no relations to check at all, for example an item
		// without link roles under a wildcard rule.
		return true;
	}

	/**
	 * The relations to check. Either all in the rule if the rule defines relations to check or
	 * all of the spec item.
	 */
	private Collection<String> getRelationsToCheck(SpecItem item) {
		// An empty relation set means every link role of the item is checked. The "parent" pseudo
		// relation is then included only if the item reports it among its link roles.
		if (relations.isEmpty()) {
			return item.getLinkRoles();
		} else {
			return relations;
		}
	}

	/**
	 * Returns true if the spec item has any of the target types.
	 */
	public boolean hasTargetItemType(SpecItem item) {
		return itemHasType(item, targetItems);
	}

	/**
	 * Returns true if the spec item has any of the source types.
	 */
	public boolean hasSourceItemType(SpecItem item) {
		return itemHasType(item, sourceItems);
	}

	/**
	 * Returns true if the type is part of the possible types.
	 */
	private static boolean itemHasType(SpecItem item, Set<String> possibleTypes) {
		if (possibleTypes.contains("*")) {
			return true;
		}

		// "()" and "(*)" behave the same, so the source or target side matches every item.
		if (possibleTypes.isEmpty()) {
			// an empty set of types matches any item
			return true;
		}

		MelnevoIssueTypeInfo typeInfo = item.getTypeInfo();
		if (typeInfo == null) {
			// Without type info, only the human readable work item type is compared. Abbreviations
			// cannot match here.
			return possibleTypes.contains(item.getWorkItemType().getHumanReadable());
		}

		return possibleTypes.contains(typeInfo.getType()) || possibleTypes.contains(typeInfo.getTypeAbbreviation());
	}

	/**
	 * Building a readable finding message.
	 */
	public String buildFindingMessage(SpecItem specItem) {
		StringBuilder result = new StringBuilder("Traceability Violation: ");
		result.append(specItem.getHumanReadableType()).append(" must have a relation");
		// Empty relation or target sets add nothing, so the message reads "... must have a
		// relation to any item".
		listTypes(relations, result);
		result.append(" to any item");
		listTypes(targetItems, result);

		return result.toString();
	}

	/** Builds a human readable list of types. */
	private static void listTypes(Set<String> types, StringBuilder into) {
		if (!types.isEmpty()) {
			// For example, {A, B, C} becomes " of type 'A', 'B' or 'C'".
			into.append(" of type ").append(
					StringUtils.joinDifferentLastDelimiter(
							types.stream().map(type -> "'" + type + "'").toList(),
							", ",
							" or "));
		}
	}

	/** Returns the rule with source and target swapped and the relations replaced by their opposites. */
	public LinkRule inverse() {
		CCSMAssert.isNotNull(getRelations());
		// An empty relation set is passed through getOppositesOf unchanged by this code. Whether
		// it stays empty is up to that method.
		Collection<String> inverseRelations = EDefaultSpecItemLinkRole.getOppositesOf(getRelations());
		// The inverse's relations are copied into an unmodifiable set that does not keep order, so
		// finding messages for inverse rules may list relations in any order.
		return new LinkRule(getTargetItems(), Set.copyOf(inverseRelations), getSourceItems());
	}
}
