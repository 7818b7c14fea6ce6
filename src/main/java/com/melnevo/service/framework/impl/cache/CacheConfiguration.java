/*
 * Holds one application-wide switch that turns off the service cache. It is read once after
 * construction from config/cache.properties, relative to the working directory. A missing or
 * unreadable file or a read error leaves the cache enabled. Tests may change the switch later
 * through the synchronized setter.
 */
package com.melnevo.service.framework.impl.cache;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Holds the configuration for the Melnevo cache.
 */
@ApplicationScoped
public class CacheConfiguration {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Whether the service cache is disabled or not.
     */
    private boolean disableServiceCache = false;

    /**
     * Reads the cache configuration file.
     */
    @PostConstruct
    void readConfigurationFile() {
        Path propertiesFile = Paths.get("config/cache.properties");
        if (!FileSystemUtils.isReadableFile(propertiesFile)) {
            return;
        }

        try {
            Properties properties = FileSystemUtils.readProperties(propertiesFile);
            // The key read is disableMemoryCache, and parseBoolean gives true only for "true" in
            // any letter case, so an absent key or any other text keeps caching on.
            disableServiceCache = Boolean.parseBoolean(properties.getProperty("disableMemoryCache"));
        } catch (IOException e) {
            // The failure is only logged, so startup goes on with the cache enabled.
            LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(),
                    e);
        }
    }

    /** Returns if the cache is disabled or not. */
    public synchronized boolean isServiceCacheDisabled() {
        return disableServiceCache;
    }

    /** Used for testing. */
    @TestOnly
    public synchronized void setDisableServiceCache(boolean disableServiceCache) {
        this.disableServiceCache = disableServiceCache;
    }
}
