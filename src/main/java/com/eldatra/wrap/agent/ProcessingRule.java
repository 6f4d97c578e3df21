package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;

import java.util.List;

/**
 * Rule that holds the processing settings for an extraction node.
 */
public class ProcessingRule extends ContentRule {

   /**
    * Should strip HTML tags.
    */
   private boolean m_shouldStripHtml;

   /**
    * Should create full (absolute) URL.
    */
   private boolean m_shouldMakeAbsoluteUrl;

   /**
    * Should recognize as binary data.
    */
   private boolean m_shouldFetchBinaryData;

   /**
    * Should perform URL decoding.
    */
   private boolean m_shouldDecodeUrl;

   /**
    * Should perform HTML decoding.
    */
   private boolean m_shouldDecodeHtml;

   /**
    * Should perform XML decoding.
    */
   private boolean m_shouldDecodeXml;

   /**
    * Should perform apply regular expresssion.
    */
   private boolean m_shouldApplyRegExpr;

   /**
    * Should perform custom postprocess.
    */
   private boolean m_shouldPostProcessCustom;

   /**
    * Expression for custom postprocess.
    */
   private String m_shouldPostProcessCustomExpr;

   /**
    * Regular expression pattern.
    */
   private String m_regExprPattern;

   /**
    * Regular expression substituion.
    */
   private String m_regExprSubst;

   /**
    * Getter for indicator of whether to strip HTML tags.
    * @return Indicator of whether to strip HTML tags.
    */
   public boolean shouldStripHtml() {

      return m_shouldStripHtml;
   }

   /**
    * Setter for indicator of whether to strip HTML tags.
    * @param shouldStripHtml Indicator of whether to strip HTML tags.
    */
   public void setShouldStripHtml(boolean shouldStripHtml) {

      m_shouldStripHtml = shouldStripHtml;
   }

   /**
    * Getter for indicator of whether to make absolute URL.
    * @return Indicator of whether to make absolute URL.
    */
   public boolean shouldMakeAbsoluteUrl() {

      return m_shouldMakeAbsoluteUrl;
   }

   /**
    * Setter for indicator of whether to make absolute URL.
    * @param shouldMakeAbsoluteUrl Indicator of whether to make absolute URL.
    */
   public void setShouldMakeAbsoluteUrl(boolean shouldMakeAbsoluteUrl) {

      m_shouldMakeAbsoluteUrl = shouldMakeAbsoluteUrl;
   }

   /**
    * Getter for indicator of whether to treat data as binary.
    * @return Indicator of whether treat data as binary.
    */
   public boolean shouldFetchBinaryData() {

      return m_shouldFetchBinaryData;
   }

   /**
    * Setter for indicator of whether to treat data as binary.
    * @param shouldFetchBinaryData Indicator of whether treat data as binary.
    */
   public void setShouldFetchBinaryData(boolean shouldFetchBinaryData) {

      m_shouldFetchBinaryData = shouldFetchBinaryData;
   }

   /**
    * Getter for indicator of whether to perform URL decoding.
    * @return Indicator of whether to perform URL decoding.
    */
   public boolean shouldDecodeUrl() {

      return m_shouldDecodeUrl;
   }

   /**
    * Setter for indicator of whether to perform URL decoding.
    * @param shouldDecodeUrl Indicator of whether to perform URL decoding.
    */
   public void setShouldDecodeUrl(boolean shouldDecodeUrl) {

      m_shouldDecodeUrl = shouldDecodeUrl;
   }

   /**
    * Getter for indicator of whether to perform HTML decoding.
    * @return Indicator of whether to perform HTML decoding.
    */
   public boolean shouldDecodeHtml() {

      return m_shouldDecodeHtml;
   }

   /**
    * Setter for indicator of whether to perform HTML decoding.
    * @param shouldDecodeHtml Indicator of whether to perform HTML decoding.
    */
   public void setShouldDecodeHtml(boolean shouldDecodeHtml) {

      m_shouldDecodeHtml = shouldDecodeHtml;
   }

   /**
    * Getter for indicator of whether to perform XML decoding.
    * @return Indicator of whether to perform XML decoding.
    */
   public boolean shouldDecodeXml() {

      return m_shouldDecodeXml;
   }

   /**
    * Setter for indicator of whether to perform XML decoding.
    * @param shouldDecodeXml Indicator of whether to perform XML decoding.
    */
   public void setShouldDecodeXml(boolean shouldDecodeXml) {

      m_shouldDecodeXml = shouldDecodeXml;
   }

   /**
    * Getter for indicator of whether to perform custom postprocessing.
    * @return Indicator of whether to perform custom postprocessing.
    */
   public boolean shouldPostProcessCustom() {

      return m_shouldPostProcessCustom;
   }

   /**
    * Setter for indicator of whether to perform custom postprocessing.
    * @param shouldPostProcessCustom Indicator of whether to perform custom
    *                                postprocessing.
    */
   public void setShouldPostProcessCustom(boolean shouldPostProcessCustom) {

      m_shouldPostProcessCustom = shouldPostProcessCustom;
   }

