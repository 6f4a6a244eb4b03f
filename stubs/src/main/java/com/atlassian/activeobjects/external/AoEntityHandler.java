package com.atlassian.activeobjects.external;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the host: the behaviour of an ActiveObjects entity instance (a java.lang.reflect.Proxy of the
 * entity interface). Accessors read the row's values read when the instance was made; mutators change them;
 * {@code save()} writes the changed ones; {@code getID()} gives the primary key. Two instances are equal when
 * they are of the same entity type and have the same ID.
 */
final class AoEntityHandler implements InvocationHandler {

    final AoEntityType type;
    final int id;
    private final DefaultActiveObjects activeObjects;
    /** Column values as the database stores them. */
    private final Map<String, Object> values;
    private final Set<String> changed = new LinkedHashSet<>();

    AoEntityHandler(DefaultActiveObjects activeObjects, AoEntityType type, int id, Map<String, Object> values) {
        this.activeObjects = activeObjects;
        this.type = type;
        this.id = id;
        this.values = new LinkedHashMap<>(values);
    }

    /** The handler of an entity instance made by the stand-in, or null. */
    static AoEntityHandler of(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(entity);
            if (handler instanceof AoEntityHandler) {
                return (AoEntityHandler) handler;
            }
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int arity = method.getParameterCount();
        if (arity == 0 && name.equals("getID")) {
            return id;
        }
        AoEntityType.Column getter = type.getters.get(method);
        if (getter != null) {
            synchronized (this) {
                return AoEntityType.toJava(values.get(getter.name), method.getReturnType());
            }
        }
        AoEntityType.Column setter = type.setters.get(method);
        if (setter != null) {
            synchronized (this) {
                values.put(setter.name, AoEntityType.toDatabase(args[0]));
                changed.add(setter.name);
            }
            return null;
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if (arity == 0 && name.equals("save")) {
            save();
            return null;
        }
        if (arity == 0 && name.equals("init")) {
            return null;
        }
        if (arity == 0 && name.equals("getEntityType")) {
            return type.type;
        }
        if (arity == 1 && name.equals("equals")) {
            AoEntityHandler other = of(args[0]);
            return other != null && other.type.type == type.type && other.id == id;
        }
        if (arity == 0 && name.equals("hashCode")) {
            return type.type.hashCode() * 31 + id;
        }
        if (arity == 0 && name.equals("toString")) {
            return type.type.getSimpleName() + "{" + AoEntityType.ID + "=" + id + "}";
        }
        throw new UnsupportedOperationException(type.type.getSimpleName() + "." + name
                + " is not provided by the stand-in host");
    }

    /** Writes the changed values to the row. */
    private void save() {
        Map<String, Object> toWrite = new LinkedHashMap<>();
        synchronized (this) {
            for (String column : changed) {
                toWrite.put(column, values.get(column));
            }
            changed.clear();
        }
        if (!toWrite.isEmpty()) {
            activeObjects.update(type, id, toWrite);
        }
    }
}
