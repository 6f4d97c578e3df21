/*
 * Adds XPath evaluation to the extraction rules, registered under the name "extractfromxml". Both
 * rule methods accept only the instruction "xpath" and take the expression from the rule's first
 * argument. They evaluate it against the node held in the incoming results if there is one,
 * otherwise against a document parsed from their content. An extraction rule yields the result's
 * string form. An iteration rule yields one result per selected node, with that node stored as its
 * object, so later rules on those results evaluate against the node instead of parsing text again.
 */
package com.eldatra.wrap.extract.xmlplugin;

import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.extract.ExtractionContext;
import com.eldatra.wrap.extract.core.ExtractionResults;
import com.eldatra.wrap.extract.core.ExtractorPlugIn;
import com.eldatra.wrap.extract.core.ExtractorPlugInRegistry;
import com.eldatra.wrap.extract.core.IterationResults;
import com.eldatra.wrap.extract.rules.DataRuleException;
import com.eldatra.wrap.extract.rules.GenericRule;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlPlugIn implements ExtractorPlugIn {

        private static final String XPATH = "xpath";

        @Override
        public ExtractionResults applyExtractionRule(ExtractionContext ctx, GenericRule rule, ExtractionResults exResults)
        throws DataRuleException {
                // A missing instruction or expression gives a null result rather than an error;
                // any other instruction name throws a RuntimeException.
                String instId = rule.getInstruction(0);
                if (instId == null) return null;
                if (instId.equals(XPATH)) {
                        try {
                                String xpath = rule.getArgument(0);
                                if (xpath == null) return null;
                                Node contextNode;
                                Object o = exResults.getObject();
                                // Reusing a node held from an iteration keeps relative XPath
                                // expressions scoped to that node; otherwise the content text is
                                // parsed.
                                if (o != null && o instanceof Node) {
                                        contextNode = (Node) o;
                                } else {
                                        contextNode = Nodes.parse(exResults.getContent());
                                }
                                // eval yields a single value, such as a string, number, boolean or
                                // node set, which is turned into a string below.
                                XObject result = XPathAPI.eval(contextNode, xpath);
                                if (result == null) {
                                        return null;
                                }
                                String resultStr = result.toString();
                                // The new results carry the original page content along with the
                                // extracted string.
                                return new ExtractionResults(exResults.getPageContent(), resultStr);
                        } catch (TransformerException e) {
                                throw new DataRuleException(e.getMessage());
                        }
                } else {
                        // Unknown instruction
                        throw new RuntimeException("Unhandled extraction rule: " + rule);
                }
        }

        @Override
        public IterationResults applyIterationRule(ExtractionContext ctx, GenericRule rule, ExtractionResults exResults)
        throws DataRuleException {
                String instId = rule.getInstruction(0);
                if (instId == null) return null;
                if (instId.equals(XPATH)) {
                        try {
                                String xpath = rule.getArgument(0);
                                if (xpath == null) return null;
                                Node contextNode;
                                Object o = exResults.getObject();
                                if (o != null && o instanceof Node) {
                                        contextNode = (Node) o;
                                } else {
                                        contextNode = Nodes.parse(exResults.getContent());
                                }
                                NodeList result = XPathAPI.selectNodeList(contextNode, xpath);
                                if (result == null) {
                                        return null;
                                }
                                List<ExtractionResults> out = new ArrayList<ExtractionResults>();
                                // An expression that selects no nodes gives empty iteration
                                // results, not null.
                                for (int i = 0; i < result.getLength(); i++) {
                                        // Each item keeps the page content and holds the node
                                        // itself, with no extracted text.
                                        ExtractionResults r = new ExtractionResults(exResults.getPageContent());
                                        r.setObject(result.item(i));
                                        out.add(r);
                                }
                                return new IterationResults(out);
                        } catch (TransformerException e) {
                                throw new DataRuleException(e.getMessage());
                        }
                } else {
                        // Unknown instruction
                        throw new RuntimeException("Unhandled extraction rule: " + rule);
                }
        }

        /**
         * Registers a new instance under the name "extractfromxml".
         */
        public static void register() {
                ExtractorPlugInRegistry.register("extractfromxml", new XmlPlugIn());
        }

}
