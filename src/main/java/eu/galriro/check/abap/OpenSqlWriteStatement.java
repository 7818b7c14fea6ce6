package eu.galriro.check.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class consists of several inner classes, each of them dedicated to a specific type
 * of write operation inside the ABAP syntax. The class is used to filter out those statements, 
 * for which a custom handling is needed. It retrieves a {@link List} of ABAP Tokens and transforms 
 * them then into the correct inner class.
 */
public abstract class OpenSqlWriteStatement {

	/** Stores all tokens of the given statement */
	protected List<IToken> tokens;

	/** Stores the ShallowEntity containing the tokens */
	protected ShallowEntity entity;

	/** Contains all information about local type resolution */
	protected ITypeResolution typeResolution;

	/** Set of tokens that indicate start of member access */
	private static final EnumSet<ETokenType> MEMBER_ARROWS = EnumSet.of(ETokenType.ARROW,
			ETokenType.EQGT);

	/** Constructor is private, it uses a static create method for initialization */
	private OpenSqlWriteStatement(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution) {
		this.entity = entity;
		// The list is wrapped read-only, so subclasses and callers cannot change the token
		// sequence after creation.
		this.tokens = CollectionUtils.asUnmodifiable(tokens);
		this.typeResolution = typeResolution;
	}

	/** Returns the index of the table name in the {@link OpenSqlWriteStatement#tokens} list */
	protected int getTableTokenIndex() {
		// Default position right after the statement keyword; subclasses shift it to 2 when a FROM
		// or INTO sits between keyword and table name.
		return 1;
	}

	/**
	 * Tells whether the check can be sure that the tokens in the {@link OpenSqlWriteStatement#tokens}
	 * reference an IntTable, or not
	 */
	protected abstract boolean hasSureITabSyntax();


	/**
	 * Returns true if statement targets internal table
	 */
	public boolean targetsInternalTable() {
		// Syntax that proves an internal table short-circuits the name-based heuristics below.
		if (hasSureITabSyntax()) {
			return true;
		}
		int nameStartIndex = getTableTokenIndex();
		// A field symbol like <fs> or a member access like obj->tab or class=>tab can never name a
		// database table.
		if (isFieldSymbolStart(nameStartIndex) || isClassMemberStart(nameStartIndex)) {
			return true;
		}

		// Assumes the statement has a token at the table index; create only checks that two tokens
		// exist, so for INSERT INTO or DELETE FROM with nothing after it this throws.
		String tableName = tokens.get(nameStartIndex).getText();

		// names longer than 16 characters or dynamic names are treated as internal tables
		if (tableName.length() > 16 || tableName.startsWith("(")) {
			return true;
		}

		// Otherwise the name counts as an internal table only if it resolves to a locally known
		// variable.
		return AbapCheckUtils.isVariable(tableName, entity, typeResolution);
	}

	/**
	 * Returns the First Token (Start of Statement)
	 */
	public IToken getStatementStartToken() {
		return tokens.getFirst();
	}

	/**
	 * Returns name of the table in an upper case
	 */
	public String getTableName() {
		return getTableNameToken().getText().toUpperCase();
	}

	/**
	 * Returns the namespace of the table name in lower case with both slashes (e.g. "/bic/" for /BIC/TABLE), or
	 * empty if the name has none.
	 */
	public Optional<String> getNamespace() {
		String tableName = getTableName().toLowerCase();
		int namespaceEnd = tableName.indexOf('/', 1);
		if (!tableName.startsWith("/") || namespaceEnd < 0) {
			return Optional.empty();
		}
		return Optional.of(tableName.substring(0, namespaceEnd + 1));
	}

	/**
	 * Returns token in which table name is occurred
	 */
	public IToken getTableNameToken() {
		return tokens.get(getTableTokenIndex());
	}

	/**
	 * Check whether this is a field symbol start and we need to ignore the statement
	 */
	private boolean isFieldSymbolStart(int index) {
		if (tokens.size() <= index + 2) {
			return false;
		}

		return tokens.get(index).getType() == ETokenType.LT
				&& tokens.get(index + 2).getType() == ETokenType.GT;
	}

	/** Check whether this is the start of a class member and we need to ignore the statement */
	private boolean isClassMemberStart(int index) {
		if (tokens.size() <= index + 2) {
			return false;
		}
		return MEMBER_ARROWS.contains(tokens.get(index + 1).getType());
	}

	/**
	 * Returns true if statement targets standard database table
	 */
	public boolean targetsStandardDatabaseTable() {
		if (targetsInternalTable()) {
			return false;
		}

		// The name is normalized after upper-casing, so the lower-case prefixes and names compared
		// below rely on normalizeVariable producing lower case.
		String currentTableName = LanguageFeatureParser.ABAP.normalizeVariable(getTableName());

		// Names starting with a slash, y or z are excluded, so only standard database tables
		// remain.
		if (StringUtils.startsWithOneOf(currentTableName, "/", "y", "z")) {
			return false;
		}
		return !currentTableName.equals("extract") && !currentTableName.equals("total");
	}

	/**
	 * Creates an {@link OpenSqlWriteStatement} depending on the token sequence and the type
	 * of the first token
	 * <p>
	 * The {@link OpenSqlWriteStatement} is still used to handle the cases, where a developer
	 * executes a statement on an internal table
	 */
	public static OpenSqlWriteStatement create(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution) {
		// Reads the first token before the size check, so an empty list throws here instead of
		// returning null.
		ETokenType type = tokens.get(0).getType();

		// The token after the keyword must be an identifier or keyword; anything else, such as an
		// operator, yields null.
		if (tokens.size() < 2 || !EnumSet.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD)
				.contains(tokens.get(1).getType().getTokenClass())) {
			return null;
		}

