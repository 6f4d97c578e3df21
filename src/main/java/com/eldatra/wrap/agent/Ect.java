/*
 * Holds a named tree of extraction nodes and gives access to it in two ways. Node lookups and name
 * lists are delegated to the root node. Text dumps are built by walking the root and all its
 * descendants with an anonymous visitor. toString joins the page name, the root's own text and the
 * extraction-rules dump.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.persistence.PersistentObject;

import java.util.List;

public class Ect extends PersistentObject {

   private String m_name;
   /**
    * Root of the node tree; every lookup and dump starts from this node.
    */
   private ExtractionNode m_root;

   public Ect(String name, ExtractionNode root) {
      m_name = name;
      m_root = root;
   }

   public String getName() {
      return m_name;
   }

   public void setName(String name) {
      m_name = name;
   }

   public ExtractionNode getRoot() {
      return m_root;
   }

   public String getRulesString() {
      return getExtractionRulesString();
   }

   public String getExtractionRulesString() {
      StringBuffer sb = new StringBuffer();
      sb.append("_STK_ORIGINAL_STALKER_\n");
      // The anonymous visitor can only capture a final local, so the buffer is aliased; both names
      // refer to the same StringBuffer.
      final StringBuffer sbFinal = sb;
      ExtractionNodeVisitor visitor = new ExtractionNodeVisitor() {
         public void visit(ExtractionNode extractionNode) {
            String rule = extractionNode.getItemRule();
            // A node with no item rule adds nothing here. A block is the node name plus ' item', a
            // blank line, the rule text, then a line _EOI_.
            if (rule != null) {
               sbFinal.append(extractionNode.getName());
               sbFinal.append(" item\n");
               sbFinal.append('\n');
               sbFinal.append(rule);
               sbFinal.append("\n_EOI_\n");
            }
            rule = extractionNode.getIterationRule();
            // Iteration rules get their own block, marked ' iter', so a node with both rules
            // writes two blocks.
            if (rule != null) {
               sbFinal.append(extractionNode.getName());
               sbFinal.append(" iter\n");
               sbFinal.append('\n');
               sbFinal.append(rule);
               sbFinal.append("\n_EOI_\n");
            }
         }
      };
      m_root.visitSelfAndDescendents(visitor);
      return sb.toString();
   }

   public String getValidationRulesString() {
      StringBuffer sb = new StringBuffer();
      final StringBuffer sbFinal = sb;
      ExtractionNodeVisitor visitor = new ExtractionNodeVisitor() {
         public void visit(ExtractionNode extractionNode) {
            sbFinal.append(extractionNode.getName());
            sbFinal.append('\n');
            // Unlike the extraction dump, this writes every node and calls toString with no null
            // check. Nodes built by EctFactory always have a rule because it substitutes an empty
            // ValidationRule.
            sbFinal.append(extractionNode.getValidationRule().toString());
            sbFinal.append('\n');
         }
      };
      m_root.visitSelfAndDescendents(visitor);
      return sb.toString();
   }

   public String getEctAsString() {
      return m_root.toEctString();
   }

   public String toString() {
      // The root's own string comes first, then the rules dump with its header line.
      StringBuffer sb = new StringBuffer("\nPAGE" + " " + m_name + ":\n");
      sb.append(m_root);
      sb.append(getRulesString());
      return sb.toString();
   }

   public ExtractionNode getNodeWithId(String id) {
      return m_root.getNodeWithId(id);
   }

   public ExtractionNode getNode(String name) {
      return m_root.getNode(name);
   }

   public NonLeafNode getNonLeafNode(String name) {
      return m_root.getNonLeafNode(name);
   }

   public LeafNode getLeafNode(String name) {
      return m_root.getLeafNode(name);
   }

   public List getLeafNodeNames() {
      return m_root.getLeafNodeNames();
   }

   public List getBinaryLeafNodeNames() {
      return m_root.getBinaryLeafNodeNames();
   }

   public List getNonLeafNodeNames() {
      return m_root.getNonLeafNodeNames();
   }

   public boolean hasValidationRules() {
      ExtractionNodeDetector detector = new ExtractionNodeDetector() {
         public boolean detect(ExtractionNode node) {
            return (node.getValidationRule().hasItems());
         }
      };
      // A non-null detector result means some node, the root included, has a validation rule with
      // items.
      return m_root.detectSelfAndDescendents(detector) != null;
   }

}
