package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.BufferedWriter;
import com.minetra.util.interfaces.StringWriter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * <code>LSSerializer</code> implementation that writes nodes to an
 * <code>LSOutput</code>, a URI or a <code>String</code>.
 */
public class LSSerializerImpl implements LSSerializer, DOMASWriter
{
	/**
	 * String used as a newline character.
	 */
	private String newLine = "\n";

	/**
	 * The encoding to write the document in.
	 */
	private String encoding;

	/**
	 * Holds the current value of the filter to filter nodes with or <code>null
	 * </code> if its not been set.
	 */
	private LSSerializerFilter filter;

	/**
	 * Holds the value of the <code>DOMConfiguration</code> interface.
	 */
	private final DomConfigurationImpl domConfig = new DomConfigurationImpl();

	/**
	 * Connection where the data should be written to if there is any.
	 */
	private HttpURLConnection connection;

	/**
	 * Writer where the data should be written to.
	 */
	private Writer writer;

	/**
	 * {@inheritDoc}
	 */
	public DOMConfiguration getDomConfig()
	{
		return domConfig;
	}

	/**
	 * Gets the filter.
	 * 
	 * @return the filter
	 */
	public LSSerializerFilter getFilter()
	{
		return filter;
	}

	/**
	 * Sets the filter.
	 * 
	 * @param filter
	 *            the filter to set
	 */
	public void setFilter(LSSerializerFilter filter)
	{
		this.filter = filter;
	}

	/**
	 * Gets the encoding or <code>null</code> if it's not set.
	 * 
	 * @return the encoding
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Sets the encoding.
	 * 
	 * @param encoding
	 *            the encoding to set
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Resolves the encoding to serialize in. Encodings are resolved in the
	 * following order:
	 * <ul>
	 * <li>method param</li>
	 * <li>encoding set on this serializer with setEncoding</li>
	 * <li>encoding on document node (if applicable)</li>
	 * </ul>
	 * 
	 * @param nodeToSerialize
	 *            the node being serialized
	 * @param outputEncoding
	 *            the method param encoding
	 * @return the encoding to use
	 */
	private String resolveEncoding(Node nodeToSerialize, String outputEncoding)
	{
		// Precedence is the method argument, then setEncoding, then the owning document's
		// encoding. The result stays null when none is set and the document is not an
		// MinetraDocumentIf.
		String encoding = null;
		if (outputEncoding != null)
		{
			encoding = outputEncoding;
		}
		else if (getEncoding() != null)
		{
			encoding = getEncoding();
		}
		else
		{
			Document doc;
			if (nodeToSerialize instanceof Document)
			{
				doc = (Document) nodeToSerialize;
			}
			else
			{
				// A node with no owner document gives a null doc, which fails the instanceof test
				// below, so the encoding stays null.
				doc = nodeToSerialize.getOwnerDocument();
			}
			if (doc instanceof MinetraDocumentIf)
			{
				encoding = ((MinetraDocumentIf) doc).getEncoding();
			}
		}
		return encoding;
	}

	/**
	 * @return String used as the newline character
	 */
	public String getNewLine()
	{
		return newLine;
	}

	/**
	 * @param newLine
	 *            <code>String</code> to use as the newline character
	 */
	public void setNewLine(String newLine)
	{
		// A null argument restores the default "\n", so the serializer is never handed a null
		// newline.
		if (newLine == null)
		{
			newLine = "\n";
		}
		this.newLine = newLine;
	}

