package org.solmerio.lib.simulink.types;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;

/**
 * Utility methods for Simulink data types given as strings: built-in numeric types ("double", "uint8", ...), fixed
 * point types ("fixdt(...)" or just "fixdt"), enumerations ("Enum: ..." or "enum"), buses ("Bus: ...") and the
 * special values "Unknown" and "NOT_CONNECTED".
 */
public final class SimulinkDataTypeUtils {

	/** The data type of blocks that inherit their output type automatically. */
	public static final String INHERIT_AUTO = "Inherit: auto";

	/** Matches fixed point types with explicit signedness, word length and fraction length or slope. */
	private static final Pattern FIXDT_PATTERN = Pattern
			.compile("fixdt\\(\\s*(\\d|true|false)\\s*,\\s*(\\d+)\\s*(?:,\\s*([^,)]+)\\s*)?(?:,.*)?\\)");

	/** Matches fixed point types that name a built-in type, e.g. fixdt('double'). */
	private static final Pattern FIXDT_BUILTIN_PATTERN = Pattern.compile("fixdt\\(\\s*'(\\w+)'\\s*\\)");

	private SimulinkDataTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the declared (unresolved) output data type of the block or {@code null} if it declares none. */
	public static @Nullable String getUnresolvedOutputDataType(SimulinkBlock block) {
		String dataType = block.getParameter("OutDataTypeStr");
		if (dataType == null) {
			return null;
		}
		return dataType.trim();
	}

	/** Returns whether the block's output data type is "Inherit: auto". */
	public static boolean usesInheritAuto(SimulinkBlock block) {
		return INHERIT_AUTO.equals(getUnresolvedOutputDataType(block));
	}

	/**
	 * Normalizes a declared data type: inherited types yield {@code null}, fixed point types "fixdt", enumerations
	 * "enum", built-in types their lower-case name; other types (buses, aliases) are returned trimmed.
	 */
	public static @Nullable String normalizeDataType(@Nullable String dataType) {
		if (dataType == null) {
			return null;
		}
		String trimmed = dataType.trim();
		if (trimmed.isEmpty() || trimmed.startsWith("Inherit")) {
			return null;
		}
		if (trimmed.startsWith("fixdt")) {
			return getRealDataTypeOfFixedDataType(trimmed, false);
		}
		if (trimmed.startsWith("Enum:")) {
			return "enum";
		}
		Optional<ENumericDataType> numericType = parseNumericType(trimmed);
		return numericType.map(ENumericDataType::getSimulinkName).orElse(trimmed);
	}

	/**
	 * Returns the built-in type equivalent to a fixed point type (e.g. "int16" for {@code fixdt(1,16,0)}). Other
	 * types are returned unchanged.
	 *
	 * @param keepSpecification
	 *            whether fixed point types without built-in equivalent are returned as written; otherwise they are
	 *            returned as "fixdt"
	 */
	public static String getRealDataTypeOfFixedDataType(String dataType, boolean keepSpecification) {
		String trimmed = dataType.trim();
		if (!trimmed.startsWith("fixdt")) {
			return trimmed;
		}
		Matcher builtIn = FIXDT_BUILTIN_PATTERN.matcher(trimmed);
		if (builtIn.matches() && parseNumericType(builtIn.group(1)).isPresent()) {
			return builtIn.group(1).toLowerCase(Locale.ROOT);
		}
		Matcher matcher = FIXDT_PATTERN.matcher(trimmed);
		if (matcher.matches() && (matcher.group(3) == null || matcher.group(3).trim().equals("0"))) {
			boolean signed = matcher.group(1).equals("1") || matcher.group(1).equals("true");
			int bits = Integer.parseInt(matcher.group(2));
			ENumericDataType type = ENumericDataType.integerType(bits, signed);
			if (type.getBits() == bits) {
				return type.getSimulinkName();
			}
		}
		if (keepSpecification) {
			return trimmed;
		}
		return "fixdt";
	}

