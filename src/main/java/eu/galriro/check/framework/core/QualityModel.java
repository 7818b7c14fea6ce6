package eu.galriro.check.framework.core;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Class containing some constants representing the groups and categories of the
 * default quality model.
 */
public class QualityModel {

	/** This class contains all the constants for the categories of the quality model. */
	public static class Categories {

		/**
		 * These values are display names of quality model categories; changing one changes what is
		 * matched or shown, not just the constant.
		 */
		public static final String ARCHITECTURE = "Architecture";

		public static final String COMPREHENSIBILITY = "Comprehensibility";

		public static final String CORRECTNESS = "Correctness";

		public static final String DOCUMENTATION = "Documentation";

		public static final String REDUNDANCY = "Redundancy";

		public static final String STRUCTURE = "Structure";

		public static final String TESTING = "Testing";

		public static final String ERROR_HANDLING = "Error Handling";

		public static final String EFFICIENCY = "Efficiency";

		public static final String SECURITY = "Security";
	}

	/** This class contains all the constants for the used check groups. */
	public static class Groups {

		/** Assesses conformance to the allowed dependencies defined in an architecture specification. */
		public static final String ARCHITECTURE_CONFORMANCE = "Architecture Conformance";

		/** Architectural code review checks violating one or more architectural rules. */
		public static final String ARCHITECTURE_VIOLATION = "Architecture Violation";

		/**
		 * As with all group names, the string itself is the identifier, so renaming it breaks
		 * matching against existing configurations.
		 */
		public static final String ASSERTIONS = "Assertions";

		/** Code review checks violating one or more conventions for good code. */
		public static final String BAD_PRACTICE = "Bad Practice";

		/** This detects code duplication (= continuous clones) within and among source code artifacts. */
		public static final String CODE_CLONES = "Code Clones";

		/** Code review checks. */
		public static final String CODE_REVIEW = "Code review";

		/** Assesses if comments are complete for all functions, methods and classes. */
		public static final String COMMENT_COMPLETENESS = "Comment Completeness";

		/** Assesses comments which are too short (length below a threshold). */
		public static final String COMMENT_QUALITY = "Comment Quality";

		/** Detects compiler-specific syntax and API usages that would prevent compiling on particular platforms. */
		public static final String COMPATIBILITY = "Compatibility";

		/**
		 * These are checks which aim to restrict non-trivial constructs.
		 */
		public static final String COMPLEXITY = "Complexity";

		/** Code review checks about critical and suspicious statements. */
		public static final String CRITICAL_AND_SUSPICIOUS_STATEMENTS = "Critical and Suspicious Statements";

		/** Assesses the cyclomatic complexity for functions, methods and classes. */
		public static final String CYCLOMATIC_COMPLEXITY = "Cyclomatic Complexity";

		/** Code review checks violating particular design best practice rules. */
		public static final String DESIGN_FLAWS = "Design Flaws";

		/** Assesses usages of tests which are temporarily disabled for specific test frameworks. */
		public static final String DISABLED_TESTS = "Disabled Tests";

		/** Discouraged code review checks which bundle criticized APIs. */
		public static final String DISCOURAGED_APIS = "Discouraged APIs";

		/** Checks for error-prone coding practices. */
		public static final String ERROR_PRONE_PRACTICES = "Error-prone Practices";

		/** Code review checks about exception handling. */
		public static final String EXCEPTION_HANDLING = "Exception Handling";

		/** Assesses the size of a file. */
		public static final String FILE_SIZE = "File Size";

		/** Code review checks violating formatting best practice rules. */
		public static final String FORMATTING = "Formatting";

		/** Assesses function usages which imprecisely process data structures. */
		public static final String IMPRECISE_HANDLING = "Imprecise Handling";

		/** Assesses libraries required by a model via library links. */
		public static final String LIBRARY_LINKS = "Library Links";

		/**
		 * The text is case-sensitive; "Code review" in CODE_REVIEW uses lower-case "review",
		 * unlike the other names.
		 */
		public static final String LOOPS = "Loops";

		/** Assesses internal functions, i.e., functions contained in Matlab functions blocks. */
		public static final String MATLAB_FUNCTIONS = "MATLAB Functions";

