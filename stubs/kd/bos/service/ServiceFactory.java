// Stand-in for the host platform: the service registry, read from services.properties on the class path.
package kd.bos.service;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    /** The registered implementation of the named service, made on first use. */
    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, n -> {
            String impl = registry().getProperty(n);
            if (impl == null) {
                throw new IllegalArgumentException("no service registered as " + n);
            }
            try {
                return Class.forName(impl.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + n + " (" + impl + ")", e);
            }
        });
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties p = new Properties();
            try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream("services.properties")) {
                if (in != null) {
                    p.load(in);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            registry = p;
        }
        return registry;
    }
}
