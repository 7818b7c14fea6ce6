package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.EnumOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.DurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.AppleA3OptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.StringSetOptionDescriptor;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholdsOptionDescriptor;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;

import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;

import com.melnevo.core.analysis.configuration.model.option.AccountCredentialsOptionDescriptor;

import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.option.EnumOptionDescriptor;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfigurationOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for configurations exposing options, metrics and findings.
 */
@ExportToTypeScript
public abstract class ConfigurationBase {

  /** List of config options */
  @JsonProperty("options")
  private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

  /** List of metrics */
  @JsonProperty("metrics")
  private final List<MetricDescriptor> metrics = new ArrayList<>();

  /** List of finding */
  @JsonProperty("findings")
  private final List<FindingDescriptor> findings = new ArrayList<>();

  /** Lookup map for config option fields */
  @JsonProperty("optionLookup")
  private final Map<String, ConfigOptionDescriptorBase> optionLookup = new HashMap<>();

  /** The metrics by the code scopes they were exposed for. */
  @JsonIgnore
  private final ListMap<CodeScopeName, MetricDescriptor> metricsByCodeScope = new ListMap<>();

  /** The findings by the code scopes they were exposed for. */
  @JsonIgnore
  private final ListMap<CodeScopeName, FindingDescriptor> findingsByCodeScope = new ListMap<>();

  /** The code scopes for which the fields were exposed (see {@link #autoExpose(CodeScopeName)}). */
  @JsonIgnore
  private final Set<CodeScopeName> exposedCodeScopes = new HashSet<>();

  /** Returns the config options */
  public UnmodifiableList<ConfigOptionDescriptorBase> getOptions() {
    return CollectionUtils.asUnmodifiable(options);
  }

  /** Returns the metrics */
  public UnmodifiableList<MetricDescriptor> getProvidedMetrics() {
    return CollectionUtils.asUnmodifiable(metrics);
  }

  /** Returns the findings */
  public UnmodifiableList<FindingDescriptor> getProvidedFindings() {
    return CollectionUtils.asUnmodifiable(findings);
  }

  /** Adds an option */
  protected void addOption(ConfigOptionDescriptorBase option) {
    // The configuration is set before the option is listed; for options this captures the field's
    // current value as the default, so fields must be initialized before they are exposed.
    option.setConfiguration(this);
    options.add(option);
  }

  /** Adds a metric */
  protected void addMetricDescriptor(MetricDescriptor metric) {
    addMetricDescriptor(metric, CodeScopeName.DEFAULT);
  }

  /** Adds a metric provided in the given code scope; a metric may be provided in several code scopes. */
  protected void addMetricDescriptor(MetricDescriptor metric, CodeScopeName codeScopeName) {
    if (!metrics.contains(metric)) {
      metric.setConfiguration(this);
      metrics.add(metric);
    }
    metricsByCodeScope.add(codeScopeName, metric);
  }

  /** Adds a finding */
  protected void addFindingDescriptor(FindingDescriptor finding) {
    addFindingDescriptor(finding, CodeScopeName.DEFAULT);
  }

  /** Adds a finding provided in the given code scope; a finding may be provided in several code scopes. */
  protected void addFindingDescriptor(FindingDescriptor finding, CodeScopeName codeScopeName) {
    if (!findings.contains(finding)) {
      finding.setConfiguration(this);
      findings.add(finding);
    }
    findingsByCodeScope.add(codeScopeName, finding);
  }

  /** Returns the metrics provided in the given code scope. */
  public UnmodifiableList<MetricDescriptor> getProvidedMetrics(CodeScopeName codeScopeName) {
    return CollectionUtils.asUnmodifiable(metricsByCodeScope.getCollectionOrEmpty(codeScopeName));
  }

  /** Returns the findings provided in the given code scope. */
  public UnmodifiableList<FindingDescriptor> getProvidedFindings(CodeScopeName codeScopeName) {
    return CollectionUtils.asUnmodifiable(findingsByCodeScope.getCollectionOrEmpty(codeScopeName));
  }

