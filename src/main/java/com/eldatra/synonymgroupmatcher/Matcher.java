package com.eldatra.synonymgroupmatcher;

import com.eldatra.synonymgroupmatcher.data.DataObject;
import com.eldatra.synonymgroupmatcher.data.DataObjectsSet;
import com.eldatra.synonymgroupmatcher.data.Match;
import com.eldatra.synonymgroupmatcher.data.MatchMap;
import com.eldatra.synonymgroupmatcher.data.MatchResults;
import com.eldatra.synonymgroupmatcher.data.SetOfSynonymGroupsMatchingSets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches input objects to candidate objects by attribute values, each value first normalized
 * through synonym groups, so that "Afghan" matches a candidate named "Afghanistan".
 */
public class Matcher {

   /** Prefix of the names under which a match's attributes are copied onto the input. */
   public static final String ATTRIBUTE_PREFIX = "matched_";

   public Matcher() {
   }

   /**
    * Matches each input to the candidates one of whose match attributes equals one of the
    * input's attributes, both normalized through the named synonym sets (comma list). When an
    * input has exactly one match, the match's transfer attributes are copied onto (a copy of)
    * the input, named with ATTRIBUTE_PREFIX.
    * @param candidateAttributeNames comma list of the candidates' attributes to match on
    * @param inputAttributeNames comma list of the inputs' attributes to match on
    * @param transferAttributeNames comma list of the candidates' attributes to copy
    */
   public MatchResults process(SetOfSynonymGroupsMatchingSets synonymSets, String synonymSetNames,
         DataObjectsSet candidates, String candidateAttributeNames, DataObjectsSet inputs,
         String inputAttributeNames, String transferAttributeNames) {
      String[] candidateNames = candidateAttributeNames.split(",");
      String[] inputNames = inputAttributeNames.split(",");
      String[] transferNames = transferAttributeNames.split(",");
      MatchMap mappings = new MatchMap();
      DataObjectsSet results = new DataObjectsSet();
      for (int i = 0; i < inputs.size(); i++) {
         DataObject input = inputs.get(i);
         Set inputValues = new HashSet();
         for (int j = 0; j < inputNames.length; j++) {
            String value = input.getAttributeValue(inputNames[j].trim());
            // Blank input values are left out, so an empty attribute matches nothing.
            if (value != null && value.trim().length() > 0) {
               inputValues.add(synonymSets.normalize(synonymSetNames, value));
            }
         }
         List matches = new ArrayList();
         for (int c = 0; c < candidates.size(); c++) {
            for (int j = 0; j < candidateNames.length; j++) {
               String value = candidates.get(c).getAttributeValue(candidateNames[j].trim());
               // Candidate values are normalized again for every input, so the cost grows with
               // inputs times candidates times attributes.
               if (value != null && inputValues.contains(synonymSets.normalize(synonymSetNames, value))) {
                  matches.add(candidates.get(c));
                  // A candidate is listed once even when several of its attributes match.
                  break;
               }
            }
         }
         // Null, not an empty list, marks an input with no match; the key is the input's index.
         mappings.put(String.valueOf(i), new Match(matches.isEmpty() ? null : matches));
         // Every input gets a result, in input order; the input itself is not changed.
         DataObject result = input.copy();
         // With no match or several, the result is the plain copy.
         if (matches.size() == 1) {
            DataObject match = (DataObject)matches.get(0);
            for (int j = 0; j < transferNames.length; j++) {
               String name = transferNames[j].trim();
               // A candidate lacking the attribute gives a null value; sets made by
               // InMemoryObjectsSetFactory hold "" instead.
               result.setAttributeValue(ATTRIBUTE_PREFIX + name, match.getAttributeValue(name));
            }
         }
         results.add(result);
      }
      return new MatchResults(mappings, results);
   }
}