	/**
	 * Return a Writer, Based on the Output interface given in the parameter.
	 * 
	 * @param destination
	 *            the LSOuput destination where the XML will be written to
	 * @param encoding
	 *            the encoding to use
	 * @return Writer Returns a Writer created based on destination
	 */
	private Writer createOutputWriter(LSOutput destination, String encoding)
			throws IOException
	{
		Writer writer;
		// The character stream wins over the byte stream and the system id. The encoding only
		// affects byte streams and URIs, because a Writer is used as given.
		if (destination.getCharacterStream() != null)
		{
			writer = destination.getCharacterStream();
		}
		else if (destination.getByteStream() != null)
		{
			// With no resolved encoding, bytes are written as UTF-8. Every Java platform must
			// support UTF-8, so the catch below is not reached in practice.
			if (encoding == null)
			{
				try
				{
					writer = new OutputStreamWriter(destination.getByteStream(),
							"UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					//this can't happen
					throw new MinetraException(2, e);
				}
			}
			else
			{
				try
				{
					writer = new OutputStreamWriter(destination.getByteStream(),
							encoding);
				}
				catch (UnsupportedEncodingException e)
				{
					// write() catches this and reports it to the error handler, so callers see
					// false rather than an exception.
					throw new LSException(
							LSException.SERIALIZE_ERR,
							"This encoding is not supported by Java: " + encoding);
				}
			}
		}
		else
		{
			if (destination.getSystemId() != null)
			{
				writer = openUriWriter(destination.getSystemId(), encoding);
			}
			else
			{
				// With an error handler set, a missing output is reported as a fatal error and
				// null is returned. write() turns that into false without throwing.
				if (domConfig.getParameter("error-handler") != null)
				{
					DOMError error = new DomErrorImpl(
							DOMError.SEVERITY_FATAL_ERROR, "no-output-specified",
							null, null, null, null);
					((DOMErrorHandler) domConfig.getParameter("error-handler"))
							.handleError(error);
					return null;
				}
				else
				{
					throw new LSException(LSException.SERIALIZE_ERR,
							"no-output-specified on LSOutput");
				}
			}
		}
		return writer;
	}

	/**
	 * Opens a writer for the uri specified on which data may be written.
	 * 
	 * @param uri
	 *            to write to
	 * @param encoding
	 *            to write with
	 * @return a writer
	 * @throws IOException
	 */
	private Writer openUriWriter(String uri, String encoding)
			throws IOException
	{
		if (encoding == null)
		{
			encoding = "UTF-8";
		}
		OutputStream os;
		// A string without a colon is taken as a plain file path.
		if (uri.indexOf(":") == -1)
		{
			os = new FileOutputStream(uri);
		}
		else
		{
			String protocol = uri.substring(0, uri.indexOf(":")).toLowerCase(
					Locale.ENGLISH);
			URL url;
			try
			{
				// The URL is parsed before the protocol is compared, so an unknown protocol fails
				// here with the parser's message.
				url = new URL(uri);
			}
			catch (MalformedURLException e)
			{
				throw new LSException(
						LSException.SERIALIZE_ERR,
						"The protocol used in the URL is not supported: " + uri
								+ " (" + e.getMessage() + ")");
			}
			if (protocol.equals("file"))
			{
				String filePath = new URL(uri).getPath();
				// On Windows a file URL path such as "/C:/out.xml" becomes "C:/out.xml", so
				// FileOutputStream gets a drive path.
				if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH)
						.startsWith("windows"))
				{
					while (filePath.startsWith("/"))
					{
						filePath = filePath.substring(1);
					}
				}
				os = new FileOutputStream(filePath);
			}
			else if (protocol.equals("http"))
			{
				// The connection is kept in a field so that closeOutput can read the PUT response
				// and disconnect after the writer is closed.
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("PUT");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.connect();
				os = connection.getOutputStream();
				this.connection = connection;
			}
			else
			{
				throw new LSException(LSException.SERIALIZE_ERR,
						"The protocol used in the URL is not supported: " + uri);
			}
		}
		Writer resultWriter = null;
		try
		{
			resultWriter = new OutputStreamWriter(os, encoding);
			// Only writers opened here are stored, so closeOutput never closes a stream supplied
			// through LSOutput.
			this.writer = resultWriter;
			return resultWriter;
		}
		catch (UnsupportedEncodingException e)
		{
			// On an HTTP URI the connection field is already set, so closeOutput in write's
			// finally still disconnects it.
			os.close();
			throw new LSException(LSException.SERIALIZE_ERR,
					"This encoding is not supported by Java: " + encoding);
		}
	}

	/**
	 * Closes the writer and the connection. The response of the connection is
	 * read before it is disconnected.
	 * 
	 * @throws IOException
	 */
	private void closeOutput() throws IOException
	{
		boolean writerWasOpen = false;
		if (writer != null)
		{
			writerWasOpen = true;
			// The writer must be closed before the response is read, otherwise the request body is
			// not complete.
			this.writer.close();
			writer = null;
		}
		if (connection != null)
		{
			try
			{
				if (writerWasOpen)
				{
					// read the response so the PUT request completes
					InputStreamReader ireader = new InputStreamReader(connection
							.getInputStream());
					BufferedReader in = new BufferedReader(ireader);
					while (in.readLine() != null)
					{
					}

					in.close();
				}
			}
			finally
			{
				connection.disconnect();
				connection = null;
			}
		}
	}

	/**
	 * Serialize the DOM node nodeArg, and write the resulting XML to the URI
	 * specified.
	 * 
	 * @param nodeArg
	 *            The node to be serialized.
	 * @param uri
	 *            The URI of the file that the node is to be written to as XML.
	 *            Plain paths, file and http URLs are supported.
	 * @return Returns true if the node was serialized succesfully to the URI.
	 */
	public boolean writeToURI(Node nodeArg, String uri)
	{
		LSOutputImpl destination = new LSOutputImpl();
		destination.setSystemId(uri);
		return write(nodeArg, destination);
	}

	/**
	 * Serialize a node to an LSOutput.
	 * 
	 * @param node
	 *            The node to be serialized.
	 * @param destination
	 *            The destination for the serialized DOM.
	 * @return true if the node is succesfully serialized, and false in case a
	 *         failure occured.
	 */
	public boolean write(Node node, LSOutput destination)
	{
		boolean result;
		DOMErrorHandler errorHandler = (DOMErrorHandler) domConfig
				.getParameter("error-handler");
		try
		{
			// The LSOutput encoding, when set, overrides the serializer's own encoding.
			String encoding = resolveEncoding(node, destination.getEncoding());
			Writer writer = createOutputWriter(destination, encoding);
			if (writer != null)
			{
				writer = new BufferedWriter(writer);
				// serializeNode resolves the encoding again with the same inputs, so the declared
				// encoding matches the writer's.
				result = serializeNode(writer, node, destination.getEncoding());
				// Flushed, not closed: a caller-supplied stream stays open after write returns.
				writer.flush();
			}
			else
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			result = false;
			if (errorHandler != null)
			{
				DomErrorImpl error = new DomErrorImpl(
						DOMError.SEVERITY_ERROR,
						e.getMessage(),
						"no-output-specified",
						e,
						null,
						new DOMLocatorImpl(node));
				errorHandler.handleError(error);
			}
		}
		finally
		{
			try
			{
				// Runs after both success and failure. A close failure clears both fields so the
				// next write starts clean, and it does not change the returned result.
				closeOutput();
			}
			catch (IOException e)
			{
				writer = null;
				connection = null;
				if (errorHandler != null)
				{
					DomErrorImpl error = new DomErrorImpl(
							DOMError.SEVERITY_ERROR,
							e.getMessage(),
							null,
							e,
							null,
							null);
					errorHandler.handleError(error);
				}
			}
		}
		return result;
	}

	/**
	 * Serialize the node to the String, using UTF-16 as the output encoding.
	 * 
	 * @param node
	 *            the node to serialize
	 * @return the <code>String</code> of the node <code>null</code> if it does
	 *         not succeed
	 */
	public String writeToString(Node node)
	{
		// The declared encoding is UTF-16 because the result is a Java String. An IOException is
		// wrapped as MinetraException code 2, and a false result from serializeNode gives null.
		StringWriter writer = new StringWriter();
		boolean correct;
		try
		{
			correct = serializeNode(writer, node, "UTF-16");
		}
		catch (IOException e)
		{
			throw new MinetraException(2, e);
		}
		if (correct == true)
		{
			return writer.toString();
		}
		return null;
	}

	/**
	 * Each call builds a fresh DomSerializer that shares this instance's domConfig, filter and
	 * newline.
	 */
	private synchronized boolean serializeNode(Writer writer, Node node,
			String outputEncoding) throws IOException
	{
		DomSerializer serializer = new DomSerializer(writer, (DomConfigurationImpl) getDomConfig());
		serializer.setEncoding(resolveEncoding(node, outputEncoding));
		serializer.setFilter(getFilter());
		serializer.setNewLine(getNewLine());
		return serializer.serializeNode(node);
	}

	/**
	 * {@inheritDoc}
	 */
	public void writeASModel(OutputStream destination, ASModel model)
			throws Exception
	{
		// Uses only the setEncoding value, which may be null.
		Catalog.writeModel(destination, model, getEncoding());
	}
}
