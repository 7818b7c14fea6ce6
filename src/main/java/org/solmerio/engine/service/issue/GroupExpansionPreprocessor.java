/*
 * Replaces a "membersof" call, given a group name as its parameter, with a bracketed literal list
 * of the group's members: each user name followed, for known users, by email address and aliases.
 * An unknown group fails the query with a parsing error. In validation-only mode the list is left
 * empty, so only the group's existence is checked. The group and user indexes are opened on first
 * use and kept for later replacements.
 */
package org.solmerio.engine.service.issue;

import com.melnevo.index.query.ReplacePreprocessorBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Preprocesses {@value #GROUP_KEYWORD}(group) statements and replaces it with a list of the actual group members,
 * properly formatted.
 */
public class GroupExpansionPreprocessor extends ReplacePreprocessorBase {

	/** Keyword that is replaced by the preprocessor */
	private static final String GROUP_KEYWORD = "membersof";

	private final GlobalStorageSystem globalStorageSystem;
	/**
	 * Opened lazily by resolveUsers and stays null in validation-only mode.
	 */
	private UserIndex userIndex;
	private UserGroupIndex groupIndex;
	private final boolean validationOnly;

	/** Constructor */
	public GroupExpansionPreprocessor(GlobalStorageSystem globalStorageSystem, boolean validationOnly) {
		this.globalStorageSystem = globalStorageSystem;
		this.validationOnly = validationOnly;
	}

	private UserGroup resolveGroup(String groupName, QueryToken token) throws QueryParsingException, StorageException {
		if (groupIndex == null) {
			groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		}

		UserGroup group = groupIndex.getUserGroup(groupName);
		if (group == null) {
			// The error is tied to the keyword token so the message points at the membersof call.
			throw new QueryParsingException("Group " + groupName + " does not exist!", token);
		}
		return group;
	}

	private List<String> resolveUsers(UserGroup group) throws StorageException {
		// The user index is skipped entirely here; the caller has already resolved the group, so
		// an unknown group is still reported.
		if (validationOnly) {
			return Collections.emptyList();
		}

		if (userIndex == null) {
			userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		}

		List<String> usernames = new ArrayList<>(group.getUserNames());
		List<User> users = userIndex.getUsers(usernames);

		List<String> result = new ArrayList<>();
		// The users list is read as parallel to usernames, with null where no stored user exists;
		// such names are kept alone. For members a and b with only a stored, the result is [a, a's
		// email, a's aliases..., b].
		for (int i = 0; i < usernames.size(); i++) {
			result.add(usernames.get(i));
			if (users.get(i) != null) {
				result.add(users.get(i).getEmailAddress());
				result.addAll(users.get(i).getAliases());
			}
		}
		return result;
	}

	private static void insertUsernames(List<String> userNames, int tokenPosition, List<QueryToken> tokens) {
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		boolean first = true;
		for (String userName : userNames) {
			// Commas go only between entries; an empty list yields just the two brackets.
			if (!first) {
				tokens.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			}
			first = false;
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	@Override
	protected String getKeyword() {
		return GROUP_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws StorageException, QueryParsingException {
		String groupName = extractParameterName(tokens, index + 1, getKeyword());
		UserGroup group = resolveGroup(groupName, tokens.get(index));
		List<String> userNames = resolveUsers(group);
		insertUsernames(userNames, tokens.get(index).getPosition(), result);

		// for leading/trailing parenthesis and the identifier
		return 3;
	}
}
