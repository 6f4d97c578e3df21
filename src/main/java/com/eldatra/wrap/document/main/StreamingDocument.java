/*
 * A Document whose content comes from an InputStream that can be read only once. The stream is
 * wrapped in CachingInputStream; when caching is on, the wrapper copies every byte read into a
 * buffer and moves the buffer into m_byteContent at end of stream or on close. A lock flag guards
 * the stream: callers take it with lockInputStream and return it with unlockInputStream,
 * getContentAsBytes holds it while draining, and closing releases the stream for good. When an
 * output stream is given, a background thread copies all input to it and holds the lock until it
 * closes the stream. getContent decodes the bytes with the document's charset and keeps the string
 * only when caching.
 */
package com.eldatra.wrap.document.main;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Streams;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.wrap.document.request.DocumentRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamingDocument extends Document
{	
	/**
	 * These are inner classes, so each instance needs an enclosing StreamingDocument; with private
	 * constructors, only this class creates them.
	 */
	public class InputStreamIOException extends FetchRuntimeException
	{
		private InputStreamIOException(IOException e) { super(e); }
		public IOException getIOException() { return (IOException) getWrappedThrowable(); }
	}
	
	public class InputStreamUnavailableException extends FetchRuntimeException
	{
		private InputStreamUnavailableException() { super("InputStream in unavailable."); }
		private InputStreamUnavailableException(String msg) { super(msg); }
	}
	
	public class InputStreamAlreadyLockedException extends InputStreamUnavailableException
	{
		private InputStreamAlreadyLockedException() { super("InputStream is already locked."); }
	}
	
	public class InputStreamIsLockedException extends InputStreamUnavailableException
	{
		private InputStreamIsLockedException() { super("InputStream is locked."); }
	}
	
	public class InputStreamIsClosedException extends InputStreamUnavailableException
	{
		private InputStreamIsClosedException() { super("InputStream is closed."); }
	}
	
	public class InputStreamNotLockedException extends FetchRuntimeException
	{
		private InputStreamNotLockedException() { super("InputStream is not locked."); }
	}
	
	public class WrongInputStreamException extends FetchRuntimeException
	{
		private WrongInputStreamException()
		{
			super("The supplied input stream is not the same as the required input stream.");
		}
	}
	
	private class CachingInputStream extends FilterInputStream
	{
		public CachingInputStream(InputStream inputStream) { super(inputStream); }
		
		private InputStream getWrappedInputStream() { return in; }

		/**
		 * Closing the wrapper releases the document's stream. Later calls that need fresh bytes
		 * then throw InputStreamIsClosedException.
		 */
		public void close() throws IOException
		{
			super.close();
			releaseInputStream();
		}

		/**
		 * Mark and reset are refused because replayed bytes would be read, and so cached, a second
		 * time.
		 */
		public boolean markSupported() { return false; }
		public void mark(int readlimit) {}
		public void reset() throws IOException { throw new IOException("reset() is not supported."); }

		
		/**
		 * After the first -1 the cache is null, so further reads at end of stream leave
		 * m_byteContent as it is.
		 */
		public int read() throws IOException
		{
			int aByte = super.read();
			if (shouldCacheContent())
			{
				if (aByte != -1) m_cachedContent.write(aByte);
				else setContentFromCache(); // i.e. read() has reached the EOF
			}
			
			return aByte;
		}

		public int read(byte[] b) throws IOException
		{
			// FilterInputStream.read(byte[]) would come back through read(byte[], int, int), which
			// caches too.
			int actualLength = in.read(b);
			if (shouldCacheContent())
			{
				if (actualLength != -1) Streams.writeBytes(m_cachedContent, b, 0, actualLength);
				else setContentFromCache(); // i.e. read() has reached the EOF
			}
			
			return actualLength;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			int actualLength = super.read(b, off, len);
			if (shouldCacheContent())
			{
				// Only actualLength bytes from off are cached, not len: asking for 1024 and
				// getting 300 caches 300.
				if (actualLength != -1) Streams.writeBytes(m_cachedContent, b, off, actualLength);
				else setContentFromCache(); // i.e. read() has reached the EOF
			}
			
			return actualLength;
		}
	}

	
	/**
	 * Becomes null when the stream is released, which is what isInputStreamClosed tests.
	 */
	private CachingInputStream m_inputStream;
	private boolean m_inputStreamIsLocked;
	private boolean m_shouldCacheContent;
	/**
	 * Null when caching is off, and set to null once moved into m_byteContent or dropped after an
	 * IOException.
	 */
	private ByteArrayOutputStream m_cachedContent;
	
	
	
	public StreamingDocument(InputStream inputStream, DocumentRequest request, DocumentHeader header, 
									boolean shouldCacheContent, OutputStream outputStreamOrNull)
	{
		super(request, header);
		m_inputStream = new CachingInputStream(inputStream);
		
		m_shouldCacheContent = shouldCacheContent;
		
		if (m_shouldCacheContent) m_cachedContent = new ByteArrayOutputStream();
		else m_cachedContent = null;
		
		// Redirecting from the constructor means the stream is locked from construction until the
		// copy thread closes it.
		if (outputStreamOrNull != null) redirectInputStreamTo(outputStreamOrNull);
	}
	
	/**
	 * The check and the set happen under the document's monitor, so two callers cannot both take
	 * the stream. The returned object is the caching wrapper, so reads through it still fill the
	 * cache.
	 */
	public synchronized InputStream lockInputStream() throws InputStreamAlreadyLockedException
	{
		if (isInputStreamLocked()) throw new InputStreamAlreadyLockedException();
		else m_inputStreamIsLocked = true;
		
		return m_inputStream;
	}
	
	/**
	 * Only the same wrapper object that lockInputStream returned can unlock; equality is checked
	 * by identity.
	 */
	public synchronized void unlockInputStream(InputStream inputStream) throws InputStreamNotLockedException,
																							WrongInputStreamException
	{
		if (!isInputStreamLocked()) throw new InputStreamNotLockedException();
		else if (inputStream != m_inputStream) throw new WrongInputStreamException();
		else m_inputStreamIsLocked = false;
	}

	/**
	 * The cache is moved into m_byteContent before the stream is dropped, so bytes are in place by
	 * the time the stream reads as closed.
	 */
	private void releaseInputStream()
	{
		if (shouldCacheContent()) setContentFromCache();
		
		if (m_inputStream != null)
		{
			m_inputStream = null;
			m_inputStreamIsLocked = false;
		}
	}
	
	/**
	 * After the first move the cache is null, so later calls leave the first snapshot in
	 * m_byteContent.
	 */
	private void setContentFromCache()
	{
		if (m_cachedContent != null)
		{
			m_byteContent = m_cachedContent.toByteArray();
			try { m_cachedContent.close(); }
			catch (IOException e) { throw new FetchRuntimeException(e); }
			m_cachedContent = null;
		}
	}
	
	public boolean isInputStreamLocked() { return m_inputStreamIsLocked; }
	
	public boolean isInputStreamClosed() { return m_inputStream == null; }

	public boolean shouldCacheContent() { return m_shouldCacheContent; }
	
	/**
	 * Charset.forName throws for an illegal or unsupported charset name. Without caching, the
	 * string is not kept, so each call goes back through getContentAsBytes.
	 */
	public synchronized String getContent() throws InputStreamIOException, 
																		InputStreamIsLockedException,
																		InputStreamIsClosedException
	{
		if (m_characterContent != null) return m_characterContent;
		
		String characters = new String(getContentAsBytes(), Charset.forName(getCharset()));
		
		characters = fixZeroBytesForCPlusPlus(characters);
		
		if (shouldCacheContent()) m_characterContent = characters;
		return characters;
	}
	
	public synchronized byte[] getContentAsBytes()  throws InputStreamIOException, 
																		InputStreamIsLockedException,
																		InputStreamIsClosedException
	{
		// Bytes already held are returned first; for a caching document this is what lets calls
		// succeed after the stream is closed.
		if (m_byteContent != null) return m_byteContent;
		
		// Draining needs the stream open and free. The lock is then taken to keep other callers
		// out until the read ends.
		if (isInputStreamLocked()) throw new InputStreamIsLockedException();
		else if (isInputStreamClosed()) throw new InputStreamIsClosedException();
		else m_inputStreamIsLocked = true;
		
		byte[] bytes = null;
		
		try
		{
			if (shouldCacheContent())
			{
				// With caching on, the loop only drives the wrapper to end of stream, discarding
				// the buffer. The wrapper fills the cache and, on reading -1, moves it into
				// m_byteContent, which is returned.
				bytes = new byte[1024];
				while (m_inputStream.read(bytes) != -1) {}
				bytes = m_byteContent;
			}
			else bytes = Streams.inputStreamAsByteArray(m_inputStream);
			
			// Closing releases the stream, so this is the document's last read of it.
			m_inputStream.close();
			m_inputStreamIsLocked = false;
			return bytes;
		}
		catch (IOException e)
		{
			m_inputStreamIsLocked = false;
			// The cache holds only part of the content, so it is dropped rather than kept on close.
			m_cachedContent = null;
			try { m_inputStream.close(); }
			catch (IOException closeException) {}
			throw new InputStreamIOException(e);
		}
	}
	
	/**
	 * With caching on, this drains the stream on first use to learn the length.
	 */
	public int size()
	{
		if (shouldCacheContent()) return getContentAsBytes().length;
		else throw new UnsupportedOperationException("size() is not supported if content is not cached.");
	}
	
	protected String guessContentTypeFromInputStream() throws IOException
	{
		// Reads from the stream beneath the wrapper, so nothing read here is written into the
		// cache.
		return URLs.guessContentTypeFromStream(m_inputStream.getWrappedInputStream());
	}
	
	private void redirectInputStreamTo(OutputStream outputStream)
	{
		final OutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
		// The buffered stream sits over the wrapper, so copied bytes still pass through the cache.
		final InputStream bufferedInputStream = new BufferedInputStream(m_inputStream);
		// Held until the copy closes the stream, which releases it.
		m_inputStreamIsLocked = true;
		
		Runnable r = new Runnable()
							{
								public void run()
								{
									try
									{
										int aByte;
										while ((aByte = bufferedInputStream.read()) != -1)
										{
											bufferedOutputStream.write(aByte);
										}
									}
									catch (IOException e) { throw new InputStreamIOException(e); }
									finally
									{
										try
										{
											// Closing runs releaseInputStream, which changes the
											// stream, lock and cache used by the synchronized
											// methods, so it is done under the document's monitor.
											// The output is flushed afterwards but not closed.
											synchronized (StreamingDocument.this) { bufferedInputStream.close(); }
											bufferedOutputStream.flush();
										}
										catch (IOException e) { throw new InputStreamIOException(e); }
									}
								}
							};
		// The constructor returns at once, and the copy runs concurrently with the caller.
		new Thread(r).start();
	}
}
