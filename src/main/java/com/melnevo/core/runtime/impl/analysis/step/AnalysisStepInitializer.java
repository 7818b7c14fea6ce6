package com.melnevo.core.runtime.impl.analysis.step;





import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.PostRevisionAnalysisStep;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Performs type introspection on the trigger class to find index access
 * declarations, branching layer declarations, and block parameters.
 */
public class AnalysisStepInitializer {
    private static final Logger LOGGER = LogManager.getLogger();

    /** The trigger class whose methods and fields are being introspected */
    private final Class<? extends AnalysisStepBase> analysisStepClass;

    /** Index access fields for in-block indices, organized by access mode */
    private final Map<EIndexAccessMode, List<AnalysisStepProjectIndexAccess<?>>> indexAccesses = new EnumMap<>(
            EIndexAccessMode.class);

    /** Index access fields for global indices, organized by access mode */
    private final Map<EIndexAccessMode, List<AnalysisStepGlobalIndexAccess>> globalIndexAccesses = new EnumMap<>(
            EIndexAccessMode.class);

    /** Branching layer access fields */
    private final List<AnalysisStepBranchingLayerAccess> branchingLayerAccesses = new ArrayList<>();

    /** Bindings for delta sources for in-block indices */
    private final List<AnalysisStepDeltaSource<?>> deltaSources = new ArrayList<>();

    /** Fields for the analysis step parameters */
    private final List<AnalysisStepParameter> analysisStepParameters = new ArrayList<>();

    /** Methods for deriving field values that are triggered after injection */
    private final List<AnalysisStepPostInjectionMethod> postInjectionMethods = new ArrayList<>();

    /**
     * Constructs the object
     */
    public AnalysisStepInitializer(Class<? extends AnalysisStepBase> triggerClass) throws TriggerCompilationException {
        // Must be set before validation runs, because the error messages name the class.
        analysisStepClass = triggerClass;

        // we expect that everything relevant is in fields or methods
        initializeFromFields(analysisStepClass, Collections.emptyList(), "");
        // Fields are scanned before methods, so methods of parameter objects found while scanning
        // fields come before those of the step class itself in postInjectionMethods.
        initializeFromMethods(analysisStepClass, Collections.emptyList());

        // Global and project accesses are validated separately, so the same index name in both
        // maps is not treated as a conflict.
        validateIndexAccesses(globalIndexAccesses);
        validateIndexAccesses(indexAccesses);
        validateDeltaSources();
        validateBlockParameters();
        // Runs last because it relies on deltaSources having been fully collected.
        validatePostRevisionAnalysisStep();
    }

