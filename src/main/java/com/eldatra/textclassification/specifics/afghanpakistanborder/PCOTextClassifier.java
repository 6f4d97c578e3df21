package com.eldatra.textclassification.specifics.afghanpakistanborder;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.javax.Files;
import com.eldatra.other.dom.Nodes;
import com.eldatra.synonymgroupmatcher.data.SetOfSynonymGroupsMatchingSets;
import com.eldatra.synonymgroupmatcher.data.SetOfSynonymGroupsMatchingSetsFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tells which countries and regions a text is about, and whether it is about the
 * Pakistan-Afghanistan border.
 * <p>
 * Files: the keyword files (XML) hold categories, &lt;Category type="country|region"
 * name="..."&gt;&lt;Keyword&gt;...&lt;/Keyword&gt;...&lt;/Category&gt;; the synonyms file holds
 * country names as synonym groups (see SetOfSynonymGroupsMatchingSetsFactory); the border keyword
 * file holds one keyword a line; the model holds a weight a line, "word weight", and the line
 * "BIAS weight" for the constant term. A text is about the border when it holds a border keyword
 * and the weights of its words add up (with the bias) to more than zero.
 */
public class PCOTextClassifier {

   /**
    * Apostrophes belong to the word, so "Pakistan's" is one token.
    */
   private static final Pattern s_word = Pattern.compile("[\\p{L}\\p{N}']+");

   private final Map m_weights = new HashMap();
   private double m_bias = 0;
   /** Category name to its keyword patterns. */
   private final Map m_countryKeywords;
   private final Map m_regionKeywords;
   private final SetOfSynonymGroupsMatchingSets m_countrySynonyms;
   private final List m_borderKeywords = new ArrayList();

   public PCOTextClassifier(String modelFile, String countryKeywordsFile, String countrySynonymsFile,
         String borderKeywordFile, String regionKeywordFile) {
      try {
         Iterator lines = readLines(modelFile).iterator();
         while (lines.hasNext()) {
            // fields[0] is the word, fields[1] its weight; a line without a weight throws.
            String[] fields = ((String)lines.next()).split("\\s+");
            double weight = Double.parseDouble(fields[1]);
            // Only "BIAS" in capitals is the constant term.
            if (fields[0].equals("BIAS")) {
               m_bias = weight;
            } else {
               // Lower-cased to match the lower-cased text in isAboutBorder; a word listed twice
               // keeps its last weight.
               m_weights.put(fields[0].toLowerCase(), new Double(weight));
            }
         }
         lines = readLines(borderKeywordFile).iterator();
         while (lines.hasNext()) {
            m_borderKeywords.add(keywordPattern((String)lines.next()));
         }
      } catch (IOException e) {
         throw new FetchRuntimeException(e);
      }
      m_countryKeywords = readCategories(countryKeywordsFile, "country");
      m_regionKeywords = readCategories(regionKeywordFile, "region");
      m_countrySynonyms = SetOfSynonymGroupsMatchingSetsFactory.create(new File(countrySynonymsFile));
   }

   /**
    * Returns [0] the countries (comma list), [1] "true" or "false" for the border, [2] the
    * regions (comma list) of the title (may be null) and text.
    */
   public String[] classify(String title, String text) {
      if (title != null) {
         // The newline is white space, so a keyword phrase may span the end of the title and the
         // start of the text.
         text = title + "\n" + text;
      }
      // Keyword categories come first; the LinkedHashSet keeps that order and adds a canonical
      // form only if no category of exactly that name was found.
      Set countries = new LinkedHashSet(findCategories(m_countryKeywords, text));
      Iterator setNames = m_countrySynonyms.getNames().iterator();
      while (setNames.hasNext()) {
         Iterator synonyms = m_countrySynonyms.getSynonyms((String)setNames.next()).entrySet().iterator();
         while (synonyms.hasNext()) {
            Map.Entry synonym = (Map.Entry)synonyms.next();
            // Synonym keys are lower-case with single blanks; the case-insensitive pattern, \s+
            // between words, still finds them in any case and spacing.
            if (keywordPattern((String)synonym.getKey()).matcher(text).find()) {
               countries.add(synonym.getValue());
            }
         }
      }
      return new String[] {Collections.asDelimitedString(new ArrayList(countries), ", "), String.valueOf(isAboutBorder(text)),
         Collections.asDelimitedString(findCategories(m_regionKeywords, text), ", ")};
   }

