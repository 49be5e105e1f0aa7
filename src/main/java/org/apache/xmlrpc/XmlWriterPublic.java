/*
 * Subclasses XmlWriter, only adding a public constructor that forwards the stream and encoding.
 */
package org.apache.xmlrpc;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class XmlWriterPublic extends XmlWriter
{
	public XmlWriterPublic(OutputStream outputStream, String encoding) throws UnsupportedEncodingException
	{
		super(outputStream, encoding);
	}
}
