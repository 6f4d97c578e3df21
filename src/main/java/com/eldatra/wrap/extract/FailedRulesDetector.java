/*
 * Singleton detector that flags an extracted node when it has at least one failed rule; a null
 * list counts as no failures.
 */
package com.eldatra.wrap.extract;

import java.util.List;

public class FailedRulesDetector implements ExtractedNodeDetector {
	
	public static FailedRulesDetector s_current = new FailedRulesDetector();
	public static FailedRulesDetector getCurrent(){
		return s_current;
	}
	
	private FailedRulesDetector(){
	}
	
	
	@Override
	public boolean detect( ExtractedNode node ){
		List failedRules = node.getFailedRules();
		return failedRules != null && !failedRules.isEmpty();
	}
	
}
