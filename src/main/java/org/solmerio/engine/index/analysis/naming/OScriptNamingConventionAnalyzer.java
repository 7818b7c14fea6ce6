package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * An {@link NamingConventionAnalyzer} for the OScript language.
 */
public class OScriptNamingConventionAnalyzer extends NamingConventionAnalyzer {

  /** Creates a new Analyzer for OScript. */
  public OScriptNamingConventionAnalyzer() {
    // OSCRIPT is the language for which NamingConventionGroup labels modules "package".
    super(ELanguage.OSCRIPT);
  }

}
