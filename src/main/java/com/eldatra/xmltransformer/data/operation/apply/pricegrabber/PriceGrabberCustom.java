/*
 * Pulls a make, a model or the trailing series text out of a free-text product string by matching
 * it against make and model names read over JDBC-ODBC. A Template lists which name groups lead the
 * string. For each template, extract builds one case-insensitive pattern anchored at the start,
 * with one alternation group per element and a final (.*) group, and then rewrites the input to
 * the capture group its ExtractionRequest names. Name lists and built patterns live in two static
 * caches shared by all callers, and the synchronized extract guards them. The public methods only
 * choose the request.
 */
package com.eldatra.xmltransformer.data.operation.apply.pricegrabber;

import com.eldatra.common.util.misc.Fetch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.oro.text.perl.Perl5Util;

public class PriceGrabberCustom
{
  private static String USERNAME = Fetch.getFetchProperty("pricegrabber.username");
  private static String PASSWORD = Fetch.getFetchProperty("pricegrabber.password");
  private static String CONNECT_STRING = "jdbc:odbc:pricegrabber";
  
  private static String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
  
  /**
   * Longest names come first, so in the alternation a long name is tried before any shorter name
   * that is its prefix: with X and X Y, input X Y 10 yields X Y, not X.
   */
  private static String QUERY_MODEL_NAME_BY_LENGTH =
      "select distinct(model_name) from combined_make_model " +
      "order by length(model_name) desc";
  
  private static String QUERY_MAKE_NAME_BY_LENGTH =
      "select distinct(make_name) from combined_make " +
      "order by length(make_name) desc";
  
  private static String NO_DATA_FOUND_LABEL = " "; // MAKE a property
  
  /**
   * Applied in order as regex replacements on the whole alternation string. A space becomes [ ]*,
   * so names match with any number of spaces (A B gives A[ ]*B). A hyphen is wrapped in a class. A
   * slash becomes ., since a bare slash would end the /.../ pattern Perl5Util parses.
   */
  private static String[][] REPLACE_SUBSTR_MAP =
  {
    {" ", "[ ]*" },
    { "[-]", "[-]" },
    { "[/]", "." }
  };
  
  static class Template
  {
    Element[] m_elts;
    
    private Template() { }
    
    public Template(Element[] a_elts)
    {
      m_elts = a_elts;
    }
    
    public Element[] getElements()
    {
      return m_elts;
    }
  }
  
  /**
   * The private constructor limits elements to the two constants below, which extract compares
   * with == and uses as DATA_CACHE keys.
   */
  static class Element
  {
    private Element() { }
    
    public static Element MAKE = new Element();
    public static Element MODEL = new Element();
  }
  
  static class ExtractionRequest
  {
    Template m_template;
    String m_sub;
    
    public ExtractionRequest(Template a_template, String a_sub)
    {
      m_template = a_template;
      m_sub = a_sub;
    }

    public Template getTemplate() { return m_template; }
    public String getSubstitution() { return m_sub; }
  }
  
  private static Template T_MAKE = new Template(new Element[] { Element.MAKE });
  
  private static Template T_MAKE_MODEL =
    new Template(new Element[] { Element.MAKE, Element.MODEL, });
  
  private static Template T_MODEL = new Template(new Element[] { Element.MODEL });
  
  /**
   * Group numbers follow the template: for T_MAKE, 1 is the make and 2 the rest; for T_MAKE_MODEL,
   * 1 make, 2 model, 3 rest; for T_MODEL, 1 model, 2 rest. In Perl syntax \U upper-cases the
   * chosen group.
   */
  private static ExtractionRequest MAKE_FROM_MAKEREST =
      new ExtractionRequest(T_MAKE, "\\U$1");
  
  private static ExtractionRequest MODEL_FROM_MAKEMODELREST =
      new ExtractionRequest(T_MAKE_MODEL, "\\U$2");
  
  private static ExtractionRequest MODEL_FROM_MODELREST =
      new ExtractionRequest(T_MODEL, "\\U$1");
  
  private static ExtractionRequest SERIES_FROM_MAKEMODELREST =
      new ExtractionRequest(T_MAKE_MODEL, "\\U$3");
  
  private static ExtractionRequest SERIES_FROM_MODELREST =
      new ExtractionRequest(T_MODEL, "\\U$2");
  
  // template -> regexpr
  private static HashMap EXPR_CACHE = new HashMap();
  
  // element -> list of strings
  private static HashMap DATA_CACHE = new HashMap();
  
