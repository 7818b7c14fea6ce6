package com.melnevo.ide.intellij.util.ui;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.reflect.Reflection;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@link ResourceBundle}s per default provide a String based data access, that is not typed and
 * that should therefore be used in a encapsulated way.
 */
public class MessageBundles {

  /**
   * Bundles are cached per package name. Soft values let them be reclaimed under memory pressure
   * and loaded again on the next request.
   */
  private static final LoadingCache<String, ResourceBundle> RESOURCE_BUNDLE_CACHE =
      CacheBuilder.newBuilder().softValues().build(new CacheLoader<String, ResourceBundle>() {
        @Override
        public ResourceBundle load(@NonNull String packageNameOfClassInitializingBundle) {
          // A caller in package a.b loads the bundle named a.b.bundle.
          return ResourceBundle
              .getBundle(packageNameOfClassInitializingBundle + ".bundle");
        }
      });

  /**
   * Retrieves a translatable String out of the {@code bundle} resource in the package of the
   * caller, that will optionally be formatted by the given arguments.
   *
   * @param caller    the {@link Class} of the caller, whose package determines the resource
   *                  bundle
   * @param key       This parameter is enforced to start with the <b>simple name</b> of the
   *                  supplied {@code caller}'s top-level class
   * @param arguments set of arguments to put into place holders in the given i18n key.
   */
  public static String getMessage(Class<?> caller, String key,
      Object... arguments) {
    // Nested and anonymous classes use their outermost class's name. For example, a caller
    // Outer.Inner must use keys starting with "Outer.".
    String bundleName = getTopLevelClass(caller).getSimpleName();
    Preconditions.checkArgument(key.startsWith(bundleName + "."),
        String.format("\"%s\" is a violation to our naming convention!" +
            " The key must start with \"%s\"", key, bundleName));
    // MessageFormat runs even with no arguments, so single quotes in bundle values act as quoting
    // and must be doubled to show up.
    return MessageFormat.format(getValue(caller, key), arguments);
  }

  private static Class<?> getTopLevelClass(Class<?> callerClass) {
    Class<?> baseClass = callerClass;
    Class<?> ownerClass = baseClass.getEnclosingClass();
    while (ownerClass != null) {
      baseClass = ownerClass;
      ownerClass = baseClass.getEnclosingClass();
    }
    return baseClass;
  }

  private static String getValue(Class<?> callerClass, String key) {
    String bundlePath = Reflection.getPackageName(callerClass);
    try {
      ResourceBundle resourceBundle = RESOURCE_BUNDLE_CACHE.get(bundlePath);
      return resourceBundle.getString(key);
    } catch (ExecutionException | MissingResourceException e) {
      // Lookup failures caught here are rethrown naming both the key and the bundle.
      throw new IllegalArgumentException(
          String.format("Key \"%s\" could not be found in ResourceBundle \"%s.bundle\"", key,
              bundlePath), e);
    }
  }
}