		/**
		 * These are checks for Simulink models, which aim to keep a model's height or
		 * width within a certain limit - large models are hard to comprehend.
		 */
		public static final String MAXIMUM_BLOCKS_IN_SUBSYSTEM = "Maximum Blocks in Subsystem";

		/** Assesses the length of a procedure, function or method. */
		public static final String METHOD_LENGTH = "Method Length";

		/**
		 * This detects Simulink models which are clones (or continuous subparts) of other models.
		 */
		public static final String MODEL_CLONES = "Model Clones";

		/** These are checks for Simulink models, which assess the model nesting depth. */
		public static final String MODEL_NESTING_DEPTH = "Model Nesting Depth";

		/**
		 * Assesses source code elements which indicate that they are not up-to-date
		 * (e.g. use of deprecated code).
		 */
		public static final String MODERNIZATION = "Modernization";

		/** Naming convention checks. */
		public static final String NAMING = "Naming";

		/** These are checks which assess nesting depth. */
		public static final String NESTING_DEPTH = "Nesting Depth";

		/** These are checks which target performance aspects. */
		public static final String PERFORMANCE = "Performance";

		/** Checks for potential injections. */
		public static final String POTENTIAL_INJECTION = "Potential Injection";

		/** Potential or actual bugs, problems and errors, which are detected by code review checks. */
		public static final String POSSIBLE_BUGS = "Possible Bugs";

		/** These are checks which assess usages of S-Functions. */
		public static final String S_FUNCTIONS = "S-Functions";

		public static final String SECURITY = "Security";

		/**
		 * This detects Simulink models which capture the same specification as others.
		 */
		public static final String SPECIFICATION_CLONES = "Specification Clones";

		/** These are checks which target states present in Stateflow charts. */
		public static final String STATEFLOW_CHARTS = "Stateflow Charts";

		/**
		 * This group contains checks for subsystems within Simulink models, i.e.,
		 * subsystems blocks and atomic subsystems.
		 */
		public static final String SUBSYSTEMS = "Subsystems";

		/**
		 * Group names must stay unique, since distinct checks are grouped by this string.
		 */
		public static final String TAINT_GRAPH_GENERATION = "Taint Graph Generation";

		public static final String TAINT_PROPAGATION = "Taint Propagation";

		public static final String TASK_TAGS = "Task Tags";

		public static final String TEST_COVERAGE = "Test Coverage";

		public static final String TEST_SMELLS = "Test Smells";

		/** Assesses code that is not reachable by any visible interface of a project. */
		public static final String UNUSED_CODE = "Unused Code";

		/** Assesses if the compiled binary exceeds a given size. */
		public static final String BINARY_SIZE = "Binary Size";
	}

	/** Categories of the quality model as values. */
	public enum ECategory {

		/** See {@link Categories#ARCHITECTURE}. */
		ARCHITECTURE(Categories.ARCHITECTURE),

		/** See {@link Categories#COMPREHENSIBILITY}. */
		COMPREHENSIBILITY(Categories.COMPREHENSIBILITY),

		/** See {@link Categories#CORRECTNESS}. */
		CORRECTNESS(Categories.CORRECTNESS),

		/** See {@link Categories#DOCUMENTATION}. */
		DOCUMENTATION(Categories.DOCUMENTATION),

		/** See {@link Categories#EFFICIENCY}. */
		EFFICIENCY(Categories.EFFICIENCY),

		/** See {@link Categories#ERROR_HANDLING}. */
		ERROR_HANDLING(Categories.ERROR_HANDLING),

		/** See {@link Categories#REDUNDANCY}. */
		REDUNDANCY(Categories.REDUNDANCY),

		/** See {@link Categories#SECURITY}. */
		SECURITY(Categories.SECURITY),

		/** See {@link Categories#STRUCTURE}. */
		STRUCTURE(Categories.STRUCTURE),

		/** See {@link Categories#TESTING}. */
		TESTING(Categories.TESTING);

		private final String name;

		ECategory(String name) {
			this.name = name;
		}

		/** Returns the display name of the category. */
		public String getName() {
			return name;
		}
	}

	/** Check groups of the quality model as values. */
	public enum EGroup {

		/** See {@link Groups#ARCHITECTURE_CONFORMANCE}. */
		ARCHITECTURE_CONFORMANCE(Groups.ARCHITECTURE_CONFORMANCE, ECategory.ARCHITECTURE),

