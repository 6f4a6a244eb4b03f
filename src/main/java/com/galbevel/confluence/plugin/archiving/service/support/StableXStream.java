package com.galbevel.confluence.plugin.archiving.service.support;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

/**
 * XStream using the Sun 1.4 reflection provider and this class's class loader.
 */
public class StableXStream extends XStream {
	public StableXStream() {
		super(new Sun14ReflectionProvider());
		// XStream resolves classes through this loader, so types visible to this plugin's class
		// loader can be deserialized.
		setClassLoader(getClass().getClassLoader());
	}
}