		switch (type) {
		case INSERT:
			// These INSERT forms do not write to a table in the sense handled here, so no
			// statement is produced.
			if ((TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.REPORT))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.LPAREN))
					|| TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.TEXTPOOL)) {
				return null;
			}

			return filterInternal(new TableInsert(entity, tokens, typeResolution));

		case MODIFY:
			// MODIFY SCREEN, MODIFY LINE and the ENTITIES/ENTITY forms are excluded in the same
			// way.
			if ((TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.SCREEN))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.LINE))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.AUGMENTING, ETokenType.ENTITIES))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.ENTITIES))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.ENTITY))) {
				return null;
			}

			return filterInternal(new TableModify(entity, tokens, typeResolution));

		case UPDATE:
			return filterInternal(new TableUpdate(entity, tokens, typeResolution));

		case DELETE:
			// DELETE forms on datasets, dynpros, reports, text pools, shared buffer and memory are
			// not table writes and are skipped.
			if ((TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.DATASET))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.DYNPRO))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.REPORT))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TEXTPOOL))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.SHARED,
							ETokenType.BUFFER))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.SHARED,
							ETokenType.MEMORY))
					|| (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.MEMORY))) {
				return null;
			}

			return filterInternal(new TableDelete(entity, tokens, typeResolution));

		default:
			// Callers must pass only INSERT, MODIFY, UPDATE or DELETE statements; any other first
			// token throws.
			throw new IllegalArgumentException("Unsupported statement type " + type);
		}
	}

	/**
	 * Returns the statement if it does NOT target an internal table or null otherwise
	 */
	private static OpenSqlWriteStatement filterInternal(OpenSqlWriteStatement statement) {
		// Statements on internal tables are dropped, so create never returns one.
		if (statement.targetsInternalTable()) {
			return null;
		}
		return statement;
	}

	/**
	 * Implementation of an {@link OpenSqlWriteStatement} class to represent an INSERT statement
	 */
	private static class TableInsert extends OpenSqlWriteStatement {

		public TableInsert(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		protected int getTableTokenIndex() {
			// For INSERT INTO dbtab the name is the third token, e.g. index 2 in [INSERT, INTO,
			// dbtab, ...].
			if (TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO)) {
				return 2;
			}

			return 1;
		}

		@Override
		public boolean hasSureITabSyntax() {
			boolean hasInsertIntoConsecutive = TokenStreamUtils.startsWith(tokens, ETokenType.INSERT,
					ETokenType.INTO);
			boolean hasInsertIntoAnywhere = TokenStreamUtils.containsAll(tokens, 0, tokens.size() - 1,
					ETokenType.INSERT, ETokenType.INTO);

			// -- logic here is a bit complicated. For Insert statements, the following applies:
			// --
			// -- a) if INSERT is followed by INTO, but not directly, this is sure to be an insert that
			// --    adds table content to an internal table
			// -- b) However, all other insert variants (to modify individual rows or append elements to
			//       a table) are indicated by an INDEX keyword, whereas the optional INTO keyword is skipped
			// -- c) All other kinds of inserts are not sure to be inserts into internal tables, e.g.
			//       'insert sy...' or 'insert report'

			return (hasInsertIntoAnywhere && !hasInsertIntoConsecutive)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX);
		}
	}

	/**
	 * Implementation of an {@link OpenSqlWriteStatement} class to represent an UPDATE statement
	 * <p>
	 * Currently, we can't be sure on whether it targets an internal table or not.
	 */
	private static class TableUpdate extends OpenSqlWriteStatement {

		protected TableUpdate(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {
			return false;
		}
	}

	/**
	 * Implementation of an {@link OpenSqlWriteStatement} class to represent an DELETE statement
	 * <p>
	 * If the token stream starts with DELETE TABLE, then it's sure to be an internal table
	 */
	private static class TableDelete extends OpenSqlWriteStatement {
		public TableDelete(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		protected int getTableTokenIndex() {
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM)) {
				return 2;
			}
			return 1;
		}

		@Override
		public boolean hasSureITabSyntax() {

			// DELETE TABLE, DELETE ADJACENT DUPLICATES, INDEX or USING KEY appear only with
			// internal tables.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TABLE)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.ADJACENT,
							ETokenType.DUPLICATES)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING,
							ETokenType.KEY)) {

				return true;
			}

			// A purely numeric token after FROM, as in DELETE itab FROM 3, is a line index and
			// thus marks an internal table.
			int indexOfFrom = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.FROM);
			if (indexOfFrom != -1) {
				// Assumes FROM is never the last token; otherwise this read is past the end of the
				// list.
				String text = tokens.get(indexOfFrom + 1).getText();
				return text.chars().allMatch(Character::isDigit);
			}

			return false;
		}
	}

	/**
	 * Implementation of an {@link OpenSqlWriteStatement} class to represent an MODIFY statement
	 */
	private static class TableModify extends OpenSqlWriteStatement {
		protected TableModify(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {
			// Any of these keywords or sequences marks MODIFY on an internal table.
			return TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.TABLE)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX, ETokenType.TRANSPORTING,
							ETokenType.ASSIGNING, ETokenType.WHERE)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.REFERENCE,
							ETokenType.INTO)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING,
							ETokenType.KEY);
		}
	}

}
