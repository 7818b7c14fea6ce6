package eu.galriro.check.framework.preprocessor.c;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A compilation target as given by a target triple such as {@code x86_64-pc-linux-gnu}:
 * architecture, vendor, operating system and optionally environment and object format.
 */
public final class TargetTriple {

	private final Architecture architecture;

	private final Vendor vendor;

	private final OperatingSystem os;

	private final @Nullable Environment environment;

	private final @Nullable ObjectFormat objectFormat;

	private TargetTriple(Architecture architecture, Vendor vendor, OperatingSystem os,
			@Nullable Environment environment, @Nullable ObjectFormat objectFormat) {
		this.architecture = architecture;
		this.vendor = vendor;
		this.os = os;
		this.environment = environment;
		this.objectFormat = objectFormat;
	}

	/**
	 * Parses a triple of the form {@code <arch>-<vendor>-<os>[-<environment>[-<object format>]]}; the vendor may
	 * be left out ({@code x86_64-linux-gnu}). Returns empty if the text has fewer than two parts.
	 */
	public static Optional<TargetTriple> fromString(@Nullable String text) {
		if (text == null || text.isBlank()) {
			return Optional.empty();
		}
		String[] parts = text.strip().toLowerCase(Locale.ROOT).split("-");
		if (parts.length < 2) {
			return Optional.empty();
		}
		Architecture architecture = Architecture.fromString(parts[0]);
		int next = 1;
		Vendor vendor = Vendor.fromString(parts[1]);
		boolean vendorGiven = vendor != Vendor.UNKNOWN || parts[1].equals("unknown")
				|| parts.length > 2 && OperatingSystem.fromString(parts[1]) == OperatingSystem.UNKNOWN;
		if (vendorGiven) {
			next = 2;
		} else {
			vendor = Vendor.UNKNOWN;
		}
		OperatingSystem os = next < parts.length ? OperatingSystem.fromString(parts[next]) : OperatingSystem.UNKNOWN;
		Environment environment = next + 1 < parts.length ? Environment.fromString(parts[next + 1]) : null;
		ObjectFormat objectFormat = next + 2 < parts.length ? ObjectFormat.fromString(parts[next + 2]) : null;
		return Optional.of(new TargetTriple(architecture, vendor, os, environment, objectFormat));
	}

	/** Returns the architecture. */
	public Architecture getArchitecture() {
		return architecture;
	}

	/** Returns the vendor. */
	public Vendor getVendor() {
		return vendor;
	}

	/** Returns the operating system. */
	public OperatingSystem getOs() {
		return os;
	}

	/** Returns the environment, or null if the triple has none. */
	public @Nullable Environment getEnvironment() {
		return environment;
	}

	/** Returns the object format, or null if the triple has none. */
	public @Nullable ObjectFormat getObjectFormat() {
		return objectFormat;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(architecture + "-" + vendor + "-" + os);
		if (environment != null) {
			builder.append('-').append(environment);
		}
		if (objectFormat != null) {
			builder.append('-').append(objectFormat);
		}
		return builder.toString();
	}

