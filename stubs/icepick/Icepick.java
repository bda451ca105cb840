// Stand-in for Icepick (frankiesardo:icepick is not served): saves and restores the @State
// fields of a target through the bundle, by reflection instead of generated helpers.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Icepick {

    public static void saveInstanceState(Object target, Bundle state) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(State.class)) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    String key = c.getName() + "." + field.getName();
                    if (value instanceof Parcelable) {
                        state.putParcelable(key, (Parcelable) value);
                    } else if (value == null || value instanceof Serializable) {
                        state.putSerializable(key, (Serializable) value);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String key = c.getName() + "." + field.getName();
                if (!field.isAnnotationPresent(State.class) || !state.containsKey(key)) continue;
                try {
                    field.setAccessible(true);
                    field.set(target, state.get(key));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