    /** Initializes this object from the annotated fields of the given class. */
    private void initializeFromFields(Class<?> fieldHolder, List<Field> fieldStack, String namePrefix) throws TriggerCompilationException {
        // One field may carry several annotations and is then registered once for each of them.
        for (Field field : ReflectionUtils.getAllFields(fieldHolder)) {
            IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
            if (indexAccess != null) {
                indexAccesses.computeIfAbsent(indexAccess.value(), t -> new ArrayList<>()).add(AnalysisStepProjectIndexAccess.ofIndexAccess(field, fieldStack, indexAccess));
            }
            IndexAccess.Named namedIndexAccess = field.getAnnotation(IndexAccess.Named.class);
            if (namedIndexAccess != null) {
                indexAccesses.computeIfAbsent(namedIndexAccess.mode(), t -> new ArrayList<>()).add(AnalysisStepProjectIndexAccess.ofNamedIndexAccess(field, fieldStack, namedIndexAccess));
            }
            IndexAccess.Dynamic dynamicIndexAccess = field.getAnnotation(IndexAccess.Dynamic.class);
            if (dynamicIndexAccess != null) {
                indexAccesses.computeIfAbsent(dynamicIndexAccess.value(), t -> new ArrayList<>()).add(AnalysisStepProjectIndexAccess.ofDynamicIndexAccess(field, fieldStack, dynamicIndexAccess));
            }

            GlobalIndexAccess globalIndexAccess = field.getAnnotation(GlobalIndexAccess.class);
            if (globalIndexAccess != null) {
                globalIndexAccesses.computeIfAbsent(globalIndexAccess.value(), t -> new ArrayList<>()).add(new AnalysisStepGlobalIndexAccess(field, fieldStack, globalIndexAccess));
            }

            BranchingLayerAccess branchingLayerAccess = field.getAnnotation(BranchingLayerAccess.class);
            if (branchingLayerAccess != null) {
                branchingLayerAccesses.add(AnalysisStepBranchingLayerAccess.ofBranchingLayer(field, fieldStack, branchingLayerAccess));
            }
            BranchingLayerAccess.Named namedBranchingLayerAccess = field.getAnnotation(BranchingLayerAccess.Named.class);
            if (namedBranchingLayerAccess != null) {
                branchingLayerAccesses.add(AnalysisStepBranchingLayerAccess.ofNamedBranchingLayer(field, fieldStack, namedBranchingLayerAccess));
            }
            BranchingLayerAccess.Dynamic dynamicBranchingLayerAccess = field.getAnnotation(BranchingLayerAccess.Dynamic.class);
            if (dynamicBranchingLayerAccess != null) {
                branchingLayerAccesses.add(AnalysisStepBranchingLayerAccess.ofDynamicBranchingLayer(field, fieldStack, dynamicBranchingLayerAccess));
            }

            DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
            if (deltaSource != null) {
                deltaSources.add(AnalysisStepDeltaSource.ofDeltaSource(field, fieldStack, deltaSource));
            }
            DeltaSource.Named namedDeltaSource = field.getAnnotation(DeltaSource.Named.class);
            if (namedDeltaSource != null) {
                deltaSources.add(AnalysisStepDeltaSource.ofNamedDeltaSource(field, fieldStack, namedDeltaSource));
            }
            DeltaSource.Dynamic dynamicDeltaSource = field.getAnnotation(DeltaSource.Dynamic.class);
            if (dynamicDeltaSource != null) {
                deltaSources.add(AnalysisStepDeltaSource.ofDynamicDeltaSource(field, fieldStack, dynamicDeltaSource));
            }

            StepParameter blockParameter = field.getAnnotation(StepParameter.class);
            if (blockParameter != null) {
                analysisStepParameters.add(new AnalysisStepParameter(field, fieldStack, namePrefix, blockParameter));
            }

            StepParameterObject blockParameterObject = field.getAnnotation(StepParameterObject.class);
            if (blockParameterObject != null) {
                // we set the current field as part of the stack and recursively look for new fields to initialize
                List<Field> newFieldStack = new ArrayList<>(fieldStack);
                // The field stack records the path from the step object to the nested holder, for
                // example [options] for a field inside an options parameter object.
                newFieldStack.add(field);

                // An empty parameter object would contribute nothing, so it is rejected here.
                CCSMAssert.isNotEmpty(ReflectionUtils.getAllFields(field.getType()),
                        "Types annotated with @StepParameterObject must have at least one field.");

                // Prefixes accumulate through nesting. A prefix "a." followed by a nested "b."
                // gives parameter names starting with "a.b.".
                initializeFromFields(field.getType(), newFieldStack, namePrefix + blockParameterObject.namePrefix());
                initializeFromMethods(field.getType(), newFieldStack);
            }
        }
    }

    /** Initializes this object from the post-injection methods of the given class and its super classes. */
    private void initializeFromMethods(Class<?> fieldHolder, List<Field> fieldStack) throws TriggerCompilationException {
        // first initialize from super classes, then from the current class
        Class<?> superclass = fieldHolder.getSuperclass();
        // Recursion reaches Object, so superclass methods are added before subclass methods and
        // therefore run first after injection.
        if (superclass != null) {
            initializeFromMethods(superclass, fieldStack);
        }

        // getDeclaredMethods covers only this class. Superclasses are handled by the recursion
        // above, so an overridden annotated method can appear once for each level that declares
        // it.
        for (Method method : fieldHolder.getDeclaredMethods()) {
            PostStepParameterInjection postBlockParameterInjection = method
                    .getAnnotation(PostStepParameterInjection.class);
            if (postBlockParameterInjection != null) {
                postInjectionMethods.add(new AnalysisStepPostInjectionMethod(method, fieldStack));
            }
        }
    }

    /**
     * Validates that no index is accessed both read-only and read-write by the
     * given accesses.
     */
    private void validateIndexAccesses(
            Map<EIndexAccessMode, ? extends List<? extends AnalysisStepIndexAccessBase<?>>> indexAccesses)
            throws TriggerCompilationException {
        // The map holds one access per index name and mode; a later access with the same name and
        // mode overwrites the earlier one. Only the mode conflict matters for the check.
        TwoDimHashMap<IIndexName, EIndexAccessMode, AnalysisStepIndexAccessBase<?>> seenAccesses = indexAccesses
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(
                        TwoDimHashMap::new,
                        (map, indexAccess) -> map.putValue(indexAccess.getIndexName(), indexAccess.getAccessMode(), indexAccess),
                        TwoDimHashMap::putAll
                );

        for (IIndexName name : seenAccesses.getFirstKeys()) {
            AnalysisStepIndexAccessBase<?> readAccess = seenAccesses.getValue(name, EIndexAccessMode.READ_ONLY);
            AnalysisStepIndexAccessBase<?> writeAccess = seenAccesses.getValue(name, EIndexAccessMode.READ_WRITE);
            if (readAccess != null && writeAccess != null) {
                throw new TriggerCompilationException(
                        "Had read and write index access at the same time for index " + name + " in class "
                                + analysisStepClass + ": " + readAccess + " and " + writeAccess
                );
            }
        }
    }

