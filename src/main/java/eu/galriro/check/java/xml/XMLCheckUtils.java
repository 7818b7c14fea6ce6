/*
 * For each statement, looks up every identifier among the statement's own start tokens in the type
 * lookup of that statement's scope. If the variable's type, with package and generic parameters
 * removed, is a name that XMLType.getXMLType recognizes, the variable is recorded with that type
 * under the statement, so one statement can collect several entries.
 */
package eu.galriro.check.java.xml;

import java.util.List;

import org.solmerio.lib.commons.collections.SetMap;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

/**
 * Utility methods for the checks of XML processing in Java.
 */
final class XMLCheckUtils {

	private XMLCheckUtils() {
		// utility class
	}

	/**
	 * Returns, per statement, the variables of an XML processing type ({@link XMLType}) that the statement uses.
	 */
	static SetMap<ShallowEntity, XMLTypeInformation> extractXMLTypeInformation(List<ShallowEntity> statements,
			ITypeResolution typeResolution) {
		// Statements without any recognized variable get no entry in the map.
		SetMap<ShallowEntity, XMLTypeInformation> result = new SetMap<>();
		for (ShallowEntity statement : statements) {
			ScopedTypeLookup lookup = typeResolution.getTypeLookup(statement);
			for (IToken token : statement.ownStartTokens()) {
				if (!token.getType().isIdentifier()) {
					continue;
				}
				// Tokens whose name has no variable in this scope, such as method or type names,
				// give null and are skipped.
				TypedVariable variable = lookup.getTypeInfo(token.getText());
				if (variable == null) {
					continue;
				}
				String typeName = variable.getTypeNameWithoutGenericTypeParameter();
				// Only the simple name is passed: "javax.xml.parsers.DocumentBuilder" becomes
				// "DocumentBuilder", and a name without a dot is kept whole because lastIndexOf
				// returns -1 and the substring starts at 0.
				XMLType type = XMLType.getXMLType(typeName.substring(typeName.lastIndexOf('.') + 1));
				if (type != null) {
					result.add(statement, new XMLTypeInformation(variable.getVariableName(), type));
				}
			}
		}
		return result;
	}
}