	/** Parses a built-in numeric type name (case-insensitive). */
	private static Optional<ENumericDataType> parseNumericType(@Nullable String dataType) {
		if (dataType == null) {
			return Optional.empty();
		}
		for (ENumericDataType type : ENumericDataType.values()) {
			if (type.name().equalsIgnoreCase(dataType.trim())) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}

	/** Returns whether the type is a floating point type. */
	public static boolean isFloatingPointDataType(@Nullable String dataType) {
		return parseNumericType(dataType).map(ENumericDataType::isFloatingPoint).orElse(false);
	}

	/** Returns whether any of the types is a fixed point type. */
	public static boolean containsFixedPointDataTypes(Collection<String> dataTypes) {
		return dataTypes.stream().anyMatch(type -> type != null && type.startsWith("fixdt"));
	}

	/** Returns the floating point type with the largest range among the types, if there is any. */
	public static Optional<String> selectFloatingPointDataTypeWithLargestRange(Collection<String> dataTypes) {
		return dataTypes.stream().filter(SimulinkDataTypeUtils::isFloatingPointDataType)
				.max(SimulinkDataTypeUtils::compareRangeOfNumericDataTypes);
	}

	/**
	 * Compares the value ranges of two types: floating point types are larger than integer types, larger word
	 * lengths are larger. Types that are not built-in numeric types are smaller than all numeric types.
	 */
	public static int compareRangeOfNumericDataTypes(String first, String second) {
		return Integer.compare(rank(first), rank(second));
	}

	private static int rank(@Nullable String dataType) {
		Optional<ENumericDataType> type = parseNumericType(dataType);
		if (type.isEmpty()) {
			return -1;
		}
		return type.get().getBits() * 2 + (type.get().isFloatingPoint() ? 1000 : 0)
				+ (type.get().isSigned() ? 1 : 0);
	}

	/**
	 * Selects the type with the largest range. Floating point types win over fixed point types, which win over
	 * integer types. Without numeric types the first other type (in sorted order, ignoring "NOT_CONNECTED") is
	 * returned; {@code null} if there is none.
	 */
	public static @Nullable String selectDataTypeWithLargestRange(Collection<String> dataTypes) {
		Set<String> types = new TreeSet<>();
		for (String type : dataTypes) {
			if (type != null && !"NOT_CONNECTED".equals(type)) {
				types.add(type);
			}
		}
		Optional<String> floatingPoint = selectFloatingPointDataTypeWithLargestRange(types);
		if (floatingPoint.isPresent()) {
			return floatingPoint.get();
		}
		if (containsFixedPointDataTypes(types)) {
			return "fixdt";
		}
		Optional<String> numeric = types.stream().filter(type -> parseNumericType(type).isPresent())
				.max(Comparator.comparingInt(SimulinkDataTypeUtils::rank));
		if (numeric.isPresent()) {
			return numeric.get().toLowerCase(Locale.ROOT);
		}
		if (types.isEmpty()) {
			return null;
		}
		return types.iterator().next();
	}

	/** Returns the next larger type of the same signedness (e.g. "int16" for "int8"); other types unchanged. */
	public static String getDataTypeWithLargerRange(String dataType) {
		Optional<ENumericDataType> type = parseNumericType(dataType);
		if (type.isEmpty() || type.get().isFloatingPoint()) {
			return dataType;
		}
		if (type.get() == ENumericDataType.BOOLEAN) {
			return ENumericDataType.UINT8.getSimulinkName();
		}
		return ENumericDataType.integerType(Math.min(64, type.get().getBits() * 2), type.get().isSigned())
				.getSimulinkName();
	}

	/** Returns the integer types (including boolean) among the types. */
	public static Set<ENumericDataType> createEIntegerDataTypeSet(Collection<String> dataTypes) {
		Set<ENumericDataType> result = EnumSet.noneOf(ENumericDataType.class);
		for (String dataType : dataTypes) {
			parseNumericType(dataType).filter(ENumericDataType::isInteger).ifPresent(result::add);
		}
		return result;
	}

	/**
	 * Returns the smallest integer type that contains all values of the given integer types; mixing signed and
	 * unsigned types of the largest word length needs the next larger signed type.
	 */
	public static ENumericDataType getContainingDataType(Set<ENumericDataType> integerTypes) {
		int maxBits = 8;
		boolean anySigned = false;
		boolean unsignedAtMaxBits = false;
		for (ENumericDataType type : integerTypes) {
			maxBits = Math.max(maxBits, type.getBits());
			anySigned |= type.isSigned();
		}
		for (ENumericDataType type : integerTypes) {
			unsignedAtMaxBits |= !type.isSigned() && type.getBits() == maxBits && type != ENumericDataType.BOOLEAN;
		}
		if (anySigned && unsignedAtMaxBits) {
			return ENumericDataType.integerType(Math.min(64, maxBits * 2), true);
		}
		return ENumericDataType.integerType(maxBits, anySigned);
	}

	/** Returns the output type of a Product block that inherits its type via internal rule. */
	public static @Nullable String determineProductBlockOutputType(Collection<String> inputDataTypes) {
		return determineArithmeticOutputType(inputDataTypes);
	}

	/** Returns the output type of a Sum block that inherits its type via internal rule. */
	public static @Nullable String determineSumBlockOutputType(Collection<String> inputDataTypes) {
		return determineArithmeticOutputType(inputDataTypes);
	}

	private static @Nullable String determineArithmeticOutputType(Collection<String> inputDataTypes) {
		Set<ENumericDataType> integerTypes = createEIntegerDataTypeSet(inputDataTypes);
		if (selectFloatingPointDataTypeWithLargestRange(inputDataTypes).isPresent()
				|| containsFixedPointDataTypes(inputDataTypes) || integerTypes.isEmpty()) {
			return selectDataTypeWithLargestRange(inputDataTypes);
		}
		return getContainingDataType(integerTypes).getSimulinkName();
	}

	/**
	 * Returns the numbers of the input ports that carry data (not control signals): the control port of Switch
	 * blocks is the second, that of MultiPortSwitch blocks the first.
	 */
	public static Set<String> getInputDataPortNumbers(SimulinkBlock block) {
		Set<String> result = new HashSet<>();
		for (SimulinkInPort port : block.getInPorts()) {
			if (port.getIndex().matches("\\d+")) {
				result.add(port.getIndex());
			}
		}
		if (block.isOfType("Switch")) {
			result.remove("2");
		} else if (block.isOfType("MultiPortSwitch")) {
			result.remove("1");
		}
		return result;
	}

	/** Returns whether the block of the port takes its type from its successors (back propagation). */
	public static boolean isPortWithBackPropagation(@Nullable SimulinkPortBase port) {
		if (port == null) {
			return false;
		}
		SimulinkBlock block = port.getBlock();
		return usesInheritAuto(block)
				|| "Inherit: Inherit via back propagation".equals(getUnresolvedOutputDataType(block));
	}

	/**
	 * Resolves an alias type ("Simulink.AliasType" entries, following chains of aliases) to its base type using the
	 * dictionaries; empty if the type is no alias.
	 */
	public static Optional<String> resolveAliasDataType(String dataType, List<SimulinkDataDictionary> dictionaries) {
		String current = dataType.trim();
		Set<String> visited = new HashSet<>();
		Optional<String> result = Optional.empty();
		while (visited.add(current)) {
			Optional<String> baseType = findAliasBaseType(current, dictionaries);
			if (baseType.isEmpty()) {
				break;
			}
			current = baseType.get();
			result = Optional.of(current);
		}
		return result;
	}

	private static Optional<String> findAliasBaseType(String name, List<SimulinkDataDictionary> dictionaries) {
		for (SimulinkDataDictionary dictionary : dictionaries) {
			for (ISimulinkDataDictionaryEntry entry : dictionary.getEntries()) {
				if (entry.getName().equals(name) && "Simulink.AliasType".equals(entry.getEntryType())
						&& entry.getProperty("BaseType") != null) {
					return Optional.of(entry.getProperty("BaseType").trim());
				}
			}
		}
		return Optional.empty();
	}

}
