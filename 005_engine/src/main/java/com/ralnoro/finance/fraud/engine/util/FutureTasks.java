package com.ralnoro.finance.fraud.engine.util;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

/**
 * Finds the task an executor wrapped when it was given a Runnable to submit. This reads the
 * JDK's private fields, so the JVM needs {@code --add-opens java.base/java.util.concurrent=ALL-UNNAMED}.
 */
public final class FutureTasks {

    /** The Runnable handed to submit, or the FutureTask itself when it wraps something else. */
    public static Object findRealTask(final FutureTask<?> task) {
        try {
            final Object callable = field(FutureTask.class, "callable").get(task);
            if (callable == null) return task;
            final Field inner = field(callable.getClass(), "task");
            return inner == null ? task : inner.get(callable);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return task;
        }
    }

    private static Field field(final Class<?> c, final String name) throws NoSuchFieldException {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private FutureTasks() {}
}