   /**
    * Getter for custom postprocessing expression.
    * @return Custom postprocessing expression.
    */
   public String getShouldPostProcessCustomExpr() {

      return m_shouldPostProcessCustomExpr;
   }

   /**
    * Setter for custom postprocessing expression.
    * @param shouldPostProcessCustomExpr Custom postprocessing expression.
    */
   public void setShouldPostProcessCustomExpr(String shouldPostProcessCustomExpr) {

      m_shouldPostProcessCustomExpr = shouldPostProcessCustomExpr;
   }

   /**
    * Getter for indicator of whether to apply regular expression.
    * @return Indicator of whether to apply regular expression.
    */
   public boolean shouldApplyRegExpr() {

      return m_shouldApplyRegExpr;
   }

   /**
    * Setter for indicator of whether to apply regular expression.
    * @param shouldApplyRegExpr Indicator of whether to apply regular
    *                           expression.
    */
   public void setShouldApplyRegExpr(boolean shouldApplyRegExpr) {

      m_shouldApplyRegExpr = shouldApplyRegExpr;
   }

   /**
    * Getter for the regular expression pattern.
    * @return regular expression pattern.
    */
   public String getRegExprPattern() {

      return m_regExprPattern;
   }

   /**
    * Setter for the regular expression pattern.
    * @param regExprPattern regular expression pattern.
    */
   public void setRegExprPattern(String regExprPattern) {

      m_regExprPattern = regExprPattern;
   }

   /**
    * Getter for the regular expression substitution.
    * @return regular expression substitution.
    */
   public String getRegExprSubst() {

      return m_regExprSubst;
   }

   /**
    * Setter for the regular expression substitution.
    * @param regExprSubst regular expression substitution.
    */
   public void setRegExprSubst(String regExprSubst) {

      m_regExprSubst = regExprSubst;
   }

   /**
    * Method to support initialization of condition.
    * @param type The type of this content rule as determined by
    *        ContentRule base class.
    * @param checked Indicates whether this rule is checked or unchecked.
    * @param values Additional information provided be some rules.
    */
   public void add(int type, boolean checked, List values) {

      // The type numbers are the ContentRule type codes; any type not handled here throws, so
      // callers filter with ContentRule.isProcessingRule before calling.
      switch (type) {
         case 6: {
            setShouldStripHtml(checked);
            break;
         }
         case 7: {
            setShouldMakeAbsoluteUrl(checked);
            break;
         }
         case 8: {
            setShouldFetchBinaryData(checked);
            break;
         }
         case 12: {
            setShouldDecodeUrl(checked);
            break;
         }
         case 13: {
            setShouldDecodeHtml(checked);
            break;
         }
         case 14: {
            setShouldDecodeXml(checked);
            break;
         }
         // The expression is set even when the rule is unchecked; a null or empty values list, or
         // a null first entry, stores "" rather than null.
         case 16: {

            setShouldPostProcessCustom(checked);
            // Other values beyond the first are ignored.
            String expr = "";
            if (values != null && values.size() > 0 && values.get(0) != null) {
               expr = (String) values.get(0);
            }
            setShouldPostProcessCustomExpr(expr);
            break;
         }
         // The expected order is pattern then substitution. With one value only the pattern is
         // set, and missing or null entries leave "". For example, ["a", null] gives pattern "a"
         // and substitution "".
         case 15: {

            String pattern = "";
            String subst = "";
            if (values != null) {
               if (values.size() > 1) {
                  if (values.get(0) != null) {
                     pattern = (String) values.get(0);
                  }
                  if (values.get(1) != null) {
                     subst = (String) values.get(1);
                  }
               } else if (values.size() > 0) {
                  if (values.get(0) != null) {
                     pattern = (String) values.get(0);
                  }
               }
            }

            // Pattern and substitution are replaced on every call, so a second type-15 entry
            // overwrites the first even when that entry is unchecked.
            setRegExprPattern(pattern);
            setRegExprSubst(subst);

            setShouldApplyRegExpr(checked);
            break;
         }
         default: {
            throw new FetchRuntimeException("Invalid processing rule type: '" + type + "'");
         }
      }
   }

   /**
    * Returns a string representation of this object.
    * @return String representation of object.
    */
   public String toString() {

      // The custom expression and the regular expression pattern and substitution are left out;
      // only the boolean flags are printed.
      StringBuffer sb = new StringBuffer();

      sb.append("strip_html: ");
      sb.append(shouldStripHtml());

      sb.append("  qualify_url: ");
      sb.append(shouldMakeAbsoluteUrl());

      sb.append("  fetch_binary: ");
      sb.append(shouldFetchBinaryData());

      sb.append("  decode_url: ");
      sb.append(shouldDecodeUrl());

      sb.append("  decode_html: ");
      sb.append(shouldDecodeHtml());

      sb.append("  decode_xml: ");
      sb.append(shouldDecodeXml());

      sb.append("  postprocess_custom: ");
      sb.append(shouldPostProcessCustom());

      sb.append("  apply_reg_expr: ");
      sb.append(shouldApplyRegExpr());

      return sb.toString();
   }
}
