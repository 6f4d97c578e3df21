/*
 * Builds a SetOfSynonymGroupsMatchingSets from an XML file: for each SynonymGroupsMatchingSet and
 * each SynonymGroup in it, every Synonym's trimmed text is added under the set's name, paired with
 * the group's first synonym as its canonical form.
 */
package com.eldatra.synonymgroupmatcher.data;

import com.eldatra.other.dom.Nodes;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads synonym sets from XML:
 * <pre>
 * &lt;SetOfSynonymGroupsMatchingSets&gt;
 *    &lt;SynonymGroupsMatchingSet name="country"&gt;
 *       &lt;SynonymGroup&gt;&lt;Synonym&gt;Afghanistan&lt;/Synonym&gt;&lt;Synonym&gt;Afghan&lt;/Synonym&gt;&lt;/SynonymGroup&gt;
 *    &lt;/SynonymGroupsMatchingSet&gt;
 * &lt;/SetOfSynonymGroupsMatchingSets&gt;
 * </pre>
 * The first synonym of a group is its canonical form.
 */
public class SetOfSynonymGroupsMatchingSetsFactory {

   private SetOfSynonymGroupsMatchingSetsFactory() {
   }

   public static SetOfSynonymGroupsMatchingSets create(File file) {
      SetOfSynonymGroupsMatchingSets sets = new SetOfSynonymGroupsMatchingSets();
      // Finds set elements at any depth, in document order.
      NodeList setNodes = Nodes.parse(file).getElementsByTagName("SynonymGroupsMatchingSet");
      for (int i = 0; i < setNodes.getLength(); i++) {
         Element setNode = (Element)setNodes.item(i);
         String setName = setNode.getAttribute("name");
         NodeList groupNodes = setNode.getElementsByTagName("SynonymGroup");
         for (int j = 0; j < groupNodes.getLength(); j++) {
            String canonical = null;
            // Only direct children named Synonym count; text and other children are skipped.
            for (Node child = groupNodes.item(j).getFirstChild(); child != null; child = child.getNextSibling()) {
               if (child.getNodeName().equals("Synonym")) {
                  String synonym = child.getTextContent().trim();
                  if (canonical == null) {
                     // The first synonym is also added mapping to itself, so normalize keeps it as
                     // is.
                     canonical = synonym;
                  }
                  // A synonym repeated later in the same set replaces the earlier group's
                  // canonical form.
                  sets.add(setName, synonym, canonical);
               }
            }
         }
      }
      return sets;
   }
}
