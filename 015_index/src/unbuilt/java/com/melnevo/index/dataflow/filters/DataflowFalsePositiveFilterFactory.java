/*
 * Builds the false-positive filter list for one dataflow analysis run from the analysis type, the
 * source language and configuration flags. createFilters picks a builder by analysis type, and
 * each builder adds language-specific filters first, then filters used for every language, some
 * only when a config flag is set or a configured list is non-empty. Each call returns a new
 * ArrayList in insertion order. Division-by-zero and taint-graph analyses get an empty list, and
 * any other unhandled analysis type goes to an assertion failure.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnByAddressWriteWithoutOtherWriteFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnOutputParameterFilter;
import com.melnevo.index.dataflow.filters.c.DeadStoreOnPointerOrReferenceFilter;
import com.melnevo.index.dataflow.filters.c.NullPointerFindingOnStatementWithLambda;
import com.melnevo.index.dataflow.filters.c.NullUseInSizeofFilter;
import com.melnevo.index.dataflow.filters.c.ParameterUnusedAttributeFilter;
import com.melnevo.index.dataflow.filters.c.PragmaUnusedParameterFilter;
import com.melnevo.index.dataflow.filters.cpp.LockGuardUnusedVariableFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUnusedAnnotationFilter;
import com.melnevo.index.dataflow.filters.cpp.ParameterUsedInDisabledPreprocessorAlternativeFilter;
import com.melnevo.index.dataflow.filters.cs.CsAsyncMethodFilter;
import com.melnevo.index.dataflow.filters.cs.CsCallbackParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDelegateParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsDiscardVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEmptyDeclarationDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMethodArgumentLambdaDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMoqFrameworkOutParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsOutParameterFilter;
import com.melnevo.index.dataflow.filters.cs.CsOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsSwitchTypePatternDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTemplateMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsValueAssignedToVariableWithOutParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCastCheckDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCheckNullPointerFilter;
import com.melnevo.index.dataflow.filters.cs.MethodReturnTupleDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.StringConcatenationWithNullValue;
import com.melnevo.index.dataflow.filters.java.FinallyBlockNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.InstanceofNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.JavaDefaultMethodUnusedParameterFilter;
import com.melnevo.index.dataflow.filters.java.JavaMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaSuppressWarningsUnusedFilter;
import com.melnevo.index.dataflow.filters.java.JavaTemplateMethodDeadStoreFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Creates list of false positive filters for dataflow analyses based on issue type
 * and programming language. Selects appropriate filter implementations from available filters
 * according to {@link EDataflowAnalysis} and {@link ELanguage}.
 */
public class DataflowFalsePositiveFilterFactory {

