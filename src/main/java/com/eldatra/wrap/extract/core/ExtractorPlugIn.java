/*
 * Contract for extraction code looked up by key: given a generic rule and the current results, it
 * produces either new extraction results or iteration results, and may fail with
 * DataRuleException.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.wrap.extract.ExtractionContext;
import com.eldatra.wrap.extract.rules.DataRuleException;
import com.eldatra.wrap.extract.rules.GenericRule;

public interface ExtractorPlugIn {

    ExtractionResults applyExtractionRule(
            ExtractionContext context, GenericRule rule, ExtractionResults results)
        throws DataRuleException;

    IterationResults applyIterationRule(
            ExtractionContext context, GenericRule rule, ExtractionResults results)
        throws DataRuleException;

}
