/*
 * Static, independent experiment routines that drive the fetch, request, XML parsing, caching and
 * extraction code by hand and write what they observe through Informant.debug or System.err. main
 * is empty, so nothing runs unless a routine is called directly. Most routines catch what they
 * throw and rethrow it wrapped in FetchRuntimeException, so callers see an unchecked failure;
 * testUrl, testXml and test10 instead declare their checked exceptions. Shared state is limited to
 * MAX, the loop bound for the memory tests test1 and test3, and s_set, which only addToSet fills.
 */
package com.eldatra.wrap.test;

import com.eldatra.common.cache.KeyMapper;
import com.eldatra.common.cache.ObjectCache;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.informant.InformantFrame;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.ObjectKey;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Connector;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.classify.ClassifierSignature;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DefaultRequestPiece;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestBindingSet;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.extract.Extractor;
import com.eldatra.wrap.extract.FlattenedData;
import com.eldatra.wrap.extract.Idt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Test
{
	/**
	 * Does nothing, so each routine below runs only when something calls it.
	 */
	public static void main ( String[] args )
	{
	}

	/**
	 * Loop bound for test1 and test3; with a memory line every 10000 iterations, each loop logs
	 * 100 readings, for i = 0, 10000, ... 990000.
	 */
	public static final int MAX = 1000000;

	/**
	 * Raw set filled only by addToSet; because it is static and nothing here removes entries,
	 * anything added stays reachable while the class is loaded.
	 */
	public static HashSet s_set = new HashSet();

	/**
	 * Opens a connection to a fixed URL; for HTTP it logs every response header and the status
	 * code, otherwise it prints the class of the connection it got.
	 */
	public static void testUrl() throws Exception
	{
		int i;
		int response;
		boolean done;
		String key;
		String urlString;
		String value;
		URL url;
		URLConnection ucon;

		urlString = "http://www.yahoo.com";

		url =  new URL( urlString );
		ucon = url.openConnection();
		Informant.debug( "Url String: " + urlString );

		if ( ucon instanceof HttpURLConnection )
		{
			// Iterate through each header field.  Stop when the key is null.
			i = 0;
			done = false;
			while ( ! done )
			{
				// Incrementing before the lookup means index 0 is never read; for
				// HttpURLConnection index 0 is the status line, whose key is null, so starting
				// there would end the loop at once.
				i++;
				Informant.debug( "Trying header field " + i + "..." );
				key = ucon.getHeaderFieldKey( i );
				if ( key == null )
				{
					done = true;
					// The continue returns to the loop test, which now exits, so no value is read
					// for the null key.
					continue;
				}
				value = ucon.getHeaderField( i );
				Informant.debug( "Header: " + key + "=" + value );
			}

			// By this point the header lookups have already made the connection, so this reads the
			// status of the same response.
			response = ((HttpURLConnection) ucon).getResponseCode();

			System.err.println( "=======================================" );
			System.err.println( "URL: " + urlString );
			System.err.println( "Response code: " + response );
			System.err.println( "=======================================" );
		}
		else
		{
			System.err.println( "=======================================" );
			System.err.println( "URL: " + urlString );
			System.err.println( "ucon class: " + ucon.getClass().toString() );
			System.err.println( "=======================================" );

		}
	}


	/**
	 * Round-trips a string with XML special characters through an element, serialization and a
	 * reparse, logging the text and the XML before and after so the escaping of & and the quote
	 * can be compared.
	 */
	public static void testXml ( ) throws Exception
	{
		String afterString;
		String afterXmlString;
		String beforeString;
		String beforeXmlString;
		Node afterRoot;
		Node beforeRoot;
		DOMParser parser;

		beforeString = "A&B\"";
		beforeRoot = Nodes.newElement( new DocumentImpl(), "root", beforeString );
		beforeXmlString = Nodes.toString( beforeRoot );

		parser = new DOMParser();
		// Parses the serialized text from memory, so the reparsed tree depends only on what
		// Nodes.toString produced.
		parser.parse( new org.xml.sax.InputSource( new StringReader( beforeXmlString ) ) );
		afterRoot = parser.getDocument().getDocumentElement();
		afterXmlString = Nodes.toString( afterRoot );
		afterString = Nodes.getFirstChildValue( afterRoot );

		Informant.debug( beforeString );
		Informant.debug( beforeXmlString );
		Informant.debug( afterString );
		Informant.debug( afterXmlString );
	}

	/**
	 * Decodes the document's raw bytes as the platform default, UTF-8 and UTF-16, re-encodes each
	 * string, and logs lengths plus character-level differences between the default and UTF-8
	 * decodings.
	 */
	public static void tempCompareBytes ( Document document )
	{
		char charDefault;
		char charUtf8;
		byte[] byteDefault;
		byte[] byteUtf8;
		byte[] byteUtf16;
		int i;
		int start;
		String stringDefault;
		String stringUtf8;
		String stringUtf16;

		Informant.debug( "------------------------------------------" );
		Informant.debug( "Default encoding: " + System.getProperty( "file.encoding" ) );
		Informant.debug( "------------------------------------------" );
		byteDefault = document.getContentAsBytes();
		stringDefault = null;
		stringUtf8 = null;
		stringUtf16 = null;
		try
		{
			stringDefault = new String( byteDefault );
			stringUtf8 = new String( byteDefault, "UTF8" );
			stringUtf16 = new String( byteDefault, "UTF-16" );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new FetchRuntimeException( e );
		}

		// getBytes with no argument uses the default charset, so all three arrays are
		// default-encoded forms of the decoded strings, and the original raw bytes in byteDefault
		// are replaced.
		byteDefault = stringDefault.getBytes();
		byteUtf8 = stringUtf8.getBytes();
		byteUtf16 = stringUtf16.getBytes();

		Informant.debug( "Default string length: " + stringDefault.length() );
		Informant.debug( "Default byte length: " + byteDefault.length );
		Informant.debug( "UTF8 string length: " + stringUtf8.length() );
		Informant.debug( "UTF8 byte length: " + byteUtf8.length );
		Informant.debug( "UTF16 string length: " + stringUtf16.length() );
		Informant.debug( "UTF16 byte length: " + byteUtf16.length );

		// If "Arts" does not occur, start is -1 and the dump window covers indexes 0 through 23.
		start = stringDefault.indexOf( "Arts" );

		// Stops at the shorter decoded string; bytes are indexed by character position, so a byte
		// and a character at the same index line up only while every earlier character encodes to
		// one byte.
		for ( i = 0 ; i < Math.min( stringDefault.length(), stringUtf8.length() ) ; i++ )
		{
			// Dump the 25 characters starting at "Arts".
			if ( i >= start  && i < start + 25 )
			{
				charDefault = stringDefault.charAt( i );
				charUtf8 = stringUtf8.charAt( i );

				Informant.debug( i + " - default: " + charDefault );
				Informant.debug( i + " - utf8: " + charUtf8 );
				Informant.debug( "Default UnicodeBlock: " + Character.UnicodeBlock.of( charDefault ) );
				Informant.debug( "UTF8 UnicodeBlock: " + Character.UnicodeBlock.of( charUtf8 ) );
				Informant.debug( "Default byte: " + byteDefault[ i ] );
				Informant.debug( "UTF8 byte: " + byteUtf8[ i ] );
			}

			// Every differing position is logged, including ones already dumped in the window
			// above.
			if ( stringDefault.charAt( i ) != stringUtf8.charAt( i ) )
			{
				charDefault = stringDefault.charAt( i );
				charUtf8 = stringUtf8.charAt( i );

				Informant.debug( i + " - default: " + charDefault );
				Informant.debug( i + " - utf8: " + charUtf8 );
			}
		}
		Informant.debug( "------------------------------------------" );
	}

	/**
	 * Fetches the document for a URL through a request built directly from a declaration, with no
	 * binding set, and discards it; any failure propagates to the caller.
	 */
	public static void test10 ( String url ) throws Throwable
	{
		RequestDeclaration requestDeclaration;
		DocumentRequest request;

		requestDeclaration = new RequestDeclaration( url, true );
		request = new DocumentRequest( requestDeclaration );

		request.getDocument();
	}

	/**
	 * Parses a file with Xerces only to see whether it parses; the resulting DOM is not used.
	 */
	public static void test9 ( String fileName )
	{
		DOMParser parser;

		try
		{
			parser = new DOMParser();
			// Do not resolve external entities referenced by the parsed file.
			parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

			try
			{
				File file = new File ( fileName );
				parser.parse( new InputSource ( new BufferedInputStream ( new FileInputStream ( file ) ) ) );
			}
			catch ( Throwable t )
			{
				throw new FetchRuntimeException( t );
			}
		}
		catch ( Exception e )
		{
			// Reached by setFeature failures such as SAXNotRecognizedException; if
			// FetchRuntimeException is a RuntimeException, a parse failure already wrapped by the
			// inner catch is wrapped a second time here.
			throw new FetchRuntimeException( e );
		}
	}

	/**
	 * Shows an InformantFrame with a progress bar and counts 0 to 9 into both the bar and the
	 * frame at half-second steps, about five seconds in all, then hides and disposes the frame.
	 */
	public static void test8()
	{
		JProgressBar bar;
		Informant inf;
		InformantFrame frame;

		try
		{
			// Set before any component is built, so the frame created below uses the system look
			// and feel.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch ( UnsupportedLookAndFeelException e )
		{
			throw new FetchRuntimeException( e );
		}
		catch ( IllegalAccessException e )
		{
			throw new FetchRuntimeException( e );
		}
		catch ( ClassNotFoundException e )
		{
			throw new FetchRuntimeException( e );
		}
		catch ( InstantiationException e )
		{
			throw new FetchRuntimeException( e );
		}


		inf = new Informant();
		frame = new InformantFrame( true, true );
		bar = frame.getProgressBar();
		bar.setValue( 0 );
		bar.setStringPainted( true );
		bar.setMinimum( 0 );
		// The range 0 to 9 matches the loop's last value, so the bar reads full when i reaches 9.
		bar.setMaximum( 9 );
		frame.setSize( 300, 300 );
		frame.setVisible( true );
		// Routed before the first println, so "Starting", each count and "Ending" all go to the
		// frame.
		inf.setDestinationToInformantFrame( frame );

		inf.println( "Starting" );
		for ( int i = 0 ; i < 10 ; i++ )
		{
			inf.println( "" + i );
			bar.setValue( i );
			try
			{
				// Interruptions are swallowed, so an interrupt only cuts one step short and the
				// loop carries on.
				Thread.currentThread().sleep( 500 );
			}
			catch ( java.lang.InterruptedException e )
			{
			}
		}
		inf.println( "Ending" );
		frame.setVisible( false );
		frame.dispose();
	}

	/**
	 * Fetches a fixed page through a declaration and an empty binding set and hands the document
	 * to tempCompareBytes.
	 */
	public static void test7 ( String folderName )
	{
		String urlString;
		RequestDeclaration requestDeclaration;
		DocumentRequest request;
		Document document;

		try
		{
			Informant.getCurrent().setLogLevel( Integer.MAX_VALUE );

			urlString = "http://www.amazon.com/exec/obidos/tg/browse/-/283155/ref%3Dgw%5Fm%5Fln%5Fbr%5Fbo%5F2/103-3088117-0371040";

			requestDeclaration = new RequestDeclaration( urlString, true );
			request = requestDeclaration.makeRequest( new RequestBindingSet() );
			document = request.getDocument();
			tempCompareBytes ( document );
		}
		catch ( Exception e )
		{
			throw new FetchRuntimeException( e );
		}
	}

	/**
	 * Resolves four expressions of growing nesting through test5a: + concatenation, concat(), that
	 * concat wrapped in urlencode, and that wrapped again in urldecode, so the last two show
	 * whether the functions invert each other.
	 */
	public static void test5 ( String[] args )
	{
		String string1;
		String string2;
		String string3;
		String string4;

		// The escaped quotes give literal " " arguments; a, b, c and e match the bindings made in
		// test5a.
		string1 = "urlencode(a)+\" \"+urlencode(b)+\" \"+urlencode(c)+\" \"+urlencode(e)";
		string2 = "concat(urlencode(a),\" \",urlencode(b),\" \",urlencode(c),\" \",urlencode(e))";
		string3 = "urlencode(" + string2 + ")";
		string4 = "urldecode(" + string3 + ")";

		test5a( string1 );
		test5a( string2 );
		test5a( string3 );
		test5a( string4 );
	}


	/**
	 * Logs total and free heap in kilobytes, truncated by integer division; for example, 1,050,000
	 * bytes shows as 1025.
	 */
	public static void showMemory ( int i )
	{
		long totalKilobytes;
		long freeKilobytes;
		Runtime currentRuntime;

		currentRuntime = Runtime.getRuntime();
		totalKilobytes = currentRuntime.totalMemory() / 1024;
		freeKilobytes = currentRuntime.freeMemory() / 1024;
		Informant.debug( "Count: " + i + "   Total: " + totalKilobytes + "   Free: " + freeKilobytes  );
	}

	/**
	 * Logs class and hash code, then adds to s_set, so an object equal to one already present is
	 * logged but leaves the set unchanged; a null argument throws NullPointerException at
	 * getClass.
	 */
	public static void addToSet ( Object object )
	{
		Informant.debug( "Class: " + object.getClass() );
		Informant.debug( "Hash code: " + object.hashCode() );
		s_set.add( object );
	}

	/**
	 * Only builds the URL and opens a connection, which for HTTP does not contact the server yet;
	 * a malformed URL or handler error is logged by class and rethrown wrapped.
	 */
	public static void test6 ( String urlString )
	{
		URL url;

		try
		{
			url = new URL ( urlString );
			url.openConnection();
		}
		catch ( Throwable t )
		{
			Informant.debug( "Error class: " + t.getClass() );
			throw new FetchRuntimeException( t );
		}
	}

	/**
	 * Builds a fresh binding set whose values include angle brackets and spaces, then logs the
	 * piece's raw value and its value resolved against those bindings.
	 */
	public static void test5a ( String aValue )
	{
		RequestBindingSet bindingSet;
		DefaultRequestPiece requestPiece;

		try
		{
			bindingSet = new RequestBindingSet();
			bindingSet.addBinding( "a", "<ARKANSAS>" );
			bindingSet.addBinding( "b", "B O S T O N" );
			bindingSet.addBinding( "c", "CANADA" );
			bindingSet.addBinding( "e", "EARTH" );

			requestPiece = new DefaultRequestPiece( aValue, false );

			Informant.debug( "----------------------" );
			Informant.debug( "Unresolved:\n " + requestPiece.getValue() );
			Informant.debug( "----------------------" );
			Informant.debug( "Resolved:\n " + requestPiece.resolveValue( bindingSet ) );
			Informant.debug( "----------------------" );
		}
		catch ( Throwable t )
		{
			Informant.debug( "Error class: " + t.getClass() );
			throw new FetchRuntimeException( t );
		}
	}

	/**
	 * Loads an Agent by folder, logs each wrapper's first classifier signature, builds a request
	 * from the named wrapper's connector with fixed bindings, fetches the document, lets the
	 * classifier choose a wrapper, then extracts, post-processes and logs the extracted tree and
	 * its flattened form.
	 */
	public static void test4 ( String folderName, String requestWrapperName, String requestName )
	{
		ObjectFactory factory;
		Agent agent;
		RequestDeclaration rd;
		RequestBindingSet bindingSet;
		DocumentRequest r;
		Document document;
		Wrapper extractWrapper;
		Idt idt;
		Wrapper wrapper;
		Connector conn;
		ClassifierSignature signature;
		Iterator i;

		try
		{
			Informant.getCurrent().setLogLevel( Integer.MAX_VALUE );

			factory = ObjectFactory.getFactory( Agent.class );
			agent = ( Agent ) factory.retrieveObject( folderName );

			Informant.debug ( "Agent: " + agent.toString() );
			Informant.debug( "Wrappers: " + agent.getWrappers() );
			i = agent.getWrappers().iterator();
			while ( i.hasNext() )
			{
				wrapper = ( Wrapper ) i.next();
				Informant.debug( wrapper.toDisplayString() + ": " );
				// Needs getClassifierSignatures to be a List with at least one entry; an empty one
				// throws IndexOutOfBoundsException, which the outer catch wraps.
				signature = ( ClassifierSignature ) ( ( List ) wrapper.getClassifierSignatures() ).get( 0 );
				Informant.debug ( "" + ( signature.getPositiveWrapper() == null ) );
				Informant.debug( signature.getNegativeWrappers() );
			}

			wrapper = agent.getWrapper( requestWrapperName );
			conn = wrapper.getConnector( requestName );
			rd = conn.getRequestDeclaration();

			bindingSet = new RequestBindingSet();
			bindingSet.addBinding( "keywords", "windstar" );
			bindingSet.addBinding( "optionValue", "5013" );
			bindingSet.addBinding( "lowprice", "2000" );
			bindingSet.addBinding( "highprice", "5000" );
			bindingSet.addBinding( "lowyear", "1992" );
			// highyear is bound to an empty string rather than left unbound.
			bindingSet.addBinding( "highyear", "" );
			r = rd.makeRequest( bindingSet );
			document = r.getDocument();

			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			// Classifies against all of the agent's wrappers, so the wrapper used for extraction
			// may differ from the one that built the request.
			extractWrapper = Classifier.getCurrent().getBestClassification ( document, agent.getWrappers(), null );
			Informant.debug( "Classifier chooses wrapper: " + extractWrapper.toDisplayString() );

			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			idt = Extractor.run( extractWrapper, document );
			idt.doPostExtractionProcessing( null, false, true );
			Informant.debug( "ExtractedNode:\n" + idt.getRoot().toString() );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "===============================" );
			Informant.debug( "Flattened Data:\n" + FlattenedData.flatten ( idt.getRoot() ) );
		}
		catch ( Throwable t )
		{
			throw new FetchRuntimeException( t );
		}
	}

	/**
	 * Measures heap use while retrieving MAX Wrapper objects under distinct name keys, logging
	 * memory every 10000 retrievals and before and after repeated garbage collection.
	 */
	public static void test1 ( String[] args )
	{
		try
		{
			showMemory( 0 );
			// System.gc is only a request to the JVM; calling it three times gives the collector
			// more chances before the next reading.
			System.gc();
			System.gc();
			System.gc();
			showMemory( 0 );
			for ( int i = 0 ; i < Test.MAX ; i++ )
			{
				ObjectFactory factory;
				ObjectKey key;

				// A new key is built each iteration with name "0", "1", ... "999999", so no two
				// retrievals share a key.
				factory = ObjectFactory.getFactory( Wrapper.class );
				key = new ObjectKey();
				key.setProperty( "name", "" + i );
				factory.retrieveObject( key );

				if ( i % 10000 == 0 )
				{
					showMemory( i );
				}
			}
			showMemory( 0 );
			System.gc();
			System.gc();
			System.gc();
			showMemory( 0 );
		}
		catch ( Throwable t )
		{
			throw new FetchRuntimeException( t );
		}
	}


	/**
	 * Retrieves the agent for the file in args[0] through two separately built keys and logs
	 * whether the results are the same instance and whether they are equal, which shows whether
	 * the factory hands back one shared object.
	 */
	public static void test2 ( String[] args )
	{
		try
		{
			ObjectFactory factory;
			ObjectKey key1;
			ObjectKey key2;
			String filename;
			Agent a1;
			Agent a2;

			Informant.debug( "Count:" + args.length );
			// args must have at least one element, or ArrayIndexOutOfBoundsException is thrown and
			// wrapped by the catch.
			Informant.debug( "Arg 0:" + args[ 0 ] );
			// The canonical path makes different spellings of the same file produce the same key.
			filename = new File( args[ 0 ] ).getCanonicalPath();
			Informant.debug( "Filename:" + filename );

			factory = ObjectFactory.getFactory( Agent.class );
			key1 = factory.newKey( new String[] { filename } );
			key2 = factory.newKey( new String[] { filename } );

			a1 = ( Agent ) factory.retrieveObject( key1 );
			a2 = ( Agent ) factory.retrieveObject( key2 );

			Informant.debug( "==: " + ( a1 == a2 ) );
			Informant.debug( "=: " + a1.equals( a2 ) );
		}
		catch ( Throwable t )
		{
			throw new FetchRuntimeException( t );
		}
	}



	/**
	 * Fills an ObjectCache with MAX Double values twice, once built with true and once with false
	 * as its second argument, logging heap use so the two settings can be compared.
	 */
	public static void test3 ( String[] args )
	{
		try
		{
			ObjectCache cache;
			KeyMapper keyMapper;

			keyMapper = new KeyMapper()
			{
				// Returns null, so nothing can be loaded by key; the log line marks it if the
				// cache ever calls it.
				public Object getObject ( Class aClass, ObjectKey objectKey )
				{
					Informant.debug( "THIS SHOULD NOT BE CALLED" );
					return null;
				}

				// Keys each object by its toString, so new Double(5) gets the property key=5.0 and
				// every value in the loops gets a distinct key.
				public ObjectKey getObjectKey ( Object object )
				{
					ObjectKey ok;

					ok = new ObjectKey();
					ok.setProperty( "key", object.toString() );

					return ok;
				}

				public ObjectKey getNonReferencedKey ( ObjectKey aKey )
				{
					return aKey;
				}
			};

			showMemory( 0 );
			System.gc();
			System.gc();
			System.gc();
			showMemory( 0 );

			cache = new ObjectCache( keyMapper, true );
			for ( int i = 0 ; i < Test.MAX ; i++ )
			{
				cache.put( new Double ( i ) );
				if ( i % 10000 == 0 )
				{
					showMemory( i );
				}
			}
			// Dropping the only reference to the first cache lets the following gc calls reclaim
			// it, so the next readings show how much memory it held.
			cache = null;

			showMemory( 0 );
			System.gc();
			System.gc();
			System.gc();
			showMemory( 0 );

			cache = new ObjectCache( keyMapper, false );
			for ( int i = 0 ; i < Test.MAX ; i++ )
			{
				cache.put( new Double ( i ) );
				if ( i % 10000 == 0 )
				{
					showMemory( i );
				}
			}
		}
		catch ( Throwable t )
		{
			throw new FetchRuntimeException( t );
		}
	}
}
