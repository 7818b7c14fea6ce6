package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.melnevo.index.resource.TokenElementInfo;

/**
 * An {@link NamingConventionAnalyzer} for the PHP language.
 */
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

  /** Creates a new Analyzer for PHP. */
  public PhpNamingConventionAnalyzer() {
    super(ELanguage.PHP);
  }

  /**
   * Magic method names. Methods whose name matches any of these are excluded through
   * isIgnoredMethodType.
   */
  public static final Set<String> PHP_MAGIC_FUNCTIONS = new HashSet<>(Arrays.asList("__construct", "__destruct",
      "__call", "__callStatic", "__get", "__set", "__isset", "__unset", "__sleep", "__wakeup", "__toString",
      "__invoke", "__set_state", "__clone", "__debugInfo"));


  /**
   * {@inheritDoc}
   */
  @Override
  protected void checkMethodParameters(TokenElementInfo element, ShallowEntity entity) {
    // Only variable-name tokens between the parentheses of the entity's own start tokens are
    // checked.
    List<IToken> variableTokens = ShallowParsingUtils.extractVariableNameTokens(
        TokenStreamUtils.tokensBetween(entity.ownStartTokens(), ETokenType.LPAREN, ETokenType.RPAREN));
    for (IToken token : variableTokens) {
      // For PHP, this group labels the parameters "function parameter". Every token is checked
      // against the same methodParameterPattern.
      checkTokenName(element, token, NamingConventionGroup.create(language,
          ENamingConventionTokenClass.METHOD_PARAMETERS), methodParameterPattern);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isIgnoredMethodType(ShallowEntity entity) {
    // A method with a null name is never ignored. Otherwise its name is matched against all magic
    // names via an exact set lookup.
    return entity.getName() != null && PHP_MAGIC_FUNCTIONS.contains(entity.getName());
  }

}
