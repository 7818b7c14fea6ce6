/*
 * Gives each naming-convention token class a singular and plural display label, chosen per
 * language, plus a language-independent key. The static create method switches on the token class.
 * Modules, types, methods, method parameters and local variables go to helpers that switch on the
 * language, while attributes, global variables and constants get fixed labels. Instances can only
 * be built through create, and their fields never change after construction. getReadableName and
 * getUiStringPlural expose the labels that create chose.
 */
package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;

import javax.annotation.Nonnull;

import org.solmerio.lib.commons.string.StringUtils;

/** Represents a group of similar naming conventions. */
public class NamingConventionGroup {
  /**
   * Label for one entity; getReadableName passes it through StringUtils.capitalize.
   */
  private final String uiStringSingular;
  /**
   * Label for several entities, returned exactly as stored.
   */
  private final String uiStringPlural;

  public final ENamingConventionTokenClass tokenClass;

  /**
   * Derives the plural by appending "s", so "constant" gives "constants" and "function parameter"
   * gives "function parameters". Labels with an irregular plural must use the three-argument
   * constructor instead.
   */
  private NamingConventionGroup(ENamingConventionTokenClass tokenClass,
      String uiString) {
    this(tokenClass, uiString, uiString + "s");
  }

  private NamingConventionGroup(ENamingConventionTokenClass tokenClass, String uiStringSingular,
      String uiStringPlural) {
    this.tokenClass = tokenClass;
    this.uiStringSingular = uiStringSingular;
    this.uiStringPlural = uiStringPlural;
  }

  public static NamingConventionGroup create(ELanguage language,
      ENamingConventionTokenClass namingConventionTokenClass) {
    // A token class without a case here makes create return null, so callers must check the
    // result. A null token class fails in the switch itself with a NullPointerException.
    switch (namingConventionTokenClass) {
      case MODULES:
        return createForModules(language, namingConventionTokenClass);
      case TYPES:
        return createForTypes(language, namingConventionTokenClass);
      case METHODS:
        return createForMethods(language, namingConventionTokenClass);
      case METHOD_PARAMETERS:
        return createForMethodParameters(language, namingConventionTokenClass);
      case ATTRIBUTES:
        return new NamingConventionGroup(namingConventionTokenClass, "attribute");
      case GLOBAL_VARIABLES:
        return new NamingConventionGroup(namingConventionTokenClass, "global variable");
      case LOCAL_VARIABLES:
        return createForLocalVariables(language, namingConventionTokenClass);
      case CONSTANTS:
        return new NamingConventionGroup(namingConventionTokenClass, "constant");
      default:
        return null;
    }
  }

  @Nonnull
  private static NamingConventionGroup createForLocalVariables(ELanguage language,
                                                               ENamingConventionTokenClass namingConventionTokenClass) {
    // PHP local variables are labelled "property", and the irregular plural "properties" is passed
    // explicitly.
    if (language == ELanguage.PHP) {
      return new NamingConventionGroup(namingConventionTokenClass, "property", "properties");
    }
    return new NamingConventionGroup(namingConventionTokenClass, "local variable");
  }

  @Nonnull
  private static NamingConventionGroup createForTypes(ELanguage language,
      ENamingConventionTokenClass namingConventionTokenClass) {
    // For C++ the singular and plural are the same phrase, so the readable name is the capitalized
    // plural form.
    if (language == ELanguage.CPP) {
      return new NamingConventionGroup(namingConventionTokenClass, "classes and structs",
          "classes and structs");
    }
    return new NamingConventionGroup(namingConventionTokenClass,
        "class", "classes");
  }

  @Nonnull
  private static NamingConventionGroup createForModules(ELanguage language,
      ENamingConventionTokenClass namingConventionTokenClass) {
    // Languages without their own case, including any added later, fall back to "namespace".
    switch (language) {
      case OSCRIPT:
        return new NamingConventionGroup(namingConventionTokenClass, "package");
      case JAVA:
      case GOSU:
        // Java and Gosu store an already capitalized label, so the plural is "Packages", whereas
        // OScript gets "packages".
        return new NamingConventionGroup(namingConventionTokenClass, "Package");
      default:
        return new NamingConventionGroup(namingConventionTokenClass, "namespace");
    }
  }

  @Nonnull
  private static NamingConventionGroup createForMethods(ELanguage language,
      ENamingConventionTokenClass namingConventionTokenClass) {
    switch (language) {
      case CPP:
      case PHP:
        // C++ and PHP share one phrase for singular and plural, as with C++ types.
        return new NamingConventionGroup(namingConventionTokenClass, "functions and methods", "functions and methods");
      case JAVASCRIPT:
        return new NamingConventionGroup(namingConventionTokenClass, "function");
      default:
        return new NamingConventionGroup(namingConventionTokenClass, "method");
    }
  }

  @Nonnull
  private static NamingConventionGroup createForMethodParameters(ELanguage language,
      ENamingConventionTokenClass namingConventionTokenClass) {
    switch (language) {
      case CPP:
        // The appended "s" gives the C++ plural "function and method parameters".
        return new NamingConventionGroup(namingConventionTokenClass,
            "function and method parameter");
      case PHP:
      case JAVASCRIPT:
        return new NamingConventionGroup(namingConventionTokenClass,
            "function parameter");
      default:
        return new NamingConventionGroup(namingConventionTokenClass,
            "method parameter");
    }
  }

  /** 
   * Returns a string used to identify this specific type of naming convention (without taking
   * the current {@link ELanguage} into account).
   */
  public static String getEntityNameForTokenClass(ENamingConventionTokenClass namingConventionTokenClass) {
    // These keys are fixed lowercase, hyphenated strings, and they stay the same whatever language
    // create was given. Any token class without a case returns null, just as in create.
    switch (namingConventionTokenClass) {
      case MODULES:
        return "modules";
      case TYPES:
        return "types";
      case METHODS:
        return "methods";
      case METHOD_PARAMETERS:
        return "parameters";
      case ATTRIBUTES:
        return "attributes";
      case GLOBAL_VARIABLES:
        return "global-variables";
      case LOCAL_VARIABLES:
        return "local-variables";
      case CONSTANTS:
        return "constants";
      default:
        return null;
    }
  }

  public String getReadableName() {
    return StringUtils.capitalize(uiStringSingular);
  }

  public String getUiStringPlural() {
    return uiStringPlural;
  }

}
