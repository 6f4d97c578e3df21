/*
 * Classifies the text of an XML node against a keyword dictionary held in a database, and appends
 * the matches to the node's parent as a "matching_categories" element. applyToNode checks the data
 * source and resolves a version if none was chosen. It then builds the dictionary, evaluates the
 * article and writes one "category" element per match, holding the selected attribute fields and,
 * optionally, the concepts and phrases behind it. Selection settings arrive through setters, most
 * of which fire a change event, and clone copies them onto the new instance through those setters.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.other.dom.Nodes;
import com.eldatra.textclassification.error.TextClassificationException;
import com.eldatra.textclassification.kwic.impl.Article;
import com.eldatra.textclassification.kwic.impl.Category;
import com.eldatra.textclassification.kwic.impl.Concept;
import com.eldatra.textclassification.kwic.impl.Kwic;
import com.eldatra.textclassification.kwic.impl.KwicDictionary;
import com.eldatra.textclassification.kwic.impl.Phrase;
import com.eldatra.textclassification.kwic.utils.db.DBQueryUtil;
import com.eldatra.textclassification.kwic.utils.kwicdictionary.KwicDictionaryBuilder;
import com.eldatra.textclassification.kwic.utils.kwicdictionary.KwicDictionaryInfo;
import com.eldatra.textclassification.kwic.utils.kwicdictionary.helpers.CategoryFilteredByAttribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* This operation uses Text Classification to determine the categories the text contained within an XML node.
*/
public class ClassificationOperation
   extends
      AbstractAlterStructureOperation
{
   /**
    * Comma-separated attribute names written under each category; while it is empty, applyToNode
    * leaves the document untouched.
    */
   private String m_attributeSelection = "";
   private String m_dictionaryVersionDisplayString = "";
   private String m_attributes = "";
   /**
    * -1 means no version has been chosen yet; the first applyToNode call replaces it with the
    * latest database version, and that value then sticks for later calls and clones.
    */
   private int m_versionIdSelected = -1;
   /**
    * Passed unchanged to the dictionary builder together with the version id.
    */
   private int m_dictionaryIdSelected = -1;
   private int m_dictionaryVersionDropDownIndexSelected = 0;
   private boolean m_showKeywords = true;
   /**
    * Assigned only by getConfigInfo, during construction.
    */
   private String m_dictionaryDBName;

   public ClassificationOperation()
   {
      // Must run before the attribute lookup below, which reads m_dictionaryDBName and would
      // otherwise receive null.
      getConfigInfo();
      m_attributes = KwicDictionaryInfo.getDictionaryAttributesAsString( m_dictionaryDBName);
   }

   protected void applyToNode(
         Node a_node, Context a_context)
   {
      if (!m_attributeSelection.equals( ""))
      {
         Document xmlDoc = a_node.getOwnerDocument();
         // Results go onto the parent, so they become its last child rather than children of the
         // classified node.
         Node parent = a_node.getParentNode();
         Node nodeCategory;
         // Only the value of the node's first child is classified, so text split across several
         // children is partly ignored.
         String articleText = Nodes.getFirstChildValue( a_node);
         Article article = new Article( articleText);
         KwicDictionary dictionary;

         // The exception is not declared and propagates out of applyToNode, leaving the document
         // unchanged for this node.
         boolean isValidDictionaryDB = DBQueryUtil.validateDBConnection( m_dictionaryDBName);
         if ( !isValidDictionaryDB) {
            throw new TextClassificationException( "Invalid Dictionary Data Source '"+m_dictionaryDBName+"'");
         }
         if ( m_versionIdSelected == -1) {
            m_versionIdSelected = DBQueryUtil.getLatestDbVersion( m_dictionaryDBName);
         }

         // Get dictionary
         KwicDictionaryBuilder kwicDictionaryBuilder = new KwicDictionaryBuilder( m_dictionaryDBName, m_dictionaryIdSelected, m_versionIdSelected);
         dictionary = kwicDictionaryBuilder.buildDictionaryFromDB();

         // Evaluate article
         ArrayList categoryList = Kwic.evaluateArticle( article, dictionary);

         // Construct array of attribute fields to display.
         ArrayList attributeList = new ArrayList();
         StringTokenizer stringTokenizer;
         // For example, "name,code" yields ["name", "code"], while "name" goes into the list
         // whole.
         if ( m_attributeSelection.indexOf(",") != -1)
         {
            stringTokenizer = new StringTokenizer( m_attributeSelection, ",");
            while ( stringTokenizer.hasMoreTokens())
            {
               String attribute = stringTokenizer.nextToken();
               attributeList.add( attribute);
            }
         }
         else
         {
            attributeList.add( m_attributeSelection);
         }
         // Added once per call, even when no category matches, so callers always find this element
         // with its dictionary type.
         Node nodeCategories = xmlDoc.createElement( "matching_categories");
         ((Element)nodeCategories).setAttribute( "dictionary_type", dictionary.getDictionaryType());
         parent.appendChild( nodeCategories);

         Iterator categories = categoryList.iterator();
         Category category;
         int cntr;
         while ( categories.hasNext()) {
            category = (Category) categories.next();
            nodeCategory = xmlDoc.createElement( "category");
            nodeCategories.appendChild( nodeCategory);

            // Filter category info.  SysId is prepended, so the selected attributes
            // start at data item 1.
            String attributeSelectionActual = "sysid," + m_attributeSelection;
            // The attribute data is looked up again for every matched category.
            CategoryFilteredByAttribute categoryFilteredByAttribute = KwicDictionaryInfo.filterCategoryInfo( m_dictionaryDBName, category, attributeSelectionActual);
            Iterator attributes = attributeList.iterator();
            String attribute;
            cntr = 1;
            while ( attributes.hasNext())
            {
               attribute = (String) attributes.next();
               // Each element is named after the attribute itself, so attribute names must be
               // valid XML element names.
               nodeCategory.appendChild( Nodes.newElement( xmlDoc, attribute, categoryFilteredByAttribute.getDataItem( cntr)));
               cntr++;
            }
            // When false, each category holds only its attribute fields.
            if (m_showKeywords) {
               Node nodeConcept;
               Node nodeConcepts = xmlDoc.createElement( "matching_concepts");
               nodeCategory.appendChild( nodeConcepts);
               Iterator concepts = category.getAllConcepts();
               while ( concepts.hasNext()) {
                  Concept concept = (Concept) concepts.next();
                  nodeConcept = xmlDoc.createElement( "concept");
                  nodeConcepts.appendChild( nodeConcept);
                  nodeConcept.appendChild( Nodes.newElement( xmlDoc, "concept_id", concept.getId()));

                  Node nodePhrases = xmlDoc.createElement( "matching_phrases");
                  nodeConcept.appendChild( nodePhrases);
                  Iterator phrases = concept.getPhrases();
                  while ( phrases.hasNext()) {
                     Phrase phrase = (Phrase) phrases.next();

                     // Only valid phrases are written, but "matching_phrases" is added even when
                     // none qualify.
                     if ( phrase.isValid()) {
                        nodePhrases.appendChild( Nodes.newElement( xmlDoc, "phrase", phrase.getText()));
                     }
                  }

               }
            }
         }
      }
   }


   //***********************************************************
   // Superclass Overrides
   //***********************************************************

   /** {@inheritDoc} */
   public Object clone()
      throws CloneNotSupportedException
   {
      // Every field copied below goes through a setter, so each setter that fires a change event
      // fires it on the clone as well.
      ClassificationOperation clone = (ClassificationOperation) super.clone();
      clone.setAttributeSelection( getAttributeSelection());
      clone.setVersionIdSelected( getVersionIdSelected());
      clone.setDictionaryIdSelected( getDictionaryIdSelected());
      clone.setDictionaryVersionDisplayString( getDictionaryVersionDisplayString());
      clone.setAttributes( getAttributes());
      clone.setShowKeywords( getShowKeywords());
      return clone;
   }


   //***********************************************************
   // Property Accessors/Mutators
   //***********************************************************

   /** Return the selected attribute(s). */
   public String getAttributeSelection()
   {
      return m_attributeSelection;
   }

   /** Set the selected attribute(s) */
   public void setAttributeSelection(
                 String a_attributeSelection)
   {
      m_attributeSelection = a_attributeSelection;
      fireChangeEventOccurred();
   }

   /** Return the list of attributes for the selected dictionary. */
   public String getAttributes()
   {
      return m_attributes;
   }

   /** Set the list of attributes for the selected dictionary. */
   public void setAttributes(
                 String a_attributes)
   {
      m_attributes = a_attributes;
      fireChangeEventOccurred();
   }

   /**
    * Takes the text before the first "-", trims it and parses it; for example, "12 - draft" gives
    * token "12 ", then "12", then 12. An empty string, or one whose first token is not a number,
    * makes the Integer constructor throw NumberFormatException.
    */
   public int getVersionIdFromString( String a_str) {
      StringTokenizer stringTokenizer = new StringTokenizer( a_str, "-");
      int retVal = -1;
      String tmp = "";
      if (stringTokenizer.hasMoreTokens()) {
         tmp = (String) stringTokenizer.nextToken();
      }
      tmp = tmp.trim();
      retVal = new Integer( tmp).intValue();
      return retVal;
   }

   public int getVersionIdSelected()
   {
      return m_versionIdSelected;
   }

   /**
    * Unlike the string and flag setters, the id setters fire no change event.
    */
   public void setVersionIdSelected(
                 int a_id)
   {
      m_versionIdSelected = a_id;
   }

   public int getDictionaryIdSelected()
   {
      return m_dictionaryIdSelected;
   }

   public void setDictionaryIdSelected(
                 int a_id)
   {
      m_dictionaryIdSelected = a_id;
   }

   public int getDictionaryVersionDropDownIndexSelected() {
      return m_dictionaryVersionDropDownIndexSelected;
   }

   /**
    * Only stores the index and fires a change event; applyToNode never reads it.
    */
   public void setDictionaryVersionDropDownIndexSelected(
                 int a_index)
   {
      m_dictionaryVersionDropDownIndexSelected = a_index;
      fireChangeEventOccurred();
   }

   /** Return display string for the selected dictionary's version. */
   public String getDictionaryVersionDisplayString()
   {
      return m_dictionaryVersionDisplayString;
   }

   /** Set the display string for the selected dictionary's version. */
   public void setDictionaryVersionDisplayString(
                 String a_dictionaryVersionDisplayString)
   {
      m_dictionaryVersionDisplayString = a_dictionaryVersionDisplayString;
      fireChangeEventOccurred();
   }

   public boolean getShowKeywords()
   {
      return m_showKeywords;
   }

   public void setShowKeywords(
                 boolean a_test)
   {
      m_showKeywords = a_test;
      fireChangeEventOccurred();
   }

   public String getDictionaryDBName() {
      return m_dictionaryDBName;
   }

   /**
    * Sets the data source name from a fixed literal; no outside configuration is read.
    */
   private void getConfigInfo()
   {
      m_dictionaryDBName = "CADE-CAT";
   }
}
