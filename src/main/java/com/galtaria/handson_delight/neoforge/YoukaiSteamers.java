/*
 * Reads fields and invokes methods by name on steamer objects whose classes are only known as
 * strings. Every lookup is cached by class and member name, with methods also keyed by argument
 * count. A miss is cached as null, so failed searches are not repeated. Every accessor returns
 * null instead of throwing, so callers must treat null as "unknown".
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.HandsOnDelight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Everything the station knows about this steamer, in one place. Its classes are
 * known to this side only by name and reached by reflection; the first failure is
 * logged once.
 */
public final class YoukaiSteamers {

    /**
     * A fully qualified class name, in the form type expects.
     */
    public static final String RACK_INFO = "dev.xkmc.youkaishomecoming.content.pot.steamer.RackInfo";


    /**
     * Keys look like "pkg.Class#name"; a null value records a field that was searched for and not
     * found.
     */
    private static final Map<String, Field> FIELDS = new HashMap<>();
    private static final Map<String, Method> METHODS = new HashMap<>();
    /**
     * Set by the first warning and never cleared, so later failures stay silent.
     */
    private static boolean warned;


    private YoukaiSteamers() {
    }


    /**
     * A field that does not exist gives null without a warning; only a failing read is logged.
     */
    public static Object get(Object object, String field) {
        if (object == null) return null;
        try {
            Field found = field(object.getClass(), field);
            return found == null ? null : found.get(object);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            warn(field, ex);
            return null;
        }
    }

    public static Object call(Object target, String method, Object... args) {
        if (target == null) return null;
        // Passing a Class means a static call: the method is looked up on that class and invoked
        // with no receiver.
        Class<?> klass = target instanceof Class<?> cls ? cls : target.getClass();
        try {
            // Methods are matched by name and argument count only, so argument types never take
            // part in choosing between overloads.
            Method found = method(klass, method, args.length);
            return found == null ? null : found.invoke(target instanceof Class ? null : target, args);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            warn(method, ex);
            return null;
        }
    }

    /** The named class, loaded through the classloader of the given object. */
    public static Class<?> type(Object near, String name) {
        try {
            // The class is loaded through the classloader of near and initialised (the true flag),
            // so its static setup runs on first use.
            return Class.forName(name, true, near.getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError ex) {
            warn(name, ex);
            return null;
        }
    }


    /**
     * Synchronized because the cache maps are shared, static and not thread-safe.
     */
    private static synchronized Field field(Class<?> klass, String name) {
        String key = klass.getName() + "#" + name;
        if (FIELDS.containsKey(key)) return FIELDS.get(key);
        Field found = null;
        for (Class<?> at = klass; at != null && found == null; at = at.getSuperclass())
            // The class itself first, so it overrules a base whose field shares the name.
            for (Field field : at.getDeclaredFields())
                if (field.getName().equals(name)) {
                    // Made accessible once, before caching, so private fields can be read on every
                    // later call.
                    field.setAccessible(true);
                    found = field;
                    break;
                }
        FIELDS.put(key, found);
        return found;
    }

    /**
     * A key looks like "pkg.Steamer#tick/1". The search stops at the first class in the hierarchy
     * with any match. Inside that class, a private match followed by a public one ends on the
     * public one, while a public match is never replaced by a later private one.
     */
    private static synchronized Method method(Class<?> klass, String name, int arguments) {
        String key = klass.getName() + "#" + name + "/" + arguments;
        if (METHODS.containsKey(key)) return METHODS.get(key);
        Method found = null;
        for (Class<?> at = klass; at != null && found == null; at = at.getSuperclass())
            for (Method method : at.getDeclaredMethods())
                // Bridges are skipped; among later matches a public one wins.
                if (method.getName().equals(name)
                        && method.getParameterCount() == arguments
                        && !method.isBridge()
                        && (found == null || Modifier.isPublic(method.getModifiers())))
                    found = method;
        if (found != null) found.setAccessible(true);
        METHODS.put(key, found);
        return found;
    }

    /**
     * Logs at most once, for all names together, with the first name and its exception.
     */
    private static void warn(String name, Throwable ex) {
        if (warned) return;
        warned = true;
        HandsOnDelight.LOGGER.warn("Youkai's Feasts' steamer is not what the station knows ({})", name, ex);
    }
}
