// Stand-in for Forge's MinecraftForge.EVENT_BUS: posts an event to the static @SubscribeEvent methods
// of the registered classes whose parameter type takes it.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MinecraftForge {
    public static final Bus EVENT_BUS = new Bus();

    public static final class Bus {
        private final List<Method> listeners = new CopyOnWriteArrayList<>();

        public void register(Class<?> subscriber) {
            for (Method method : subscriber.getDeclaredMethods())
                if (method.isAnnotationPresent(SubscribeEvent.class)) listeners.add(method);
        }

        public void post(Event event) {
            // Listeners run in registration order, with no priorities.
            for (Method method : listeners) {
                if (!method.getParameterTypes()[0].isInstance(event)) continue;
                // A listener's exception is printed and the rest still run; Forge's bus rethrows
                // it.
                try { method.invoke(null, event); }
                catch (InvocationTargetException e) { e.getCause().printStackTrace(); }
                catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            }
        }
    }
}