    /** Create a list of false positive filters that can be applied depending on the issue type and programming language. */
    public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysisType, ELanguage language,
            DataflowConfigurationParameters config) {
        // A new list is made on each call, so a caller can add to or remove from the result
        // without affecting other calls.
        List<IFalsePositiveFilter> filters = new ArrayList<>();
        switch (analysisType) {
            case NULL_POINTER:
                addNullPointerFilters(language, config, filters);
                break;
            case DEAD_STORE:
                addDeadStoreFilters(language, config, filters);
                break;

            // Both cases share the break below, so these analyses return the empty list created
            // above.
            case DIVISION_BY_ZERO:
            case TAINT_GRAPH_GENERATOR:
                // for those ones we currently don't have any false positive filters
                break;
            default:
                // An analysis type with no case above lands here, for example a new enum constant
                // that was not added to this switch.
                CCSMAssert.fail("No filters configured for analysis " + analysisType.getClass());
        }
        return filters;
    }

    private static void addNullPointerFilters(ELanguage language, DataflowConfigurationParameters config,
                                              List<IFalsePositiveFilter> filters) {
        // Only the languages listed here get extra filters from this switch. Any other language,
        // for example ABAP, still gets the identifier-based, null-safe and three common filters
        // added after it.
        switch (language) {
            case CS:
                filters.add(new IsCheckNullPointerFilter());
                filters.add(new OutParameterInConditionFalsePositiveFilter());
                filters.add(new StringConcatenationWithNullValue());
                filters.add(new CsAsyncMethodFilter());
                break;
            case JAVA:
                filters.add(new InstanceofNullPointerFilter());
                break;
            // CPP and C have no statements, so they fall through to CPP_MS_CLI and all three share
            // one filter set.
            case CPP:
                // intended fall-through
            case C:
                // intended fall-through
            case CPP_MS_CLI:
                filters.add(new NullUseInSizeofFilter());
                filters.add(new NullPointerFindingOnStatementWithLambda());
                // The malloc filter is added only when the configuration asks to ignore malloc
                // assignments. Without that flag these languages get just the two filters above
                // from this switch.
                if (config.isIgnoreMallocAssignments()) {
                    filters.add(new MallocAssignmentFilter());
                }
                break;
            default:
                break;
        }
        // The identifier-based filter is built only from a non-empty configured list. With an
        // empty list no filter object is created at all.
        if (!config.getIdentifierBasedFilters().isEmpty()) {
            filters.add(new IdentifierBasedFalsePositiveFilter(config.getIdentifierBasedFilters()));
        }
        // The same rule applies to null-safe methods: the filter is added only when at least one
        // entry is configured.
        if (!config.getNullSafeMethodsFilters().isEmpty()) {
            filters.add(new NullSafeMethodsFalsePositiveFilter(config.getNullSafeMethodsFilters()));
        }
        // These three are added for every language, after any language-specific and configured
        // filters.
        filters.add(new NullCheckBeforeDereferenceFilter());
        filters.add(new FinallyBlockNullPointerFilter());
        filters.add(new AssignmentInConditionFalsePositiveFilter());
    }

    private static void addDeadStoreFilters(ELanguage language, DataflowConfigurationParameters config,
                                            List<IFalsePositiveFilter> filters) {
        // Unlike the null-pointer switch, ABAP gets its own dead-store filter here, while C# and
        // Java get their larger sets from helper methods.
        switch (language) {
            case ABAP:
                filters.add(new ReportWithFormsDeadStoreFilter());
                break;
            case CS:
                filters.addAll(createCsFilters(config));
                break;
            case JAVA:
                filters.addAll(createJavaFilters(config));
                break;
            // CPP and C fall through to CPP_MS_CLI, so all three get the same eight filters.
            case CPP:
                // intended fall-through
            case C:
                // intended fall-through
            case CPP_MS_CLI:
                filters.add(new DeadStoreOnPointerOrReferenceFilter());
                filters.add(new DeadStoreOnOutputParameterFilter());
                filters.add(new DeadStoreOnByAddressWriteWithoutOtherWriteFilter());
                filters.add(new ParameterUsedInDisabledPreprocessorAlternativeFilter());
                filters.add(new ParameterUnusedAttributeFilter());
                filters.add(new ParameterUnusedAnnotationFilter());
                filters.add(new LockGuardUnusedVariableFilter());
                filters.add(new PragmaUnusedParameterFilter());
                break;
            // Languages not listed above get no language-specific dead-store filters, only the
            // shared ones added below.
            default:
        }
        // C-like filters go to C, both C++ variants, Java and C#, but not ABAP. For JAVA the list
        // becomes the Java filters, then the four C-like filters, then the common filters below.
        if (EnumSet.of(ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.JAVA, ELanguage.CS)
                .contains(language)) {
            filters.addAll(createClikeFilters());
        }
        // Added for every language. It takes the configured trivial values, while the next three
        // filters take no configuration.
        filters.add(new TrivialValueDeadStoreFilter(config.getTrivialValues()));
        filters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
        filters.add(new TrivialVariableDefinitionDeadStoreFilter());
        filters.add(new VarReadInInfiniteLoopDeadStoreFilter());
        // The protected-method filter is added only when the configuration says to ignore
        // protected methods.
        if (config.isIgnoreProtectedMethods()) {
            filters.add(new ProtectedMethodDeadStoreFilter());
        }
        // The declaration filter is added only when assignments in declarations should be ignored.
        if (config.isIgnoreAssignmentInDeclaration()) {
            filters.add(new InitialVariableDeclarationDeadStoreFilter());
        }
    }

    /** Creates special filters for C-like languages */
    private static Collection<IFalsePositiveFilter> createClikeFilters() {
        // Takes no configuration, so every C-like language gets the same four filters in the same
        // order.
        List<IFalsePositiveFilter> filters = new ArrayList<>();
        filters.add(new PrefixSelfModificationDeadStoreFilter());
        filters.add(new MultipleSelfModificationDeadStoreFilter());
        filters.add(new ReadAfterAssignmentDeadStoreFilter());
        filters.add(new AssignmentInLambdaDeadStoreFilter());
        return filters;
    }

    private static Collection<IFalsePositiveFilter> createJavaFilters(DataflowConfigurationParameters config) {
        List<IFalsePositiveFilter> filters = new ArrayList<>();
        // The first four Java filters are always added, whatever the configuration.
        filters.add(new JavaMainMethodDeadStoreFilter());
        filters.add(new JavaOverwrittenMethodDeadStoreFilter());
        filters.add(new JavaSuppressWarningsUnusedFilter());
        filters.add(new JavaDefaultMethodUnusedParameterFilter());
        // The template-method filter is added only when unused static and private method
        // parameters are to be reported.
        if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
            filters.add(new JavaTemplateMethodDeadStoreFilter());
        }
        return filters;
    }

    private static Collection<IFalsePositiveFilter> createCsFilters(DataflowConfigurationParameters config) {
        // The sixteen C# filters below are always added, and the template-method filter after them
        // depends on configuration.
        List<IFalsePositiveFilter> filters = new ArrayList<>();
        filters.add(new OutRefParameterDeadStoreFilter());
        filters.add(new IsCastCheckDeadStoreFilter());
        filters.add(new MethodReturnTupleDeadStoreFilter());
        filters.add(new CsMainMethodDeadStoreFilter());
        filters.add(new CsOverwrittenMethodDeadStoreFilter());
        filters.add(new CsEventHandlerDeadStoreFilter());
        filters.add(new CsCallbackParameterFilter());
        filters.add(new CsDelegateParameterFilter());
        filters.add(new CsValueAssignedToVariableDeadStoreFilter());
        filters.add(new CsValueAssignedToVariableWithOutParameterDeadStoreFilter());
        filters.add(new CsDiscardVariableDeadStoreFilter());
        filters.add(new CsSwitchTypePatternDeadStoreFilter());
        filters.add(new CsEmptyDeclarationDeadStoreFilter());
        filters.add(new CsMethodArgumentLambdaDeadStoreFilter());
        filters.add(new CsMoqFrameworkOutParameterDeadStoreFilter());
        filters.add(new CsOutParameterFilter());
        // Same flag as in the Java builder: the C# template-method filter is added only when
        // unused static and private method parameters are reported.
        if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
            filters.add(new CsTemplateMethodDeadStoreFilter());
        }
        return filters;
    }
}
