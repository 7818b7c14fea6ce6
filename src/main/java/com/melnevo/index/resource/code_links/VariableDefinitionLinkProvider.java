package com.melnevo.index.resource.code_links;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Links uses of variables to their definition in the same file. A use of a name is resolved to the nearest
 * preceding local variable or parameter of that name in the enclosing method, else to the attribute (or global variable) of that
 * name in the innermost enclosing type. Names accessed through another object or type, called names and the
 * defining names themselves are not linked.
 */
public class VariableDefinitionLinkProvider implements ICodeLinkProvider {

	/** A variable definition: its name token and the entity (method or type, null for the file) it is valid in. */
	private record Definition(IToken nameToken, boolean local, @Nullable ShallowEntity scope) {

		/** Returns whether the offset lies in the scope of the definition. */
		boolean isInScope(int offset) {
			return scope == null || scope.getStartOffset() <= offset && offset <= scope.getEndOffset();
		}

		/** Returns the size of the scope, to prefer the innermost one. */
		int scopeSize() {
			return scope == null ? Integer.MAX_VALUE : scope.getEndOffset() - scope.getStartOffset();
		}
	}

	@Override
	public void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) {
		List<IToken> tokens = CodeLinkUtils.getTokens(elementInfo);
		List<Definition> definitions = collectDefinitions(CodeLinkUtils.parse(elementInfo, tokens));
		Set<Integer> definitionOffsets = new HashSet<>();
		definitions.forEach(definition -> definitionOffsets.add(definition.nameToken().getOffset()));
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || definitionOffsets.contains(token.getOffset())
					|| i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN
					|| !CodeLinkUtils.isAccessedInCurrentScope(tokens, i)) {
				continue;
			}
			resolve(definitions, token).ifPresent(definition -> elementInfo.mapTokenToFile(token,
					elementInfo.getUniformPath(), definition.nameToken().getLineNumber() + 1));
		}
	}

	/** Returns the definition the used name refers to. */
	private static Optional<Definition> resolve(List<Definition> definitions, IToken use) {
		List<Definition> candidates = definitions.stream()
				.filter(definition -> definition.nameToken().getText().equals(use.getText())
						&& definition.isInScope(use.getOffset()))
				.toList();
		Optional<Definition> local = candidates.stream()
				.filter(definition -> definition.local() && definition.nameToken().getOffset() < use.getOffset())
				.max(Comparator.comparingInt(definition -> definition.nameToken().getOffset()));
		if (local.isPresent()) {
			return local;
		}
		return candidates.stream().filter(definition -> !definition.local())
				.min(Comparator.comparingInt(Definition::scopeSize));
	}

	/** Collects the parameters, local variables, attributes and global variables of the file. */
	private static List<Definition> collectDefinitions(List<ShallowEntity> entities) {
		List<Definition> definitions = new ArrayList<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (entity.getType() == EShallowEntityType.METHOD) {
				for (IToken parameter : findParameterNames(entity.ownStartTokens())) {
					definitions.add(new Definition(parameter, true, entity));
				}
				continue;
			}
			boolean local = entity.getType() == EShallowEntityType.STATEMENT
					&& "local variable".equals(entity.getSubtype());
			if (entity.getName() == null || !local && entity.getType() != EShallowEntityType.ATTRIBUTE) {
				continue;
			}
			Optional<IToken> nameToken = entity.ownStartTokens().stream()
					.filter(token -> token.getType() == ETokenType.IDENTIFIER
							&& token.getText().equals(entity.getName()))
					.findFirst();
			if (nameToken.isEmpty()) {
				continue;
			}
			ShallowEntity scope = local
					? ShallowEntityTraversalUtils.findParentEntity(entity,
							parent -> parent.getType() == EShallowEntityType.METHOD).orElse(null)
					: entity.getParent();
			definitions.add(new Definition(nameToken.get(), local, scope));
		}
		return definitions;
	}

	/**
	 * Returns the name tokens of the parameters in a method header: per top-level parameter of the first parameter
	 * list (in Go the one after a method's receiver), the first identifier in Go and PL/SQL, whose types follow the
	 * name, else the last identifier before a type annotation (colon) or default value.
	 */
	private static List<IToken> findParameterNames(List<IToken> headerTokens) {
		List<IToken> names = new ArrayList<>();
		int start = -1;
		for (int i = 0; i < headerTokens.size(); i++) {
			if (headerTokens.get(i).getType() == ETokenType.LPAREN
					&& (i == 0 || headerTokens.get(i - 1).getType() != ETokenType.FUNC)) {
				start = i + 1;
				break;
			}
		}
		if (start < 0) {
			return names;
		}
		ELanguage language = headerTokens.get(0).getLanguage();
		boolean nameFirst = language == ELanguage.GO || language == ELanguage.PLSQL;
		int depth = 0;
		IToken lastIdentifier = null;
		boolean inTypeOrDefault = false;
		for (int i = start; i < headerTokens.size(); i++) {
			IToken token = headerTokens.get(i);
			ETokenType type = token.getType();
			if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.RPAREN)) {
				if (lastIdentifier != null) {
					names.add(lastIdentifier);
				}
				if (type == ETokenType.RPAREN) {
					break;
				}
				lastIdentifier = null;
				inTypeOrDefault = false;
			} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.GT) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.EQ || type == ETokenType.COLON)) {
				inTypeOrDefault = true;
			} else if (depth == 0 && !inTypeOrDefault && type == ETokenType.IDENTIFIER
					&& (!nameFirst || lastIdentifier == null)) {
				lastIdentifier = token;
			}
		}
		return names;
	}
}
