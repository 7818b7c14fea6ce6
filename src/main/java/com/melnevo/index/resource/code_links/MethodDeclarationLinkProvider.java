package com.melnevo.index.resource.code_links;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Links calls of methods to the declaration of the called method in the same file. A call is an identifier followed
 * by an opening parenthesis that is not accessed through another object or type; for overloaded methods the first
 * declaration is linked. The names in the declarations themselves are not linked.
 */
public class MethodDeclarationLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) {
		List<IToken> tokens = CodeLinkUtils.getTokens(elementInfo);
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				CodeLinkUtils.parse(elementInfo, tokens), EShallowEntityType.METHOD);
		Map<String, ShallowEntity> methodsByName = new HashMap<>();
		Set<Integer> declarationOffsets = new HashSet<>();
		for (ShallowEntity method : methods) {
			if (method.getName() == null) {
				continue;
			}
			methodsByName.putIfAbsent(method.getName(), method);
			for (IToken token : method.ownStartTokens()) {
				declarationOffsets.add(token.getOffset());
			}
		}
		for (int i = 0; i + 1 < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || tokens.get(i + 1).getType() != ETokenType.LPAREN
					|| declarationOffsets.contains(token.getOffset())
					|| !CodeLinkUtils.isAccessedInCurrentScope(tokens, i)) {
				continue;
			}
			ShallowEntity method = methodsByName.get(token.getText());
			if (method != null) {
				elementInfo.mapTokenToFile(token, elementInfo.getUniformPath(), method.getStartLine());
			}
		}
	}
}