  /** 
   * Initialization method that receives a context object. 
   */
  public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
    // default implementation does nothing
  }
  
  /** Does the project creation */
  public abstract void configureProject(ProjectCreationProxy proxy)
      throws ProjectConfigurationException;

  /**
   * Automatically exposes fields annotated with {@link ConfigExposed}, as well as
   * {@link MetricDescriptor}s and {@link FindingDescriptor}s.
   */
  protected void autoExpose() {
    autoExpose(CodeScopeName.DEFAULT);
  }

  /**
   * Exposes the fields (see {@link #autoExpose()}) for the given code scope. The options are created once and serve
   * all code scopes (their values are stored per code scope); metrics and findings are provided in each exposed code
   * scope, and a field holding a {@link CodeScopeAware} metric or finding gets its own copy for the code scope.
   * Exposing a code scope a second time has no effect.
   */
  protected void autoExpose(CodeScopeName codeScopeName) {
    boolean firstExposure = exposedCodeScopes.isEmpty();
    if (!exposedCodeScopes.add(codeScopeName)) {
      return;
    }
    if (!firstExposure) {
      for (Class<?> clazz = getClass(); clazz != ConfigurationBase.class; clazz = clazz.getSuperclass()) {
        exposeDescriptorFields(clazz, codeScopeName);
      }
      return;
    }
    // traverse up the type hierarchy
    Class<?> clazz = getClass();
    // Walks from the concrete class up to, but excluding, ConfigurationBase, so subclass fields
    // are exposed before inherited ones and the lists of this class are never exposed.
    while (clazz != null
        && clazz != Object.class
        && clazz != ConfigurationBase.class) {
      autoExpose(clazz, codeScopeName);
      clazz = clazz.getSuperclass();
    }
  }

  /** Process declared fields of a single class. */
  private void autoExpose(Class<?> clazz, CodeScopeName codeScopeName) {
    exposeDescriptorFields(clazz, codeScopeName);
    for (Field field : clazz.getDeclaredFields()) {
      try {
        Class<?> type = field.getType();
        // Needed because exposed fields are usually private.
        field.setAccessible(true);
        // Matching is on the exact declared type, so a field declared as a subclass of
        // MetricDescriptor or FindingDescriptor is not picked up; a null field value fails in
        // setConfiguration.
        if (field.isAnnotationPresent(ConfigExposed.class)) {
          ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field,
              field.getAnnotation(ConfigExposed.class));

          // The lookup is keyed by the Java field name, not the option name; if a superclass
          // declares a field with the same name, its entry replaces the subclass entry, while both
          // stay in the options list.
          this.optionLookup.put(field.getName(), optionDescriptor);
          addOption(optionDescriptor);
        } else if (field.isAnnotationPresent(ExposeConnectorModule.class) && field.get(this) != null) {
          exposeModuleOptions(field.get(this).getClass());
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
        CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage());
      }
    }
  }

  /**
   * Exposes the {@link ConfigExposed} fields of a connector module (a field marked {@link ExposeConnectorModule}) as
   * options of this configuration; their values live in the module.
   */
  private void exposeModuleOptions(Class<?> moduleClass) {
    for (Class<?> clazz = moduleClass; clazz != Object.class; clazz = clazz.getSuperclass()) {
      for (Field field : clazz.getDeclaredFields()) {
        if (field.isAnnotationPresent(ConfigExposed.class)) {
          ConfigOptionDescriptorBase optionDescriptor = wrapOptionField(field, field.getAnnotation(ConfigExposed.class));
          this.optionLookup.put(field.getName(), optionDescriptor);
          addOption(optionDescriptor);
        }
      }
    }
  }

  /**
   * Provides the metrics and findings held by the fields of the given class in the given code scope. A
   * {@link CodeScopeAware} field without own value for the code scope gets a copy of its default value.
   */
  @SuppressWarnings("unchecked")
  private void exposeDescriptorFields(Class<?> clazz, CodeScopeName codeScopeName) {
    for (Field field : clazz.getDeclaredFields()) {
      try {
        Class<?> type = field.getType();
        field.setAccessible(true);
        if (type == MetricDescriptor.class) {
          addMetricDescriptor((MetricDescriptor) field.get(this), codeScopeName);
        } else if (type == FindingDescriptor.class) {
          addFindingDescriptor((FindingDescriptor) field.get(this), codeScopeName);
        } else if (type == CodeScopeAware.class && field.get(this) instanceof CodeScopeAware<?> values
            && values.getValueForDefaultCodeScope() instanceof ConfigurationItemBase defaultItem) {
          CodeScopeAware<ConfigurationItemBase> items = (CodeScopeAware<ConfigurationItemBase>) values;
          if (!items.contains(codeScopeName)) {
            items.setValue(codeScopeName, copyForCodeScope(defaultItem));
          }
          if (items.getValue(codeScopeName) instanceof MetricDescriptor metric) {
            addMetricDescriptor(metric, codeScopeName);
          } else if (items.getValue(codeScopeName) instanceof FindingDescriptor finding) {
            addFindingDescriptor(finding, codeScopeName);
          }
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
        CCSMAssert.fail("Error processing field " + field + ": " + e.getMessage());
      }
    }
  }

  /** Returns a copy of the given metric or finding for another code scope. */
  private static ConfigurationItemBase copyForCodeScope(ConfigurationItemBase item) {
    if (item instanceof FindingDescriptor finding) {
      return finding.copy();
    }
    CCSMAssert.isInstanceOf(item, MetricDescriptor.class);
    return ((MetricDescriptor) item).copy();
  }

  /**
   * Wraps a field with an exposed config option.
   * 
   * @param field
   *          The field to wrap.
   */
  private static ConfigOptionDescriptorBase wrapOptionField(Field field, ConfigExposed annotation) {
    Class<?> type = field.getType();
    Type genericType = field.getGenericType();
    if (type == CodeScopeAware.class && genericType instanceof ParameterizedType parameterized) {
      // one value per code scope: the option is of the type of the values
      genericType = parameterized.getActualTypeArguments()[0];
      type = TypeToken.of(genericType).getRawType();
    }
    // Exact-type checks come before the assignability checks for List, Set and Enum; any other
    // type, such as double or arrays, ends in an AssertionError.
    if (type == boolean.class || type == Boolean.class) {
      return new BooleanOptionDescriptor(annotation, field);
    } else if (type == int.class || type == Integer.class) {
      return new NumberOptionDescriptor<>(annotation, field, Integer::valueOf);
    } else if (type == long.class || type == Long.class) {
      return new NumberOptionDescriptor<>(annotation, field, Long::valueOf);
    } else if (type == String.class) {
      return new StringOptionDescriptor(annotation, field);
    } else if (type == java.time.Duration.class) {
      return new DurationOptionDescriptor(annotation, field);
    } else if (type == NumericThresholds.class) {
      return new NumericThresholdsOptionDescriptor(annotation, field);
    } else if (type == GitHubRepositoryConnectorUrl.class) {
      return new GitHubRepositoryConnectorOptionDescriptor(annotation, field);
    } else if (type == AppleA3Option.class) {
      return new AppleA3OptionDescriptor(annotation, field);
    } else if (BadgesConfigurationBase.class.isAssignableFrom(type)) {
      return new BadgesConfigurationOptionDescriptor(annotation, field);
    } else if (type == AccountCredentials.class) {
      return new AccountCredentialsOptionDescriptor(annotation, field);
    } else if (type == JiraIssueUpdateConfiguration.class) {
      return new JiraIssueUpdateConfigurationOptionDescriptor(annotation, field);
    } else if (type == PairList.class) {
      return wrapPairListField(field, genericType, annotation);
    } else if (List.class.isAssignableFrom(type)) {
      return new StringListOptionDescriptor(annotation, field);
    } else if (Set.class.isAssignableFrom(type)) {
      return new StringSetOptionDescriptor(annotation, field);
    } else if (Enum.class.isAssignableFrom(type)) {
      return new EnumOptionDescriptor(annotation, field);
    } else {
      throw new AssertionError("Unsupported option type: " + type);
    }
  }


  /** Wrap pair list option field, using the right implementation according to value type,
   * which must either be a string or boolean (type parameter 2).
   * @param field The field to wrap.
   * @param pairListType The declared type of the field's value.
   * @throws AssertionError No support for pair list with this value type
   */
  private static ConfigOptionDescriptorBase wrapPairListField(Field field, Type pairListType,
      ConfigExposed annotation) throws AssertionError {
    // The field must be declared with type arguments; a raw PairList fails here.
    CCSMAssert.isInstanceOf(pairListType, ParameterizedType.class);

    ParameterizedType genericType = (ParameterizedType) pairListType;
    Type[] typeParameters = genericType.getActualTypeArguments();
    CCSMAssert.isTrue(typeParameters.length == 2,
        "PairList takes two generic arguments!");
    CCSMAssert.isTrue(typeParameters[0] == String.class,
        "Expected first generic parameter to be a string for field " + field.getName());
    // Only String and Boolean values are supported; for example, PairList<String, Integer> is
    // rejected.
    if (typeParameters[1] == String.class) {
      return new StringValuePairListOptionDescriptor(annotation, field);
    } else if (typeParameters[1] == Boolean.class) {
      return new BooleanValuePairListOptionDescriptor(annotation, field);
    } else {
      throw new AssertionError("Unsupported type for second type parameter of PairList in: "
          + field);
    }
  }

  /** Hide an option */
  protected void hideOption(String name) {
    // Removes every option with this option name from the exposed list, but leaves the field
    // lookup intact, so getOptionForField still finds hidden options.
    options.removeIf(option -> option.getName().equals(name));
  }

  /** Finds a ConfigOption by field */
  public ConfigOptionDescriptorBase getOptionForField(String fieldName) {
    ConfigOptionDescriptorBase option = this.optionLookup.get(fieldName);
    // An unknown field name is an assertion failure, so callers never get null back.
    CCSMAssert.isTrue(option != null, "Option not found for field " + fieldName);
    return option;
  }

  /**
   * Finds the ConfigOption of a field exposed for the given code scope (see {@link #autoExpose(CodeScopeName)}).
   * The option stores its values per code scope.
   */
  public ConfigOptionDescriptorBase getOptionForField(String fieldName, CodeScopeName codeScopeName) {
    CCSMAssert.isTrue(exposedCodeScopes.contains(codeScopeName),
        "Options not exposed for code scope " + codeScopeName);
    return getOptionForField(fieldName);
  }

  /** Returns the (exposed) option with the given name, or null if there is none. */
  public ConfigOptionDescriptorBase getOption(String name) {
    return options.stream().filter(option -> option.getName().equals(name)).findFirst().orElse(null);
  }

  /** Links the options of the given fields to the finding, which is parameterized by them in the given code scope. */
  protected void linkFindingDescriptorOptions(FindingDescriptor finding, CodeScopeName codeScopeName,
      String... fieldNames) {
    for (String fieldName : fieldNames) {
      finding.addReferencedOption(getOptionForField(fieldName, codeScopeName));
    }
  }

  /** Links the options of the given fields, which have one value for all code scopes, to the finding. */
  protected void linkFindingDescriptorOptionsWithoutCodeScopeSupport(FindingDescriptor finding,
      String... fieldNames) {
    for (String fieldName : fieldNames) {
      finding.addReferencedOption(getOptionForField(fieldName));
    }
  }
}
