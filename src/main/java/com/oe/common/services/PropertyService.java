/*
 * Holds application settings from a properties file, loaded once in the constructor through a
 * Commons Configuration file builder and kept in memory. The getters and put work on that
 * in-memory configuration, and only save writes it back to the file the builder was given. The
 * typed getters parse the stored string and return the caller's default when it is missing or
 * unparsable.
 */
package com.oe.common.services;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyService implements IPropertyService {

    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);
    private Configuration config;
    private FileBasedConfigurationBuilder<FileBasedConfiguration> builder;

    public PropertyService(String path) {
        // A path that does not exist is replaced by client.properties under the working
        // directory's target/classes.
        if (!Files.exists(Paths.get(path))) {
            // when running from within Maven, for example
            path = System.getProperty("user.dir") + File.separator + "target/classes/client.properties";
        }
        Parameters params = new Parameters();
        // A file that cannot be loaded gives empty settings, which save writes to the path.
        builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class, null, true)
                .configure(params.properties().setFileName(path));
        quietLoad(path);
    }

    @Override
    public void save() {
        try {
            // Writes the in-memory settings, including every earlier put, to the file; a failure
            // is only logged, so callers get no signal.
            builder.save();
        }
        catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void quietLoad(String path) {
        try {
            // A load error is only logged here and is not rethrown to the constructor's caller.
            config = builder.getConfiguration();
        }
        catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean isValue(String key, String value) {
        String v = (String) config.getProperty(key);
        // A missing key gives false, and the comparison is case-sensitive.
        return v != null && v.equals(value);
    }

    @Override
    public boolean isTrue(String key) {
        // Only "true" in any letter case counts; a missing key parses as false.
        return Boolean.parseBoolean((String) config.getProperty(key));
    }

    @Override
    public void put(String key, String value) {
        // Changes memory only; the file changes when save is called.
        config.setProperty(key, value);
    }

    @Override
    public String get(String key) {
        return (String) config.getProperty(key);
    }

    @Override
    public String getOrDefault(String key, String def) {
        // A missing key returns def, while a key stored with an empty value returns the empty
        // string.
        return get(key) == null ? def : get(key);
    }

    @Override
    public int getOrDefault(String key, int def) {
        int value;
        try {
            // A missing key (null) or text such as "abc" makes parseInt throw, which yields def;
            // "42" yields 42.
            value = Integer.parseInt(get(key));
        }
        catch (Exception ex) {
            value = def;
        }

        return value;
    }

    @Override
    public double getOrDefault(String key, double def) {
        double value;
        try {
            // Same fallback as the int version: "1.5" gives 1.5, and "x" or a missing key gives
            // def.
            value = Double.parseDouble(get(key));
        }
        catch (Exception ex) {
            value = def;
        }

        return value;
    }

}
