/*
 * Stand-in for the identities of a collection of a Team Foundation Server (Azure DevOps Server), which cannot be had on
 * this machine; LocalTfsServer serves them at <collection>/_apis/identities, as the program's identity client calls
 * them: a search by searchFilter (General, AccountName, DisplayName) and filterValue, or the identities of the given
 * descriptors, each with its members and groups unless queryMembership is None. The identities are read at each
 * request from a text file, one group a line: "<group display name>: <account>, <account>, ...". Each account named
 * is a user (property Account); the group "[<collection>]\Project Collection Valid Users" holds all groups and users.
 */
package local.tfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** The users and groups of a collection, read from a file. */
final class LocalTfsIdentities {

	private static final String GROUP_TYPE = "Microsoft.TeamFoundation.Identity;";

	private static final String USER_TYPE = "Microsoft.IdentityModel.Claims.ClaimsIdentity;";

	private static final String VALID_USERS = "Project Collection Valid Users";

	private static final JsonMapper MAPPER = new JsonMapper();

	/** The display names of the groups and their members' descriptors, the valid users group first. */
	private final Map<String, Set<String>> groups = new LinkedHashMap<>();

	/** The accounts of the users. */
	private final Set<String> accounts = new LinkedHashSet<>();

	private LocalTfsIdentities(Path file, String collection) throws IOException {
		Set<String> all = new LinkedHashSet<>();
		groups.put("[" + collection + "]\\" + VALID_USERS, all);
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			int colon = line.lastIndexOf(':');
			if (line.isBlank() || line.startsWith("#") || colon < 0) {
				continue;
			}
			Set<String> members = new LinkedHashSet<>();
			for (String account : line.substring(colon + 1).split(",")) {
				if (!account.isBlank()) {
					accounts.add(account.trim());
					members.add(USER_TYPE + account.trim());
				}
			}
			groups.put(line.substring(0, colon).trim(), members);
			all.add(groupDescriptor(line.substring(0, colon).trim()));
		}
		accounts.forEach(account -> all.add(USER_TYPE + account));
	}

	/** Answers a request of the identities API of the collection with the query parameters. */
	static String answer(Path file, String collection, Map<String, String> query) throws IOException {
		LocalTfsIdentities identities = new LocalTfsIdentities(file, collection);
		boolean membership = !"none".equalsIgnoreCase(query.getOrDefault("queryMembership", "none"));
		ArrayNode value = MAPPER.createArrayNode();
		if (query.containsKey("descriptors")) {
			for (String descriptor : query.get("descriptors").split(",")) {
				value.add(identities.toJson(descriptor, membership));
			}
		} else {
			String filterValue = query.getOrDefault("filterValue", "");
			Predicate<String> nameMatches = name -> name.equalsIgnoreCase(filterValue)
					|| name.toLowerCase().endsWith("\\" + filterValue.toLowerCase());
			String filter = query.getOrDefault("searchFilter", "General");
			if (!filter.equals("AccountName")) {
				identities.groups.keySet().stream().filter(nameMatches)
						.forEach(name -> value.add(identities.toJson(groupDescriptor(name), membership)));
			}
			if (filter.equals("General") || filter.equals("AccountName")) {
				identities.accounts.stream().filter(filterValue::equalsIgnoreCase)
						.forEach(account -> value.add(identities.toJson(USER_TYPE + account, membership)));
			}
		}
		return MAPPER.createObjectNode().put("count", value.size()).set("value", value).toString();
	}

	/** Returns the identity of the descriptor as JSON, or null if there is none. */
	private @Nullable ObjectNode toJson(String descriptor, boolean membership) {
		String name = null;
		for (String group : groups.keySet()) {
			if (groupDescriptor(group).equalsIgnoreCase(descriptor)) {
				name = group;
			}
		}
		boolean isGroup = name != null;
		if (!isGroup && (!descriptor.startsWith(USER_TYPE) || !accounts.contains(descriptor.substring(USER_TYPE
				.length())))) {
			return null;
		}
		ObjectNode identity = MAPPER.createObjectNode()
				.put("id", UUID.nameUUIDFromBytes(descriptor.getBytes(StandardCharsets.UTF_8)).toString())
				.put("descriptor", isGroup ? groupDescriptor(name) : descriptor)
				.put("providerDisplayName", isGroup ? name : descriptor.substring(USER_TYPE.length()))
				.put("isContainer", isGroup).put("isActive", true);
		if (!isGroup) {
			identity.putObject("properties").putObject("Account").put("$type", "System.String").put("$value",
					descriptor.substring(USER_TYPE.length()));
		}
		if (membership) {
			List<String> memberOf = new ArrayList<>();
			groups.forEach((group, members) -> {
				if (members.contains(identity.get("descriptor").asString())) {
					memberOf.add(groupDescriptor(group));
				}
			});
			ArrayNode members = identity.putArray("members");
			(isGroup ? groups.get(name) : Set.<String> of()).forEach(members::add);
			memberOf.forEach(identity.putArray("memberOf")::add);
		}
		return identity;
	}

	/** Returns the descriptor of the group with the display name, its security identifier made from the name. */
	private static String groupDescriptor(String name) {
		return GROUP_TYPE + "S-1-9-1551374245-" + Integer.toUnsignedString(name.toLowerCase().hashCode()) + "-1";
	}
}
