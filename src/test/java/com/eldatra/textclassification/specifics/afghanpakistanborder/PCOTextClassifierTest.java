/*
 * Builds a PCOTextClassifier from four files written into a temporary folder: a model file of
 * weights with a BIAS line, category keywords, country synonyms and a line list of border
 * keywords. It then checks the three strings that classify returns: countries, the border flag and
 * regions. The keywords file's path is passed a second time as the last constructor argument.
 */
package com.eldatra.textclassification.specifics.afghanpakistanborder;

import com.eldatra.common.util.javax.Files;

import java.io.File;

import junit.framework.TestCase;

/**
 * The classification behind PostProcessorCustom's "classify" option: countries (by keyword or
 * country-name synonym), border (keyword present and model score above zero), regions.
 */
public class PCOTextClassifierTest extends TestCase {

   private File m_folder;

   protected void setUp() throws Exception {
      // createTempFile reserves a unique name; the file is deleted and a folder made at that name.
      m_folder = File.createTempFile("pco", "");
      m_folder.delete();
      m_folder.mkdir();
   }

   protected void tearDown() throws Exception {
      File[] files = m_folder.listFiles();
      // Only files directly in the folder are deleted, since write never makes subfolders.
      for (int i = 0; i < files.length; i++) {
         files[i].delete();
      }
      m_folder.delete();
   }

   public void testCountriesBorderAndRegionsOfAText() {
      PCOTextClassifier classifier = new PCOTextClassifier(
            write("classifier.mdl", "BIAS -1\nborder 1\ncrossing 1\ntalks -0.5\n"),
            write("ClassificationKeywords.xml", "<ClassificationKeywords>"
                  + "<Category type=\"country\" name=\"Pakistan\"><Keyword>Islamabad</Keyword></Category>"
                  + "<Category type=\"region\" name=\"Waziristan\"><Keyword>North Waziristan</Keyword>"
                  + "<Keyword>Miranshah</Keyword></Category></ClassificationKeywords>"),
            write("synonyms.xml", "<SetOfSynonymGroupsMatchingSets><SynonymGroupsMatchingSet name=\"country\">"
                  + "<SynonymGroup><Synonym>Afghanistan</Synonym><Synonym>Afghan</Synonym></SynonymGroup>"
                  + "</SynonymGroupsMatchingSet></SetOfSynonymGroupsMatchingSets>"),
            write("keywords.txt", "# border keywords\nDurand Line\nborder\n"),
            new File(m_folder, "ClassificationKeywords.xml").getPath());

      String[] classes = classifier.classify(null,
            "Afghan and Pakistani troops met at the border crossing near Miranshah, officials in Islamabad said.");
      // Pakistan comes from the keyword Islamabad, Afghanistan from the synonym Afghan, and they
      // come out in that order.
      assertEquals("Pakistan, Afghanistan", classes[0]);
      // The border keyword "border" occurs, and the model file gives both border and crossing a
      // positive weight.
      assertEquals("true", classes[1]);
      // Miranshah is a keyword of the region Waziristan.
      assertEquals("Waziristan", classes[2]);

      // A border keyword alone is not enough: the model scores this text below zero.
      assertEquals("false", classifier.classify("Border talks", "The talks stalled.")[1]);
      // No country keyword or synonym occurs in the text, so the countries entry is the empty
      // string.
      assertEquals("", classifier.classify(null, "The talks stalled.")[0]);
   }

   private String write(String name, String contents) {
      File file = new File(m_folder, name);
      Files.replaceContents(file, contents);
      // The path is returned so each write call can be passed straight to the constructor.
      return file.getPath();
   }
}
