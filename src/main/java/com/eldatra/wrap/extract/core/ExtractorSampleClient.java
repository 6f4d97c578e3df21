package com.eldatra.wrap.extract.core;

import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.utils.TokenizationUtils;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.ExtractionContext;
import com.eldatra.wrap.extract.parser.ExtractionParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

/**
 * This class provides a working sample of how to use the extractor.
 * It manually creates and invokes an ect along with some begin and 
 * end rules to extract City/Forecast information from a page.
 */
public class ExtractorSampleClient
{

    private static BufferedReader m_ruleReader;        
                            // Used to read the rule file holding all the rules sequentially
    private static TokenizationContext m_ctx;
                            // Needed to tokenize the content

    public static void main(String[] args) throws Exception
    {
        // Register the end-of-parent matcher for all available tokenizers.
        PositionMatcher eop = PositionMatcher.getEndOfParentInstance();
        // Makes "$" mean end-of-parent in rules for every tokenizer; it must run before any rule
        // is parsed.
        TokenizationUtils.registerMatcherForAllAvailableTokenizers("$",eop);

        if (args.length != 2) {
            System.err.println("Need name of rule file and html page.");
            System.err.println("See 'rules.txt' for a sample of the structure of the rule file.");
            System.exit(1);
        }
        m_ctx = TokenizationContext.newInstance("Stalker", "Stalker");
        m_ruleReader = new BufferedReader(new FileReader(args[0]));
        NonExtractingGroupEctNode root = buildEct();    // build our ect from the rules file
        Document doc = Document.loadFromFile(args[1], false);
        // initialize the context and extract from the ect
        ExtractionContext ctx = new ExtractionContext(doc);
        String contents = doc.getContent();
        Range range = new Range(m_ctx.tokenize(contents));
        ExtractedNode extracted = ExtractionAlgorithm.extractIdt(ctx, root, range, contents);
        printExtractedData(extracted, 0);
    }

    /**
     * Rules are read in a fixed order from the file: City, Forecast item, Forecast iteration, Day,
     * High. The file must list them in exactly that order.
     */
    private static NonExtractingGroupEctNode buildEct() throws IOException 
    {
        NonExtractingGroupEctNode root = new NonExtractingGroupEctNode();
        root.setName("Root");
        LeafEctNode city = new LeafEctNode();
        city.setName("City");
        city.setItemExtraction(ExtractionParser.createRule(readRule(), m_ctx));
        root.getChildren().add(city);                
        ListEctNode forecast = new ListEctNode();           // this is the 'list' node
        forecast.setItemExtraction(ExtractionParser.createRule(readRule(), m_ctx));
        forecast.setIteration(ExtractionParser.createRule(readRule(), m_ctx));
        forecast.setName("Forecast");
        LeafEctNode day = new LeafEctNode();
        day.setName("Day");
        day.setItemExtraction(ExtractionParser.createRule(readRule(), m_ctx));
        forecast.getChildren().add(day);
        LeafEctNode high = new LeafEctNode();
        high.setName("High");
        high.setItemExtraction(ExtractionParser.createRule(readRule(), m_ctx));
        forecast.getChildren().add(high);
        root.getChildren().add(forecast);                
        return root;
    }

    /**
     * A rule ends at the first blank or whitespace-only line or at end of file; at end of file the
     * result is the empty string.
     */
    private static String readRule() throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;
        while (((line = m_ruleReader.readLine()) != null) &&
                (!line.matches("\\s*"))) {
            sb.append(line);
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }

    /**
     * Prints one space of indent per tree level.
     */
    private static void printExtractedData(ExtractedNode extracted, int depth) {
        for (int i=0; i<depth; ++i) {
            System.out.print(' ');
        }
        System.out.println(extracted.getName() + ": " + extracted.getExtractedContent());
        for (Iterator it=extracted.getChildren().iterator(); it.hasNext(); ) {
            ExtractedNode child = (ExtractedNode)it.next();
            printExtractedData(child, depth + 1);
        }
    }

}
