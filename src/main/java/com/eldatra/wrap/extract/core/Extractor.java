/*
 * Command-line entry point that runs extraction on saved pages and prints the result. The
 * -ruletest mode parses one rule from a file, wraps it in a single leaf node and runs it on one
 * page, optionally several times. The -wrappertest mode loads an agent, builds the node tree of
 * one of its wrappers and runs it on one page or on every entry of a folder. In both modes each
 * page's whole content is tokenized into one range before extraction.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.ExtractionContext;
import com.eldatra.wrap.extract.parser.ExtractionParser;
import com.eldatra.wrap.extract.rules.AbstractRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class acts as a header to invoke the extractor from the
 * command line.
 */
public class Extractor implements Ect
{

    // ----------------------------------------------------------------------
    //
    // Public class methods
    //
    // ----------------------------------------------------------------------


    public static void main(String[] args) throws Exception
    {
        // usage() ends the process, so an invalid argument count never reaches the test calls.
        if (args.length == 0)
        {
            usage();
        }
        else if (args[0].equals("-ruletest"))
        {
            if ((args.length < 3) || (args.length > 4))
            {
                usage();
            }
            // The optional fourth argument is the repeat count and defaults to 1; a non-numeric
            // value throws NumberFormatException.
            ruleTest(args[1], args[2], 
                    (args.length > 3 ? Integer.parseInt(args[3]) : 1));
        }
        else if (args[0].equals("-wrappertest"))
        {
            if (args.length != 4)
            {
                usage();
            }
            wrapperTest(args[1],args[2],args[3]);
        }
        else
        {
            usage();
        }
    }

    /**
     * Runs the extraction c times and prints only the last result; with c of 0 the loop does not
     * run and null is printed. Both tokenizer names are fixed here.
     */
    public static void ruleTest(String ruleFileName, String pageFileName, int c)
    throws Exception
    {
        LeafEctNode en = new LeafEctNode();
        TokenizationContext ctx = TokenizationContext.newInstance("Stalker","Stalker");
        AbstractRule r =
            ExtractionParser.createRule(
                    Files.contentsAsString(ruleFileName), ctx);
        en.setItemExtraction(r);
        ExtractedNode extracted = null; 
        Document doc = Document.loadFromFile(pageFileName, false);
        ExtractionContext exCtx = new ExtractionContext(doc);
        String contents = doc.getContent();
        for (int i=0; i<c; ++i) {
            // Tokenizing inside the loop makes every repetition include it; for example, c of 5
            // tokenizes and extracts five times.
            Range range = new Range(ctx.tokenize(contents));
            extracted = ExtractionAlgorithm.extractIdtFromRoot(
                    exCtx, en, range, contents);
        }
        System.out.println(extracted);
    }

    public static void wrapperTest(
    		String agentFolderName, 
    		String wrapperName,
    		String fileOrFolder) throws Exception
    {
        ObjectFactory factory = ObjectFactory.getFactory(Agent.class);
        Agent agent = (Agent) factory.retrieveObject(agentFolderName);
        Wrapper wrapper = agent.getWrapper(wrapperName);
        // The wrapper's tokenizer id fills both arguments, and the same context both parses the
        // node tree and tokenizes every page.
        TokenizationContext ctx = TokenizationContext.newInstance(wrapper.getTokenizerId(),wrapper.getTokenizerId());
        EctNode ectNode = ExtractionParser.createNode(wrapper.getEct().getRoot(),ctx);
        File f = new File(fileOrFolder);
    	ArrayList names = new ArrayList();
        // A folder's entries come from listFiles without recursion or filtering, and each is
        // passed on as a page file; any other path is treated as a single page.
        if (f.isDirectory())
        {
        	names.addAll(Arrays.asList(f.listFiles()));
        } else {
        	names.add(f);
        }
        for(Iterator it = names.iterator();it.hasNext();) {
        	File file = (File) it.next();
        	wrapperTest(ctx, ectNode, file.getAbsolutePath());
        }
    }
    
    /**
     * Loads one page, tokenizes its whole content into a single range and prints what extractIdt
     * returns for the node tree, whereas -ruletest calls extractIdtFromRoot.
     */
    public static void wrapperTest(
    		TokenizationContext ctx,
    		EctNode ectNode, 
    		String pageFileName) throws Exception
    {
        Document doc = Document.loadFromFile(pageFileName, false);
        ExtractionContext exCtx = new ExtractionContext(doc);
        String contents = doc.getContent();
        Range range = new Range(ctx.tokenize(contents));
        ExtractedNode extracted = ExtractionAlgorithm.extractIdt(exCtx, ectNode, range, contents);
        System.out.println(extracted);
    }

    /**
     * Prints the two accepted forms and ends the process with status 1.
     */
    public static void usage()
    {
        System.out.println("java ... -ruletest rulefilename pagefilename [count]");
        System.out.println("         -wrappertest agentfolder wrapper pagefilename");
        System.exit(1);
    }

}