  private static synchronized String extract(ExtractionRequest a_req,
      String a_name, String a_input)
    throws Exception
  {
    if (a_input == null)
    {
      return null;
    }
    Template template = a_req.getTemplate();
    String sub = a_req.getSubstitution();
    String output = null;
    try
    {
      // Template has no equals override, so this cache is keyed by instance, and the database is
      // reached only on the first call for each template.
      String matchExpr = (String)EXPR_CACHE.get(template);
      if (matchExpr == null)
      {
        Class.forName(DRIVER_NAME);
        Connection conn =
            DriverManager.getConnection(CONNECT_STRING, USERNAME, PASSWORD);
        matchExpr = "/(?i)^";
        Element[] elements = template.getElements();
        for (int i = 0; i < elements.length; i++)
        {
          ArrayList lst = null;
          Statement stmt = conn.createStatement();
          // Name lists are cached per element across templates, so T_MAKE_MODEL reuses a make list
          // already loaded for T_MAKE.
          lst = (ArrayList)DATA_CACHE.get(elements[i]);
          if (lst == null)
          {
            if (elements[i] == Element.MAKE)
            {
              ResultSet rs = stmt.executeQuery(QUERY_MAKE_NAME_BY_LENGTH);
              lst = new ArrayList();
              while (rs.next())
              {
                String s = rs.getString(1);
                lst.add(s);
              }
            }
            else if (elements[i] == Element.MODEL)
            {
              ResultSet rs = stmt.executeQuery(QUERY_MODEL_NAME_BY_LENGTH);
              lst = new ArrayList();
              while (rs.next())
              {
                String s = rs.getString(1);
                lst.add(s);
              }
            }
            DATA_CACHE.put(elements[i], lst);
          }
          if (lst != null)
          {
            stmt.close();
            // Between consecutive name groups, [ ]* lets the names be separated by zero or more
            // spaces.
            matchExpr += (i > 0 ? "[ ]*" : "") + makeRegexDisjunctGroup(lst);
          }
        } // for (int i = 0; i < elements.length; ++i)
        conn.close();
        // The trailing (.*) captures whatever follows the names and is always the last group.
        matchExpr += "(.*)/";
        EXPR_CACHE.put(template, matchExpr);
      }
      // Turns the match pattern into a substitution of the form s/(?i)^...(.*)/\U$n/, which
      // replaces the whole anchored input with group n.
      String subExpr = "s" + matchExpr + sub + "/";
      Perl5Util regex = new Perl5Util();
      // Matching first tells a no-match, which yields the single-space label, apart from a match
      // whose chosen group may still be empty.
      if (regex.match(matchExpr, a_input))
      {
        output = new String(regex.substitute(subExpr, a_input));
      }
      else
      {
        // No data found => output a space.
        output = NO_DATA_FOUND_LABEL;
      }
    } // try
    catch(Exception e)
    {
      // The exception is printed and then rethrown unchanged, so callers still receive it.
      e.printStackTrace();
      throw e;
    }
    return output;
  } // private static synchronized String extract(...)
  
  private static String makeRegexDisjunctGroup(ArrayList lst)
  {
    if (lst == null)
    {
      return "()";
    }
    String expr = "(";
    for (int i = 0; i < lst.size(); i++)
    {
      if (i > 0)
      {
        expr += "|";
      }
      String curString = lst.get(i).toString();
      expr += curString;
    }
    for (int i = 0; i < REPLACE_SUBSTR_MAP.length; i++)
    {
      expr = expr.replaceAll(REPLACE_SUBSTR_MAP[i][0],
          REPLACE_SUBSTR_MAP[i][1]); 
    }
    expr += ")";
    return expr;
  } // private static String makeRegexDisjunctGroup(ArrayList lst)
  
  /**
   * All three make methods use the make-only template: the make leads the string, so whatever
   * follows falls into the (.*) group.
   */
  public static String extractMakeFromMake(String a_name, String a_val)
      throws Exception
  {
    return extract(MAKE_FROM_MAKEREST, a_name, a_val);
  }
  
  public static String extractMakeFromMakeModel(String a_name, String a_val)
      throws Exception
  {
    return extract(MAKE_FROM_MAKEREST, a_name, a_val);
  }
  
  public static String extractMakeFromMakeModelSeries(String a_name,
      String a_val)
      throws Exception
  {
    return extract(MAKE_FROM_MAKEREST, a_name, a_val);
  }
  
  /**
   * Model-only and model-series input share the model-only template, taking group 1.
   */
  public static String extractModelFromModel(String a_name, String a_val)
      throws Exception
  {
    return extract(MODEL_FROM_MODELREST, a_name, a_val);
  }

  public static String extractModelFromMakeModel(String a_name, String a_val)
      throws Exception
  {
    // A model after a make is group 2 of the make-model template.
    return extract(MODEL_FROM_MAKEMODELREST, a_name, a_val);
  }
  
  public static String extractModelFromMakeModelSeries(String a_name,
      String a_val) throws Exception
  {
    return extract(MODEL_FROM_MAKEMODELREST, a_name, a_val);
  }

  public static String extractModelFromModelSeries(String a_name,
      String a_val) throws Exception
  {
    return extract(MODEL_FROM_MODELREST, a_name, a_val);
  }
  
  public static String extractSeriesFromMakeModelSeries(String a_name,
      String a_val) throws Exception
  {
    // The series is the (.*) remainder after the names: group 3 after make and model, group 2
    // after a model alone.
    return extract(SERIES_FROM_MAKEMODELREST, a_name, a_val);
  }

  public static String extractSeriesFromModelSeries(String a_name,
      String a_val) throws Exception
  {
    return extract(SERIES_FROM_MODELREST, a_name, a_val);
  }
}
