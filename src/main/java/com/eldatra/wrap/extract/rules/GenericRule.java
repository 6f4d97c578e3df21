package com.eldatra.wrap.extract.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule of the form <code>type { id(argument) ... }</code>, applied by the extractor plug-in
 * registered under its type.
 */
public class GenericRule extends AbstractRule {

   private String m_type;
   /**
    * Kept in step with m_arguments: index i of both lists belongs to the same instruction.
    */
   private List m_instructions = new ArrayList();
   private List m_arguments = new ArrayList();

   public GenericRule(String type) {
      m_type = type;
   }

   /**
    * Returns the leading identifier of the rule, the key of its plug-in.
    */
   public String getType() {
      return m_type;
   }

   /**
    * Appends an instruction; the argument is null for empty parentheses.
    */
   public void addInstruction(String id, String argument) {
      // Both lists grow together, so an instruction and its argument always share an index.
      m_instructions.add(id);
      m_arguments.add(argument);
   }

   /**
    * Returns the id of instruction i, or null if there is none.
    */
   public String getInstruction(int i) {
      // i must not be negative; only an index past the end gives null.
      return (i < m_instructions.size()) ? (String) m_instructions.get(i) : null;
   }

   /**
    * Returns the argument of instruction i, or null if there is none.
    */
   public String getArgument(int i) {
      return (i < m_arguments.size()) ? (String) m_arguments.get(i) : null;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer(m_type).append(" {");
      for (int i = 0; i < m_instructions.size(); i++) {
         String argument = getArgument(i);
         sb.append(" ").append(getInstruction(i)).append("(");
         // A null argument prints as empty parentheses, e.g. type list with instruction next and
         // no argument gives "list { next() }".
         sb.append(argument == null ? "" : argument).append(")");
      }
      return sb.append(" }").toString();
   }
}