		/** See {@link Groups#BAD_PRACTICE}. */
		BAD_PRACTICE(Groups.BAD_PRACTICE, ECategory.COMPREHENSIBILITY),

		/** See {@link Groups#BINARY_SIZE}. */
		BINARY_SIZE(Groups.BINARY_SIZE, ECategory.EFFICIENCY),

		/** See {@link Groups#CODE_CLONES}. */
		CODE_CLONES(Groups.CODE_CLONES, ECategory.REDUNDANCY),

		/** See {@link Groups#CODE_REVIEW}; the group belongs to no single category. */
		CODE_REVIEW(Groups.CODE_REVIEW, null),

		/** See {@link Groups#COMMENT_COMPLETENESS}. */
		COMMENT_COMPLETENESS(Groups.COMMENT_COMPLETENESS, ECategory.DOCUMENTATION),

		/** Paths built from untrusted input. */
		DIRECTORY_TRAVERSAL("Directory Traversal", ECategory.SECURITY),

		/** See {@link Groups#FILE_SIZE}. */
		FILE_SIZE(Groups.FILE_SIZE, ECategory.STRUCTURE),

		/** See {@link Groups#LIBRARY_LINKS}. */
		LIBRARY_LINKS(Groups.LIBRARY_LINKS, ECategory.STRUCTURE),

		/** See {@link Groups#LOOPS}. */
		LOOPS(Groups.LOOPS, ECategory.STRUCTURE),

		/** See {@link Groups#MATLAB_FUNCTIONS}. */
		MATLAB_FUNCTIONS(Groups.MATLAB_FUNCTIONS, ECategory.STRUCTURE),

		/** See {@link Groups#MAXIMUM_BLOCKS_IN_SUBSYSTEM}. */
		MAXIMUM_BLOCKS_IN_SUBSYSTEM(Groups.MAXIMUM_BLOCKS_IN_SUBSYSTEM, ECategory.STRUCTURE),

		/** See {@link Groups#METHOD_LENGTH}. */
		METHOD_LENGTH(Groups.METHOD_LENGTH, ECategory.STRUCTURE),

		/** See {@link Groups#MODEL_CLONES}. */
		MODEL_CLONES(Groups.MODEL_CLONES, ECategory.REDUNDANCY),

		/** See {@link Groups#MODEL_NESTING_DEPTH}. */
		MODEL_NESTING_DEPTH(Groups.MODEL_NESTING_DEPTH, ECategory.STRUCTURE),

		/** See {@link Groups#NAMING}. */
		NAMING(Groups.NAMING, ECategory.COMPREHENSIBILITY),

		/** See {@link Groups#NESTING_DEPTH}. */
		NESTING_DEPTH(Groups.NESTING_DEPTH, ECategory.STRUCTURE),

		/** See {@link Groups#POTENTIAL_INJECTION}. */
		POTENTIAL_INJECTION(Groups.POTENTIAL_INJECTION, ECategory.SECURITY),

		/** See {@link Groups#S_FUNCTIONS}. */
		S_FUNCTIONS(Groups.S_FUNCTIONS, ECategory.STRUCTURE),

		/** See {@link Groups#SPECIFICATION_CLONES}. */
		SPECIFICATION_CLONES(Groups.SPECIFICATION_CLONES, ECategory.REDUNDANCY),

		/** See {@link Groups#STATEFLOW_CHARTS}. */
		STATEFLOW_CHARTS(Groups.STATEFLOW_CHARTS, ECategory.STRUCTURE),

		/** See {@link Groups#SUBSYSTEMS}. */
		SUBSYSTEMS(Groups.SUBSYSTEMS, ECategory.STRUCTURE),

		/** See {@link Groups#TEST_COVERAGE}. */
		TEST_COVERAGE(Groups.TEST_COVERAGE, ECategory.TESTING);

		private final String name;

		private final @Nullable ECategory category;

		EGroup(String name, @Nullable ECategory category) {
			this.name = name;
			this.category = category;
		}

		/** Returns the display name of the group. */
		public String getName() {
			return name;
		}

		/** Returns the category (quality indicator) the group belongs to, if it belongs to a single one. */
		public Optional<ECategory> getCategory() {
			return Optional.ofNullable(category);
		}
	}
}
