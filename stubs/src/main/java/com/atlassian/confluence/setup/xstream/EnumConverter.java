package com.atlassian.confluence.setup.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/** Stand-in of the host: an XStream converter that writes an enum constant as its name and reads it back by name. */
public class EnumConverter implements Converter {

    public EnumConverter() {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return enumClass(type) != null;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.setValue(((Enum<?>) source).name());
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Class type = enumClass(context.getRequiredType());
        return Enum.valueOf(type, reader.getValue().trim());
    }

    /** The enum class of type, also for a constant with a body (an anonymous subclass); null if not an enum. */
    private static Class<?> enumClass(Class<?> type) {
        if (type == null) {
            return null;
        }
        if (type.isEnum()) {
            return type;
        }
        Class<?> parent = type.getSuperclass();
        return parent != null && parent.isEnum() ? parent : null;
    }
}