   private boolean isAboutBorder(String text) {
      boolean hasKeyword = false;
      // Stops at the first keyword found; weights are only added up when there is one.
      for (Iterator i = m_borderKeywords.iterator(); i.hasNext() && !hasKeyword;) {
         hasKeyword = ((Pattern)i.next()).matcher(text).find();
      }
      if (!hasKeyword) {
         return false;
      }
      double score = m_bias;
      Matcher words = s_word.matcher(text.toLowerCase());
      while (words.find()) {
         // Every occurrence counts: with bias -1.5 and weights border 2.0 and kabul 0.3, "Kabul
         // border border" scores 2.8.
         Double weight = (Double)m_weights.get(words.group());
         if (weight != null) {
            score += weight.doubleValue();
         }
      }
      return score > 0;
   }

   /** Returns the names of the categories one of whose keywords the text holds. */
   private static List findCategories(Map categories, String text) {
      List found = new ArrayList();
      for (Iterator i = categories.entrySet().iterator(); i.hasNext();) {
         Map.Entry category = (Map.Entry)i.next();
         for (Iterator k = ((List)category.getValue()).iterator(); k.hasNext();) {
            if (((Pattern)k.next()).matcher(text).find()) {
               // Each category is named once, in file order, however many keywords hit.
               found.add(category.getKey());
               break;
            }
         }
      }
      return found;
   }

   private static Map readCategories(String file, String type) {
      Map categories = new LinkedHashMap();
      NodeList categoryNodes = Nodes.parse(new File(file)).getElementsByTagName("Category");
      for (int i = 0; i < categoryNodes.getLength(); i++) {
         Element category = (Element)categoryNodes.item(i);
         // Type compares ignoring case; categories of other types in the same file are skipped.
         if (category.getAttribute("type").equalsIgnoreCase(type)) {
            List keywords = new ArrayList();
            NodeList keywordNodes = category.getElementsByTagName("Keyword");
            for (int j = 0; j < keywordNodes.getLength(); j++) {
               keywords.add(keywordPattern(keywordNodes.item(j).getTextContent().trim()));
            }
            categories.put(category.getAttribute("name"), keywords);
         }
      }
      return categories;
   }

   /** A keyword as a whole word or phrase, in any case and spacing. */
   private static Pattern keywordPattern(String keyword) {
      String[] words = keyword.trim().split("\\s+");
      // Letters and digits of any script count as word characters, so "Iran" does not match inside
      // "Iranian".
      StringBuffer regex = new StringBuffer("(?<![\\p{L}\\p{N}])");
      for (int i = 0; i < words.length; i++) {
         regex.append((i > 0) ? "\\s+" : "").append(Pattern.quote(words[i]));
      }
      return Pattern.compile(regex.append("(?![\\p{L}\\p{N}])").toString(),
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
   }

   /** The file's lines, trimmed, without blank lines and # comments. */
   private static List readLines(String file) throws IOException {
      List lines = new ArrayList();
      // Splitting on \r?\n reads Unix and Windows line ends alike.
      String[] allLines = Files.contentsAsString(new File(file), "UTF-8").split("\r?\n");
      for (int i = 0; i < allLines.length; i++) {
         String line = allLines[i].trim();
         if (line.length() > 0 && !line.startsWith("#")) {
            lines.add(line);
         }
      }
      return lines;
   }
}
