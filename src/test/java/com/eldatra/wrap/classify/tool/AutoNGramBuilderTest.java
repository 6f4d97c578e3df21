/*
 * Feeds generated listing and detail pages to AutoNGramBuilder as candidate and negative
 * documents, then checks what the build produces. The first test uses candidates alone with the
 * most-to-least-similar build type and expects all six in the construction. The second adds
 * negatives with the smallest-to-largest type and checks that the shared footer's n-grams are gone
 * from a candidate's signature.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.wrap.classify.Classifier;
import com.eldatra.wrap.classify.ClassifierSignatureBuilderTest;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.classify.ngram.NGramSignatureConstruction;
import com.eldatra.wrap.document.main.Document;

import java.util.Iterator;

import junit.framework.TestCase;

/**
 * Builds n-gram signature constructions from sample pages, as the builder tools do.
 */
public class AutoNGramBuilderTest extends TestCase {

   /** Without negatives (SignatureFrame's Auto Generate) the construction takes every candidate. */
   public void testMostToLeastSimilarWithoutNegatives() {
      AutoNGramBuilder builder = new AutoNGramBuilder();
      for (int i = 1; i <= 6; i++) {
         // Candidate ids listing.1 to listing.6, with pages from seeds 1 to 6.
         builder.addCandidateDocument("listing." + i, page(ClassifierSignatureBuilderTest.listingPage(i)));
      }
      builder.addBuildType(AutoNGramBuilder.MOST_TO_LEAST_SIMILAR, AutoNGramBuilder.ALL_SAMPLES);

      builder.build();

      NGramSignatureConstruction construction =
         (NGramSignatureConstruction)builder.getNGramSignatureConstructions().get(0);
      // All six candidates end up in the construction.
      assertEquals(6, construction.getDocumentIds().size());
      assertFalse(construction.getLastNGramSignature().isEmpty());
   }

   /** N-grams that every candidate and every negative hold are taken out of the signatures. */
   public void testCommonNGramsRemoved() {
      AutoNGramBuilder builder = new AutoNGramBuilder();
      for (int i = 1; i <= 4; i++) {
         builder.addCandidateDocument("listing." + i, page(ClassifierSignatureBuilderTest.listingPage(i)));
         // Seeds 1 to 4 give four candidates and four negatives.
         builder.addNegativeDocument("detail." + i, page(ClassifierSignatureBuilderTest.detailPage(i)));
      }
      // The footer closes every page of both wrappers.
      NGramSignature footer = NGramSignature.newInstance(Classifier.buildTokenList("Copyright shop</div></body></html>"));
      String content = page(ClassifierSignatureBuilderTest.listingPage(1)).getContent();
      NGramSignature whole = NGramSignature.newInstance(Classifier.buildTokenList(content));
      // Every n-gram of the footer is found in listing page 1, so the footer really is present
      // before the build.
      assertEquals(footer.size(), whole.getMatchCount(footer));

      builder.addBuildType(AutoNGramBuilder.SMALLEST_TO_LARGEST, AutoNGramBuilder.ALL_SAMPLES);
      builder.build();

      NGramSignature signature = builder.getSignature("listing.1");
      for (Iterator i = footer.getNGrams().iterator(); i.hasNext(); ) {
         // None of the footer's n-grams is left in the candidate's signature after the build.
         assertFalse(signature.contains((NGram)i.next()));
      }
      // Removing the common n-grams must still leave a signature that is not empty.
      assertTrue(signature.size() > 0);
   }

   private static Document page(String html) {
      // Pages are built in memory from the HTML string; nothing is written to disk.
      return new Document(html, null, null);
   }
}