    /** Validates that no two delta sources are pointing to the same index. */
    private void validateDeltaSources() throws TriggerCompilationException {
        // The first source seen for an index is kept so the error can name both declarations.
        Map<IIndexName, AnalysisStepDeltaSource<?>> seenSources = new HashMap<>();
        for (AnalysisStepDeltaSource<?> source : deltaSources) {
            if (seenSources.containsKey(source.getIndexName())) {
                throw new TriggerCompilationException(
                        "Had duplicate delta source for index " + source.getIndexName() + " in class "
                                + analysisStepClass + ": " + seenSources.get(source.getIndexName()) + " and "
                                + source
                );
            }
            seenSources.put(source.getIndexName(), source);
        }
    }

    /** Validates that no two block parameters with different types have the same name */
    private void validateBlockParameters() throws TriggerCompilationException {
        // Names include the parameter object prefixes, so equal field names under different
        // prefixes do not clash.
        Map<String, AnalysisStepParameter> seenParameters = new HashMap<>();
        for (AnalysisStepParameter parameter : analysisStepParameters) {
            if (seenParameters.containsKey(parameter.getName())) {
                String duplicateParameterMessage = "Had duplicate block parameter with name " + parameter.getName()
                        + " in class " + analysisStepClass + ": " + seenParameters.get(parameter.getName()) + " and "
                        + parameter;
                // Generic type names are compared, so List<String> and List<Integer> count as
                // different types.
                String currentParameterType = parameter.getField().getGenericType().getTypeName();
                String existingParameterType = seenParameters.get(parameter.getName()).getField().getGenericType()
                        .getTypeName();
                if (!currentParameterType.equals(existingParameterType)) {
                    throw new TriggerCompilationException(duplicateParameterMessage);
                } else {
                    // Same name and same type is allowed: both fields receive one shared value.
                    LOGGER.info("{}. Since both parameters have the same type, the same value will be reused.", duplicateParameterMessage);
                }
            }
            seenParameters.put(parameter.getName(), parameter);
        }
    }

    /** Validates that a post-revision analysis step has no delta sources (because it is scheduled automatically) */
    private void validatePostRevisionAnalysisStep() throws TriggerCompilationException {
        // The class itself and its subclasses count as post-revision steps.
        if (!PostRevisionAnalysisStep.class.isAssignableFrom(analysisStepClass)) {
            // nothing to check here
            return;
        }

        if (!deltaSources.isEmpty()) {
            throw new TriggerCompilationException(
                    "Had delta sources " + deltaSources + " in class " + analysisStepClass
                            + ", but a post-revision analysis step is scheduled automatically and must not declare any delta source");
        }
    }

    /**
     * Returns the index access fields for in-block indices, organized by access mode.
     */
    public Map<EIndexAccessMode, List<AnalysisStepProjectIndexAccess<?>>> getIndexAccesses() {
        // The live internal maps and lists are returned, and callers' changes affect this object.
        return indexAccesses;
    }

    /**
     * Returns the index access fields for global indices, organized by their mode
     */
    public Map<EIndexAccessMode, List<AnalysisStepGlobalIndexAccess>> getGlobalIndexAccesses() {
        return globalIndexAccesses;
    }

    /**
     * Returns the fields for all declared branching layer accesses.
     */
    public List<AnalysisStepBranchingLayerAccess> getBranchingLayerAccesses() {
        return branchingLayerAccesses;
    }

    /**
     * Returns the delta sources linking indices to the fields which will receive
     * input deltas for that index.
     */
    public List<AnalysisStepDeltaSource<?>> getDeltaSources() {
        return deltaSources;
    }

    /** Returns the analysis step parameters */
    public List<AnalysisStepParameter> getAnalysisStepParameters() {
        return analysisStepParameters;
    }

    /**
     * Returns the methods triggered after parameter injection has taken place to
     * derive field values.
     */
    public List<AnalysisStepPostInjectionMethod> getPostInjectionMethods() {
        return postInjectionMethods;
    }

    /** Returns the full class name of the trigger that this object is initialized for. */
    public String getFullAnalysisStepClassName() {
        return analysisStepClass.getName();
    }

    public Optional<AnalysisStep> getSchedulingHints() {
        return Optional.ofNullable(analysisStepClass.getAnnotation(AnalysisStep.class));
    }

    public boolean isPreAnnouncingAnalysisStep() {
        // True for the class itself and for subclasses and implementors of the type.
        return IPreAnnouncingAnalysisStep.class.isAssignableFrom(analysisStepClass);
    }

    public boolean isChangePersister() {
        return ChangePersisterAnalysisStep.class.isAssignableFrom(analysisStepClass);
    }
}
