/*
 * Serializes objects to and from XML through one shared Simple XML Persister, targeting files,
 * strings or byte streams. Output uses four-space indentation, a UTF-8 prolog and camel-case
 * names. Transforms added with registerTransform bind into the matcher that persister already
 * holds, so they apply to later reads and writes and should be registered before a type is first
 * handled.
 */
package com.oe.common.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.CamelCaseStyle;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public class IO
{
	private static String xmlVersion = "1.0";

	private static final String PROLOG = "<?xml version=\"" + xmlVersion + "\" encoding=\"UTF-8\" standalone=\"yes\"?>";

	/**
	 * Capitalizes element names but not attributes, so a field xmlVersion is written as the
	 * element XmlVersion.
	 */
	private static final CamelCaseStyle style = new CamelCaseStyle(true, false);

	private static final Format format = new Format(4, PROLOG, style);

	private static RegistryMatcher matcher = new RegistryMatcher();

	private static final Persister persister = new Persister(matcher, format);

	public static void write(Object o, String path) throws Exception
	{
		persister.write(o, new File(path));
	}

	public static String writeToText(Object o) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		persister.write(o, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static <T> T read(Class<T> c, String path) throws Exception
	{
		// false selects non-strict reading: XML elements and attributes with no matching field are
		// ignored instead of failing.
		return persister.read(c, new File(path), false);
	}

	public static <T> T read(Class<T> c, File srcFile) throws Exception
	{
		return persister.read(c, srcFile, false);
	}

	public static <T> T readFromText(Class<T> c, String text) throws Exception
	{
		try (StringReader reader = new StringReader(text))
		{
			return persister.read(c, reader, false);
		}
	}

	public static InputStream getInputStream(final Object o) throws Exception
	{
		return new ByteArrayInputStream(writeToText(o).getBytes(StandardCharsets.UTF_8));
	}

	public static void registerTransform(Class clazz, Transform transform)
	{
		matcher.bind(clazz, transform);
	}

	public static void setXmlVersion(String xmlVersion) {
		IO.xmlVersion = xmlVersion;
	}
}
