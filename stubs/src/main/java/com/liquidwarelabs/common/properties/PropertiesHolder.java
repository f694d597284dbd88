/*
 * Stand-in for the com.liquidwarelabs properties support: reads a properties file by its path.
 */
package com.liquidwarelabs.common.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PropertiesHolder {

    /**
     * The file's properties, or null when the file is missing.
     */
    public Properties getProperties(String path) {
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + path, e);
        }
        return properties;
    }
}
