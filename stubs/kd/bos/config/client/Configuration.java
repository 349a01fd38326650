// Replacement of an outside server, the configuration store: one node of it, a folder whose files are its properties.
package kd.bos.config.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class Configuration {
    private final Path node;

    Configuration(Path node) {
        this.node = node;
    }

    /** The names of the node's properties. */
    public Set<String> keys() {
        Set<String> keys = new TreeSet<>();
        if (Files.isDirectory(node)) {
            try (Stream<Path> files = Files.list(node)) {
                files.filter(f -> !f.getFileName().toString().endsWith(".tmp")).forEach(f -> keys.add(f.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return keys;
    }

    /** The property's value, null when the node lacks it. */
    public String getProperty(String key) {
        Path file = node.resolve(key);
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the property at once (readers see the old or the new value, never part of it). */
    public void setProperty(String key, String value) {
        try {
            Files.createDirectories(node);
            Path tmp = node.resolve(key + ".tmp");
            Files.writeString(tmp, value, StandardCharsets.UTF_8);
            Files.move(tmp, node.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