	/** Returns the first value whose names contain the text (or, if prefix is set, start it), else the default. */
	private static <E extends Enum<E>> E lookup(E[] values, String text, E defaultValue,
			java.util.function.Function<E, String[]> names, boolean prefix) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (E value : values) {
			for (String name : names.apply(value)) {
				if (prefix ? lower.startsWith(name) : lower.equals(name)) {
					return value;
				}
			}
		}
		return defaultValue;
	}

	/** Architectures. */
	public enum Architecture {

		/** x86-64. */
		X86_64("x86_64", "amd64", "x64"),
		/** 32-bit x86. */
		X86("i386", "i486", "i586", "i686", "x86"),
		/** 64-bit ARM (big-endian). */
		AARCH64_BE("aarch64_be"),
		/** 64-bit ARM with 32-bit pointers. */
		AARCH64_32("aarch64_32", "arm64_32"),
		/** 64-bit ARM. */
		AARCH64("aarch64", "arm64"),
		/** 32-bit ARM (big-endian). */
		ARMEB("armeb"),
		/** 32-bit ARM. */
		ARM("arm", "armv7", "armv7a", "armv7l", "armv6", "armv8"),
		/** Thumb (big-endian). */
		THUMBEB("thumbeb"),
		/** Thumb. */
		THUMB("thumb", "thumbv7", "thumbv7m", "thumbv7em", "thumbv6m", "thumbv8m"),
		/** AVR. */
		AVR("avr"),
		/** 64-bit MIPS. */
		MIPS64("mips64", "mips64el"),
		/** MIPS (little-endian). */
		MIPSEL("mipsel"),
		/** MIPS. */
		MIPS("mips"),
		/** 64-bit PowerPC (little-endian). */
		PPC64LE("powerpc64le", "ppc64le"),
		/** 64-bit PowerPC. */
		PPC64("powerpc64", "ppc64"),
		/** PowerPC (little-endian). */
		PPCLE("powerpcle", "ppcle"),
		/** PowerPC. */
		PPC("powerpc", "ppc"),
		/** 32-bit RISC-V. */
		RISCV32("riscv32"),
		/** 64-bit RISC-V. */
		RISCV64("riscv64"),
		/** 64-bit SPARC. */
		SPARCV9("sparcv9", "sparc64"),
		/** SPARC. */
		SPARC("sparc"),
		/** WebAssembly. */
		WASM32("wasm32"),
		/** Unknown. */
		UNKNOWN("unknown");

		private final String[] names;

		Architecture(String... names) {
			this.names = names;
		}

		/** Returns the names of the architecture, the canonical one first. */
		public String[] getNames() {
			return names.clone();
		}

		/** Returns the architecture with the name, or {@link #UNKNOWN}. */
		public static Architecture fromString(String name) {
			return lookup(values(), name, UNKNOWN, value -> value.names, false);
		}

		@Override
		public String toString() {
			return names[0];
		}
	}

	/** Vendors. */
	public enum Vendor {

		/** PC. */
		PC("pc"),
		/** Apple. */
		APPLE("apple"),
		/** IBM. */
		IBM("ibm"),
		/** Unknown. */
		UNKNOWN("unknown");

		private final String[] names;

		Vendor(String... names) {
			this.names = names;
		}

		/** Returns the vendor with the name, or {@link #UNKNOWN}. */
		public static Vendor fromString(String name) {
			return lookup(values(), name, UNKNOWN, value -> value.names, false);
		}

		@Override
		public String toString() {
			return names[0];
		}
	}

	/** Operating systems; versions after the name (e.g. "macosx10.15") are accepted. */
	public enum OperatingSystem {

		/** Linux. */
		LINUX("linux"),
		/** macOS. */
		MACOSX("macosx", "macos"),
		/** Darwin. */
		DARWIN("darwin"),
		/** iOS. */
		IOS("ios"),
		/** Windows. */
		WIN32("win32", "windows", "mingw32", "cygwin"),
		/** FreeBSD. */
		FREEBSD("freebsd"),
		/** No operating system. */
		NONE("none"),
		/** Unknown. */
		UNKNOWN("unknown");

		private final String[] names;

		OperatingSystem(String... names) {
			this.names = names;
		}

		/** Returns the names of the operating system, the canonical one first. */
		public String[] getNames() {
			return names.clone();
		}

		/** Returns whether this is Windows. */
		public boolean isWindows() {
			return this == WIN32;
		}

		/** Returns whether this is one of Apple's Darwin-based systems (Darwin, macOS, iOS). */
		public boolean isDarwin() {
			return this == DARWIN || this == MACOSX || this == IOS;
		}

		/** Returns whether this is a Unix-like system (Linux, FreeBSD or a Darwin-based one). */
		public boolean isUnixLike() {
			return this == LINUX || this == FREEBSD || isDarwin();
		}

		/** Returns the operating system with the name, or {@link #UNKNOWN}. */
		public static OperatingSystem fromString(String name) {
			return lookup(values(), name, UNKNOWN, value -> value.names, true);
		}

		@Override
		public String toString() {
			return names[0];
		}
	}

	/** Environments (ABIs); versions after the name (e.g. "android21") are accepted. */
	public enum Environment {

		/** GNU with hard-float EABI. */
		GNUEABIHF("gnueabihf"),
		/** GNU with EABI. */
		GNUEABI("gnueabi"),
		/** GNU. */
		GNU("gnu"),
		/** Hard-float EABI. */
		EABIHF("eabihf"),
		/** EABI. */
		EABI("eabi"),
		/** Android. */
		ANDROID("android"),
		/** musl. */
		MUSL("musl"),
		/** MSVC. */
		MSVC("msvc"),
		/** Itanium C++ ABI on Windows. */
		ITANIUM("itanium"),
		/** Cygnus. */
		CYGNUS("cygnus"),
		/** Simulator. */
		SIMULATOR("simulator"),
		/** Web browser. */
		BROWSER("browser"),
		/** Unknown. */
		UNKNOWN("unknown");

		private final String[] names;

		Environment(String... names) {
			this.names = names;
		}

		/** Returns the environment with the name, or {@link #UNKNOWN}. */
		public static Environment fromString(String name) {
			return lookup(values(), name, UNKNOWN, value -> value.names, true);
		}

		@Override
		public String toString() {
			return names[0];
		}
	}

	/** Object file formats. */
	public enum ObjectFormat {

		/** ELF. */
		ELF("elf"),
		/** COFF. */
		COFF("coff"),
		/** Mach-O. */
		MACHO("macho"),
		/** WebAssembly. */
		WASM("wasm"),
		/** Unknown. */
		UNKNOWN("unknown");

		private final String[] names;

		ObjectFormat(String... names) {
			this.names = names;
		}

		/** Returns the object format with the name, or {@link #UNKNOWN}. */
		public static ObjectFormat fromString(String name) {
			return lookup(values(), name, UNKNOWN, value -> value.names, false);
		}

		@Override
		public String toString() {
			return names[0];
		}
	}
}
