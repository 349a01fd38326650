// Replacement of an outside server, the configuration store: a folder tree on this machine (the setting configUrl names its root), a node per folder.
package kd.bos.config.client;

import java.nio.file.Paths;

public final class ConfigurationFactory {
    /** The node at the path (a root path from ZKFactory.getZkRootPath(configUrl) and the node's name under it). */
    public static Configuration getConfigurationByPath(String path) {
        return new Configuration(Paths.get(path));
    }
}
