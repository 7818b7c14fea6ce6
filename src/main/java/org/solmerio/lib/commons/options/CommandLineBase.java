package org.solmerio.lib.commons.options;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Base class for programs with command line options, which are handled by methods annotated with {@link Option}.
 * "--help" or "-h" prints the usage.
 *
 * @param <X>
 *            the exception {@link #run()} may throw.
 */
public abstract class CommandLineBase<X extends Exception> {

	/** Runs the program after the options have been handled. */
	protected abstract void run() throws X;

	/**
	 * Creates the program, handles the command line options and runs it. Invalid options are reported with the usage
	 * on standard error and end the JVM with exit code 1.
	 */
	public static <X extends Exception> void execute(Supplier<? extends CommandLineBase<X>> factory, String[] args)
			throws X {
		CommandLineBase<X> program = factory.get();
		if (!program.initFromCommandLine(args)) {
			System.exit(1);
		}
		program.run();
	}

	/** Prints the message to standard output. */
	public static void printInfo(String message) {
		System.out.println(message);
	}

	/**
	 * Handles the command line options by calling the annotated methods.
	 *
	 * @return whether the options were valid and the program should run (false also after printing the usage on
	 *         request).
	 */
	public boolean initFromCommandLine(String[] args) {
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("--help") || args[i].equals("-h")) {
					printUsage(System.out);
					return false;
				}
				i = handleOption(args, i);
			}
			return true;
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			printUsage(System.err);
			return false;
		}
	}

	/** Handles the option at the index and returns the index of its last argument. */
	private int handleOption(String[] args, int index) {
		String arg = args[index];
		String inlineValue = null;
		String name = arg;
		if (arg.startsWith("--") && arg.contains("=")) {
			name = arg.substring(0, arg.indexOf('='));
			inlineValue = arg.substring(arg.indexOf('=') + 1);
		}
		Method method = findOptionMethod(name);
		if (method == null) {
			throw new IllegalArgumentException("Unknown option: " + arg);
		}
		if (method.getParameterCount() == 0) {
			invoke(method, null);
			return index;
		}
		if (inlineValue != null) {
			invoke(method, inlineValue);
			return index;
		}
		if (index + 1 >= args.length || isOption(args[index + 1])) {
			throw new IllegalArgumentException("Missing argument for option " + arg);
		}
		int last = index + 1;
		invoke(method, args[last]);
		if (method.getAnnotation(Option.class).greedy()) {
			while (last + 1 < args.length && !isOption(args[last + 1])) {
				invoke(method, args[++last]);
			}
		}
		return last;
	}

	private static boolean isOption(String arg) {
		return arg.startsWith("-") && arg.length() > 1;
	}

	/** Returns the method handling the option given as "--long-name" or "-s", or null. */
	private @Nullable Method findOptionMethod(String name) {
		for (Method method : getOptionMethods()) {
			Option option = method.getAnnotation(Option.class);
			if (name.equals("--" + option.longName()) || option.shortName() != 0 && name.equals("-" + option.shortName())) {
				return method;
			}
		}
		return null;
	}

	private List<Method> getOptionMethods() {
		List<Method> methods = new ArrayList<>();
		for (Method method : getClass().getMethods()) {
			if (method.isAnnotationPresent(Option.class)) {
				methods.add(method);
			}
		}
		methods.sort(Comparator.comparing(method -> method.getAnnotation(Option.class).longName()));
		return methods;
	}

	private void invoke(Method method, @Nullable String value) {
		try {
			if (value == null) {
				method.invoke(this);
			} else {
				method.invoke(this, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Option method must be public: " + method, e);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IllegalArgumentException cause) {
				throw cause;
			}
			throw new IllegalArgumentException("Option " + method.getAnnotation(Option.class).longName()
					+ " failed: " + e.getCause().getMessage(), e.getCause());
		}
	}

	/** Prints the available options. */
	private void printUsage(PrintStream out) {
		out.println("Usage: " + getClass().getSimpleName() + " [options]");
		for (Method method : getOptionMethods()) {
			Option option = method.getAnnotation(Option.class);
			String shortName = option.shortName() == 0 ? "    " : "-" + option.shortName() + ", ";
			String argument = method.getParameterCount() == 0 ? "" : option.greedy() ? " <value>..." : " <value>";
			out.println("  " + shortName + "--" + option.longName() + argument);
			out.println("        " + option.description());
		}
	}
}
