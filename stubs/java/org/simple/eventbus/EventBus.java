// Stands in for AndroidEventBus (org.simple.eventbus.EventBus): delivers each post to the @Subcriber methods whose tag and parameter type match, on the main thread.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    public static final String DEFAULT_TAG = "default_tag";

    private static final String TAG = "EventBus";

    private static final EventBus sDefault = new EventBus();

    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<Subscription>();

    public static EventBus getDefault() {
        return sDefault;
    }

    public synchronized void register(Object subscriber) {
        for (Subscription s : mSubscriptions) {
            if (s.subscriber == subscriber) {
                return;
            }
        }
        Set<String> seen = new HashSet<String>();
        Class<?> clazz = subscriber.getClass();
        while (clazz != null && !isSystemClass(clazz.getName())) {
            for (Method method : clazz.getDeclaredMethods()) {
                Subcriber annotation = method.getAnnotation(Subcriber.class);
                // An override is registered once: invoking the superclass method would dispatch to it again.
                if (annotation != null && method.getParameterTypes().length == 1
                        && seen.add(method.getName() + method.getParameterTypes()[0].getName())) {
                    method.setAccessible(true);
                    mSubscriptions.add(new Subscription(subscriber, method,
                            box(method.getParameterTypes()[0]), annotation.tag()));
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (Subscription s : mSubscriptions) {
            if (s.subscriber == subscriber) {
                mSubscriptions.remove(s);
            }
        }
    }

    public void post(Object event) {
        post(event, DEFAULT_TAG);
    }

    public void post(final Object event, final String tag) {
        // This stub runs every delivery on the main thread, queuing it there when posted from
        // another thread. AndroidEventBus instead follows each receiver's ThreadMode: MAIN
        // receivers run on the main thread, POST receivers on the posting thread, and ASYNC
        // receivers on a background thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        for (Subscription s : mSubscriptions) {
            // A receiver unregistered by an earlier receiver of this same post gets nothing.
            if (s.tag.equals(tag) && s.type.isInstance(event) && mSubscriptions.contains(s)) {
                try {
                    s.method.invoke(s.subscriber, event);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "cannot call " + s.method, e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "receiver " + s.method + " failed for tag " + tag, e.getCause());
                }
            }
        }
    }

    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    private static class Subscription {
        final Object subscriber;
        final Method method;
        final Class<?> type;
        final String tag;

        Subscription(Object subscriber, Method method, Class<?> type, String tag) {
            this.subscriber = subscriber;
            this.method = method;
            this.type = type;
            this.tag = tag;
        }
    }
}
