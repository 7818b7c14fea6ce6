/*
 * Loads two lookup tables from classpath resource directories when the class is initialized. For
 * each file, the file name without ".txt" is the module name, and the file's distinct lines are
 * its entries: classes for one table, packages for the other. Both tables are unmodifiable and
 * shared through public constants. Reading works both from a jar and from a plain directory.
 */
package eu.galriro.check.framework.typetracker.java;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class that holds information about Modules in Java.
 */
public class JavaPlatformModules {

    /**
     * Maps each module name to the classes listed for it in the module hierarchy resources.
     */
    public static final UnmodifiableMap<String, UnmodifiableSet<String>> MODULE_TO_IMPORTS = loadModuleFiles();

    /**
     * Maps each module name to the packages listed for it in the module hierarchy resources.
     */
    public static final UnmodifiableMap<String, UnmodifiableSet<String>> MODULE_TO_PACKAGES = loadModuleToPackagesFiles();

    /**
     * As compile-time constants, these paths already hold their values when the fields above are
     * initialized, even though they are declared after them.
     */
    private static final String MODULE_HIERARCHY_PATH = "/module-hierarchy";

    private static final String MODULE_HIERARCHY_PACKAGES_PATH = "/module-hierarchy-packages";

    private static UnmodifiableMap<String, UnmodifiableSet<String>> loadModuleFiles() {
        return loadFiles(MODULE_HIERARCHY_PATH);
    }

    private static UnmodifiableMap<String, UnmodifiableSet<String>> loadModuleToPackagesFiles() {
        return loadFiles(MODULE_HIERARCHY_PACKAGES_PATH);
    }

    private static UnmodifiableMap<String, UnmodifiableSet<String>> loadFiles(String moduleHierarchyPath) {
        try {
            Map<String, UnmodifiableSet<String>> moduleFiles = new HashMap<>();
            // The leading slash makes the path relative to the classpath root, and the URI scheme
            // tells whether the directory lies inside a jar.
            URI uri = TypeUsageResolver.class.getResource(moduleHierarchyPath).toURI();
            if ("jar".equals(uri.getScheme())) {
                // running from jar
                try (FileSystem fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap(), null)) {
                    // Inside a jar, the directory can only be listed through a zip file system
                    // opened on the jar URI. That file system is closed when this block ends, so
                    // all reading has to finish within it.
                    try (Stream<Path> list = Files.list(fileSystem.getPath(moduleHierarchyPath))) {
                        extractInModule(moduleFiles, list);
                    }
                }
            } else {
                // running from ide, normal file system
                try (Stream<Path> list = Files.list(Paths.get(uri))) {
                    extractInModule(moduleFiles, list);
                }
            }

            return CollectionUtils.asUnmodifiable(moduleFiles);
        } catch (URISyntaxException | IOException e) {
            // Read failures are rethrown as an AssertionError, which surfaces when the class is
            // first initialized.
            throw new AssertionError(e);
        }
    }

    private static void extractInModule(Map<String, UnmodifiableSet<String>> moduleFiles,
                                        Stream<Path> list)
            throws IOException {
        for (var it = list.iterator(); it.hasNext(); ) {
            Path file = it.next();
            // Each file is read in full, and the HashSet drops duplicate lines; a file named
            // "java.base.txt" becomes the key "java.base".
            moduleFiles.put(StringUtils.stripSuffix(file.getFileName().toString(), ".txt"),
                    CollectionUtils.asUnmodifiable(new HashSet<>(Files.readAllLines(file))));
        }
    }

}
