/*
 * Runs a wrapper's extraction rules over a document's tokenized text to build an Idt tree, and
 * offers command-line ways to do this. The core run overload parses the rule tree and tokenizes
 * the content with one tokenization context, then hands both to ExtractionAlgorithm. The main
 * method either lists an agent's wrappers, extracts sample, file or URL documents and prints a
 * tree or flattened values, or runs a batch file that writes one XML element per line. A static
 * block registers the "$" matcher when the class loads, so the matcher is in place before any
 * method here runs.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.other.dom.NodePrinter;
import com.eldatra.other.dom.Nodes;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.utils.TokenizationUtils;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Ect;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocalFactory;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.DocumentRequestException;
import com.eldatra.wrap.document.request.RequestDeclaration;
import com.eldatra.wrap.extract.core.EctNode;
import com.eldatra.wrap.extract.core.ExtractionAlgorithm;
import com.eldatra.wrap.extract.core.PositionMatcher;
import com.eldatra.wrap.extract.core.Range;
import com.eldatra.wrap.extract.parser.ExtractionParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class Extractor {

	/**
	 * Calls the four-argument overload with no progress notifier; a ProgressCancelledException is
	 * rethrown wrapped in the unchecked FetchRuntimeException, so callers only declare
	 * ExtractorException.
	 */
	public static Idt run( Wrapper wrapper, Document document ) throws ExtractorException {
		try{
			return run( wrapper, document, null);
		}catch( ProgressCancelledException e ){
			throw new FetchRuntimeException(e);
		}		
	}

	/**
	 * Same wrapping as above, but passes an Ect that replaces the wrapper's own rule tree.
	 */
	public static Idt run( Wrapper wrapper, Ect dynamicEct, Document document ) throws ExtractorException {
		try{
			return run( wrapper, dynamicEct, document, null);
		}catch( ProgressCancelledException e ){
			throw new FetchRuntimeException(e);
		}		
	}




	public static Idt run( Wrapper wrapper, Document document, ProgressNotifier.Process note ) 
			throws ExtractorException , ProgressCancelledException {
		// A null Ect makes the core overload fall back to wrapper.getEct().
		return run( wrapper, null, document, note );
	}


	/**
	 * A non-null dynamicEct takes precedence over the wrapper's stored Ect. Extraction always
	 * starts from the Ect root and spans every token of the document content.
	 */
	public static Idt run( Wrapper wrapper, Ect dynamicEct, Document document, ProgressNotifier.Process note ) 
			throws ExtractorException , ProgressCancelledException {
		try{
			Ect ect = dynamicEct;
			if( ect == null ){
				ect = wrapper.getEct();
			}
			// The same context parses the rule tree below and tokenizes the content, so rules and
			// range come from one tokenizer setup.
			TokenizationContext ctxt = wrapper.buildTokenizationContext();
			EctNode root = ExtractionParser.createNode( ect.getRoot(), ctxt );

			String contents = document.getContent();
			// The range covers every token of the content, from first to last.
			Range range = new Range( ctxt.tokenize(contents) );
			ExtractionContext ecxt = new ExtractionContext( document );
			ExtractedNode extractedRoot = ExtractionAlgorithm.extractIdtFromRoot( ecxt, root, range, contents, note );
			Idt idt = new Idt( wrapper, document, extractedRoot );

			return idt;
		}
		catch( ProgressCancelledException e ){
			throw e;
		}
		catch( Throwable e ){			
			if( e instanceof ExtractorException ){
				throw (ExtractorException) e;
			}

			throw new ExtractorException( e, wrapper, document );
		}
	}
	
	
	
	
	static{
		// Binds the "$" pattern to the end-of-parent matcher on every available tokenizer.
		PositionMatcher eop = PositionMatcher.getEndOfParentInstance();
		TokenizationUtils.registerMatcherForAllAvailableTokenizers( "$", eop  );
	}

	
	
	


	/**
	 * Maps the url argument to documents: null gives every sample document of the wrapper;
	 * "sample:NAME" gives samples whose file name equals NAME ignoring case, which may be none or
	 * several; "file:" pointing at a directory gives one request per directory entry; any other
	 * "file:" path or URL gives one request.
	 */
	private static List getDocuments( Wrapper wrapper, String url ) throws DocumentRequestException {
		ArrayList documents = new ArrayList();
		String SAMPLE_PREFIX = "sample:";
		String FILE_PREFIX = "file:";

		if( url == null ){
			Iterator it = wrapper.getSampleDocuments().iterator();
			while( it.hasNext() ){
				SampleDocument sd = (SampleDocument) it.next();
				documents.add( sd.getDocument() );
			}
		}
		else if( url.startsWith(SAMPLE_PREFIX) ){
			String id = url.substring( SAMPLE_PREFIX.length() );
			Iterator it = wrapper.getSampleDocuments().iterator();
			while( it.hasNext() ){
				SampleDocument sd = (SampleDocument) it.next();
				// For example "sample:PAGE5.html" matches a sample named "Page5.html".
				if( id.equalsIgnoreCase(sd.getFileName()) ){
					documents.add( sd.getDocument() );
				}			
			}
		}
		else if( url.startsWith(FILE_PREFIX) ){
			String id = url.substring( FILE_PREFIX.length() );
			File file = new File( id );
			if( file.isDirectory() ){
				String[] samples = file.list();
				for( int i = 0; i < samples.length; i++ ){
					// Each entry becomes the original url plus separator plus entry name, e.g.
					// "file:Wrapper/4s234/samples" and "Page1.htm" give
					// "file:Wrapper/4s234/samples/Page1.htm".
					DocumentRequest request = new RequestDeclaration( url + File.separator + samples[i], true).makeRequest(null);
					documents.add( request.getDocument() );
				}
			}
			else{
				// The whole url, prefix included, is passed to the request.
				DocumentRequest request = new RequestDeclaration( url, true).makeRequest(null);
				documents.add( request.getDocument() );
			}			
		}
		else{
			DocumentRequest request = new RequestDeclaration( url, true).makeRequest(null);
			documents.add( request.getDocument() );
		}
		return documents;
	}

	/**
	 * Extracts the documents in list order; the first failing extraction throws and skips the
	 * rest. In csv mode only values are printed, one per line, with no attribute names or tuple
	 * separators.
	 */
	private static void extractDocuments( Wrapper wrapper, List docs, boolean csv )
	throws ExtractorException {
		Iterator it = docs.iterator();
		while( it.hasNext() ){
			Document document = (Document) it.next();
			Idt idt = run( wrapper, document );
			if( csv ){
				try{
					FlattenedData flattenedData = FlattenedData.flatten( idt );
					List tuples = flattenedData.getTuples();
					Iterator it2 = tuples.iterator();
					while( it2.hasNext() ){
						FlattenedData.Tuple tuple = (FlattenedData.Tuple) it2.next();
						Collection attrs = tuple.getAttributes();
						Iterator it3 = attrs.iterator();
						while( it3.hasNext() ){
							String attr = (String) it3.next();
							System.out.println( tuple.getValue( attr ) );
						}
					}
				}catch( FlattenerException e ){
					// A flattening failure is rethrown unchecked, since this method only declares
					// ExtractorException.
					throw new FetchRuntimeException(e);
				}
			}
			else{
				// Tree mode prints a blank line, the document URL, then the extracted tree.
				System.out.println( "" );
				System.out.println( document.getURLString() );				
				System.out.println( idt.getRoot().toString( 2, true ) );
			}

		}
	}





	/**
	 * Resolves agents and documents relative to two root directories and prints each result as an
	 * XML element; one DOM document is shared as the owner of every element it builds.
	 */
	private static class BatchExtractor {

		private String m_agentRoot;
		private String m_documentRoot;
		private NodePrinter m_out;
		private org.w3c.dom.Document m_xmlDoc;
		
		/**
		 * @param agentRoot directory holding the agents, each looked up by name beneath it
		 */
		public BatchExtractor( String agentRoot, String documentRoot, PrintStream out ) throws IOException {
			m_agentRoot = agentRoot;
			m_documentRoot = documentRoot;
			// The printer writes to the same stream on which doBatch writes the enclosing root
			// tags.
			m_out = NodePrinter.getInstance( out, "UTF-8", true, true );
			m_xmlDoc = Nodes.newDocument();
		}

		
		/**
		 * Looks up the agent under the agent root, then the named wrapper, then the file under the
		 * document root, and extracts it.
		 */
		public void extract( String filename, String agentName, String wrapperName ) 
				throws DocumentRequestException, ExtractorException, IOException {
			Agent agent = getAgent( agentName );
			Wrapper wrapper = agent.getWrapper( wrapperName );
			Document document = getDocument( filename );
			extract( filename, document, wrapper );
		}
		

		public Agent getAgent( String agentName ){
			ObjectFactory factory = ObjectFactory.getFactory( Agent.class );
			// The agent path is agentRoot plus separator plus name.
			return (Agent) factory.retrieveObject( m_agentRoot + File.separator + agentName );
		}
		

		public Document getDocument( String filename ) throws DocumentRequestException {
			// The "file:" prefix sends the request down the local file path.
			DocumentRequest request = new RequestDeclaration( "file:" + m_documentRoot + File.separator + filename, true).makeRequest(null);
			Document d = request.getDocument();
			return d;
		}

		public void extract( String filename, Document document, Wrapper wrapper ) throws ExtractorException, IOException {
			Idt idt = Extractor.run( wrapper, document );
			// The result root becomes a "File" element tagged with the batch line's file name.
			Element element = (Element) idt.getRoot().toXmlNode( "File", m_xmlDoc );
			element.setAttribute( "filename", filename );
			m_out.print( element );
		}


	}

	/**
	 * Reads a batch file whose first line is the agent root, second line the document root, and
	 * each further line "filename agentName wrapperName" separated by whitespace. Extra tokens are
	 * ignored; a line with fewer than three tokens throws NoSuchElementException outside the try
	 * and ends the batch.
	 */
	private static void doBatch( String batchFilename, String outputFilename ) throws IOException {
		Informant.getCurrent().setLogLevel( 0 );

		LineNumberReader in = new LineNumberReader( new FileReader( batchFilename ) );
		String agentRoot = in.readLine();
		String documentRoot = in.readLine();

		PrintStream out = new PrintStream( new FileOutputStream( outputFilename ) );

		// Each extracted element is printed between this opening tag and the closing tag after the
		// loop.
		out.println( "<ExtractedData>" );
		BatchExtractor extractor = new BatchExtractor( agentRoot, documentRoot, out );

		String line;
		while( (line = in.readLine()) != null ){
			StringTokenizer tokenStream = new StringTokenizer( line );
			String filename = tokenStream.nextToken();
			String agentName = tokenStream.nextToken();
			String wrapperName = tokenStream.nextToken();

			// A failure on one line is printed and skipped, so the remaining lines still run.
			try{
				extractor.extract( filename, agentName, wrapperName );
			}catch( Exception ex ){
				ex.printStackTrace();
			}
		}
		out.println( "</ExtractedData>" );
		out.close();
	}



	/**
	 * With "-batch" it needs two more arguments. Otherwise an optional "-c" is followed by the
	 * agent path, an optional wrapper name and an optional document url.
	 */
	public static void main( String[] args ) throws Exception {

		if( args.length == 0 ){
			System.out.println( "Usage:" );
			System.out.println( "agent" );
			System.out.println( "agent wrapper" );
			System.out.println( "agent wrapper sample:Page5.html" );
			System.out.println( "agent wrapper file:Wrapper/4s234/samples" );
			System.out.println( "[-c] agent wrapper file:Wrapper/4s234/samples/Page1.htm" );
			System.out.println( "-batch batchfile outputfile" );
			System.exit(1);
		}

		if( args[0].equals("-batch") ){
			doBatch( args[1], args[2] );
		}
		else{
			boolean csv = false;
			if( args[0].equals("-c") ){
				// For example {"-c","agent","w","sample:Page5.html"} becomes
				// {"agent","w","sample:Page5.html"} with csv set.
				String[] newArgs = new String[ args.length - 1 ];
				System.arraycopy( args, 1, newArgs, 0, newArgs.length );
				args = newArgs;
				csv = true;
			}


			String repositoryDirectory = "./";		

			// The agent argument is made absolute before it is turned into a hierarchical id.
			String agentName = new File(args[0]).getAbsolutePath(); 
			Class repositoryClass = AgentRepositoryLocal.class;
			AgentRepositoryLocalFactory factory = (AgentRepositoryLocalFactory) ObjectFactory.getFactory( repositoryClass );
			// The local repository is rooted at the current working directory and refreshed before
			// the agent lookup.
			AgentRepository repository = (AgentRepository) factory.retrieveObject( repositoryDirectory );
			repository.refreshHierarchy();

			HierarchicalId agentId = ((AgentRepositoryLocal)repository).makeHierarchicalId( agentName );
			Agent agent = repository.getAgent( agentId );

			// With only an agent given, it prints each wrapper id and extracts nothing.
			if( args.length < 2 ){
				Collection wrappers = agent.getWrappers();
				Iterator it = wrappers.iterator();
				while( it.hasNext() ){
					Wrapper wrapper = (Wrapper) it.next();
					System.out.println( wrapper.getId() );
				}
			}
			else{
				String wrapperName = args[1];
				Wrapper wrapper = agent.getWrapper( wrapperName );

				// Without a third argument the url is null, so every sample document of the
				// wrapper is extracted.
				String url = args.length > 2 ? args[2] : null;

				List documents = getDocuments( wrapper, url );
				extractDocuments( wrapper, documents, csv );			

			} // if more than one argument
		} // if else batch

	}

}
