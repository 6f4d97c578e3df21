/*
 * Holds the string a merge expression was built from, and can be created only through
 * buildExprFromString.
 */
package com.eldatra.xmltransformer.data.operation;

public class MergeExpression
{  
	private String m_ostr;
  
	
	//--------------------------------------------------------------------------
	// MergeExpression Methods

	private MergeExpression ()
	{
    
	}
  
  
	/**
	 * The string is stored exactly as given, including null.
	 */
	public static MergeExpression buildExprFromString (String a_str)
	{
		MergeExpression me = new MergeExpression();

		me.setOriginalString (a_str);

		return me;
	}
  
	
	public String getOriginalString ()
	{
		return m_ostr;
	}
  

	private void setOriginalString (String a_ostr)
	{
		m_ostr = a_ostr;
	}                 
}
