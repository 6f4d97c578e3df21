/*
 * Walks a tree of extraction nodes over a tokenized page and builds a matching tree of
 * ExtractedNode results. extractIdt dispatches on the node type: groups, non-extracting groups,
 * lists and leaves. Each applies its rule to narrow the current results, then recurses into its
 * children through extractChildren with the narrowed results. A Rule is evaluated by finding a
 * begin position with the first begin disjunct that matches and then an end position with the end
 * disjuncts tied to that disjunct. Each disjunct is a sequence of search and jump statements that
 * move a cursor inside a Context. GenericRule instances are handed to a plug-in looked up by rule
 * type, and one static EventBroadcaster reports every step to a tracing frame while visual
 * extraction is on.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.error.UnknownKindException;
import com.eldatra.common.informant.ProgressCancelledException;
import com.eldatra.common.informant.ProgressNotifier;
import com.eldatra.tokenization.api.MatchableToken;
import com.eldatra.tokenization.api.Matcher;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.api.TokenMatcher;
import com.eldatra.wrap.extract.ExtractedNode;
import com.eldatra.wrap.extract.ExtractionContext;
import com.eldatra.wrap.extract.rules.AbstractRule;
import com.eldatra.wrap.extract.rules.DataRuleException;
import com.eldatra.wrap.extract.rules.Disjunct;
import com.eldatra.wrap.extract.rules.GenericRule;
import com.eldatra.wrap.extract.rules.JumpStatement;
import com.eldatra.wrap.extract.rules.PositionalStatement;
import com.eldatra.wrap.extract.rules.Rule;
import com.eldatra.wrap.extract.rules.SearchStatement;

import java.util.Collection;
import java.util.Iterator;

/** ExtractionAlgorithm applies ECT to token list.
 */
public class ExtractionAlgorithm
{
    /**
     * A single broadcaster serves the whole class, so switching visual extraction on traces every
     * later extraction until it is switched off again.
     */
    private static EventBroadcaster s_eventBroadcaster = new EventBroadcaster();

    /**
     * Passing true creates the tracing frame if needed and shows it. Passing false hides and
     * disposes any existing frame.
     */
    public static void setVisualExtraction( boolean visualExtraction )
    {
       s_eventBroadcaster.setVisualExtraction( visualExtraction );
    }

    /**
     * Runs without progress reporting. A ProgressCancelledException from the full overload is
     * rethrown as the unchecked FetchRuntimeException, so callers need not declare it.
     */
    public static ExtractedNode extractIdtFromRoot( ExtractionContext ctx, EctNode rootNode, Range range, String contents )
        throws DataRuleException
    {
        try {
            return extractIdtFromRoot( ctx, rootNode, range, contents, null );
        } catch (ProgressCancelledException e) {
            throw new FetchRuntimeException( e );
        }
    }

    /**
     * Wraps the page text and starting range into the first ExtractionResults and brackets the
     * whole tree walk with root start and finish events. process may be null, which skips the
     * cancellation checks and progress counting in extractIdt.
     */
    public static ExtractedNode extractIdtFromRoot( ExtractionContext ctx, EctNode rootNode, Range range, String contents, ProgressNotifier.Process process)
        throws DataRuleException, ProgressCancelledException
    {
       s_eventBroadcaster.extractRootStarted( rootNode, range, contents );
       ExtractedNode extractedNode = extractIdt( ctx, rootNode, new ExtractionResults( contents, range ), process );
       s_eventBroadcaster.extractRootFinished( rootNode, range, contents, extractedNode );
       return extractedNode;
    }

    /** Extract tokens from the range of the token list.
     * The range is used in the top level ECT node only. Subordinate nodes
     * use the range of their super node which must exist before the subordinate node
     * is processed.
     */
    public static ExtractedNode extractIdt( ExtractionContext ctx, EctNode nodeIn, Range range, String contents )
        throws DataRuleException
    {
        try {
            return extractIdt( ctx, nodeIn, new ExtractionResults( contents, range ), null );
        } catch (ProgressCancelledException e) {
            throw new FetchRuntimeException( e );
        }
    }

    /**
     * Recursive step for one node. It returns the node's extracted subtree, and in each branch
     * shown a failed or missing rule still yields an empty node with the input name and type, so
     * the output tree keeps the input tree's shape.
     */
    public static ExtractedNode extractIdt( ExtractionContext ctx, EctNode nodeIn, ExtractionResults exResults, ProgressNotifier.Process process )
        throws DataRuleException, ProgressCancelledException
    {
        // Cancellation is checked and progress is incremented once per visited node, so nested
        // children and every list row add to the count.
        if (process != null) {
            process.cancelIfRequested();
            process.incrementCurrentProgress();
        }
        // A plug-in may return results with content but no range, and the start event needs a
        // range, so it is skipped then.
        if( exResults.getRange() != null )
          s_eventBroadcaster.extractNodeStarted( nodeIn, exResults.getRange(), exResults.getPageContent() );

        ExtractedNode nodeOut = null;
        AbstractRule extractionRule;

        // Type codes: 2 is a group, 4 a non-extracting group, 3 a list. Any other value is handled
        // as a leaf and cast to LeafEctNode.
        switch( nodeIn.getType() ) {
            case 2: // group
                extractionRule = ((GroupEctNode)nodeIn).getItemExtraction();
                if( extractionRule != null ) {
                    // exResults is replaced by the narrowed results so that the children search
                    // only inside the group's match. null means the rule found nothing.
                    exResults = applyRule( ctx, extractionRule, exResults );
                    if( exResults != null ) {
                        Range range = exResults.getRange();
                        // Range.right() is exclusive while the node stores an inclusive last
                        // token. For example, a range with left 3 and right 7 covers tokens 3 to 6
                        // and yields a node spanning 3 to 6.
                        if( range != null )
                            nodeOut = new ExtractedNode( nodeIn.getName(), nodeIn.getType(), range.left(), range.right()-1 );
                        else
                            nodeOut = new ExtractedNode( nodeIn.getName(), nodeIn.getType() );
                        extractChildren( ctx, nodeOut, ((GroupEctNode)nodeIn).getChildren(), exResults, process );
                    }
                }
                // If the rule is missing or did not match, an empty group node is emitted and no
                // children are extracted.
                if( nodeOut == null )
                    nodeOut = new ExtractedNode( nodeIn.getName(), nodeIn.getType() );
            break;
            case 4: // non-extracting group
                // Emitted with group type 2. No rule is applied, so the children see the parent's
                // results unchanged.
                nodeOut = new ExtractedNode( nodeIn.getName(), 2 );
                extractChildren( ctx, nodeOut, ((NonExtractingGroupEctNode)nodeIn).getChildren(), exResults, process );
            break;
            case 3: // list
                // The outer rule narrows the results to the whole list region, and the iteration
                // rule then splits that region into rows.
                extractionRule = ((ListEctNode)nodeIn).getItemExtraction(); // outer rule
                if( extractionRule != null ) {
                    exResults = applyRule( ctx, extractionRule, exResults );
                    if( exResults != null ) {
                        Range range = exResults.getRange();
                        if( range != null )
                            nodeOut = new ExtractedNode( nodeIn.getName(), nodeIn.getType(), range.left(), range.right()-1 );
                        else
                            nodeOut = new ExtractedNode( nodeIn.getName(), nodeIn.getType() );
                        AbstractRule iterationRule = ((ListEctNode)nodeIn).getIteration();
                        if( iterationRule != null ) {
                            // Rows are searched only inside the outer rule's match, not in the
                            // parent's full range.
                            IterationResults results = applyIterationRule( ctx, iterationRule, exResults );
                            for (Iterator it = results.iterator(); it.hasNext();) {
                                ExtractionResults rowResults = (ExtractionResults)it.next();
                                ExtractedNode row;
                                Range rowRange = rowResults.getRange();
                                if( rowRange != null )
                                    row = new ExtractedNode( "ROW", 2, rowRange.left(), rowRange.right()-1 );
                                else
                                    row = new ExtractedNode( "ROW", 2 );
                                nodeOut.addChild( row );
                                extractChildren( ctx, row, ((ListEctNode)nodeIn).getChildren(), rowResults, process );
                            }
                        }
                    }
                }
                // If the outer rule fails, the list node is emitted empty with no ROW children.
                if( nodeOut == null )
                    nodeOut = new ExtractedNode( nodeIn.getName(), nodeIn.getType() );
            break;
            default: // LEAF
                extractionRule = ((LeafEctNode)nodeIn).getItemExtraction();
                if( extractionRule != null ) {
                    exResults = applyRule( ctx, extractionRule, exResults );
                    if( exResults != null ) {
                        Range range = exResults.getRange();
                        if( range != null ) {
                            // An empty range has no first token, so the content is "" and the
                            // character offset is UNKNOWN instead of a call to getBegin.
                            String content = getContent( exResults.getPageContent(), range );
                            int contentBegin = range.isEmpty() ? ExtractedNode.UNKNOWN : getBegin( range );
                            nodeOut = new ExtractedNode( nodeIn.getName(), 1, range.left(), range.right()-1, content, contentBegin );
                        }
                        else {
                            // With no range the leaf takes its text directly from the results, as
                            // plug-in rules may supply.
                            nodeOut = new ExtractedNode( nodeIn.getName(), 1, exResults.getContent() );
                        }
                    }
                }
                // A leaf whose rule is missing or failed is emitted with type 1 and no content.
                if( nodeOut == null )
                    nodeOut = new ExtractedNode( nodeIn.getName(), 1 );
            break;
        }

        return nodeOut;
    }

    /**
     * Every child gets the same parent results, so siblings are independent and each applies its
     * own rule to the parent's region.
     */
    private static void extractChildren( ExtractionContext ctx, ExtractedNode parent, Collection children, ExtractionResults exResults , ProgressNotifier.Process process)
        throws DataRuleException, ProgressCancelledException
    {
        for (Iterator it = children.iterator(); it.hasNext();) {
            EctNode child = (EctNode)it.next();
            // The parent is set again before each child because extracting an earlier sibling that
            // is a group replaces it with that sibling's node during recursion.
            if (ctx!=null && parent!=null) {
              ctx.setParentExtractedNode(parent);
            }
            ExtractedNode en = extractIdt( ctx, child, exResults, process );
            if( en != null ) {
                parent.addChild( en );
            }
        }
    }

    /**
     * Turns a region into rows. For a Rule, a first pass repeatedly finds the nearest begin, marks
     * a row start at its cursor and continues in the begin context's sub-range. When begin and end
     * run in the same direction, each row end is searched right away from that begin. GenericRule
     * is handed to its plug-in, and other rule kinds raise an Error.
     */
    private static IterationResults applyIterationRule( ExtractionContext ctx, AbstractRule abstractRule, ExtractionResults exResults )
        throws DataRuleException
    {
       if( abstractRule instanceof Rule ) {
            Range range = exResults.getRange();
            if( range == null )
                throw new Error( "to be implemented" );

            Rule rule = (Rule)abstractRule;
            // A rule with no set direction is rejected as an unsupported iteration rule.
            Rule.Info ruleInfo = checkIterationRule( rule );
            if( ruleInfo == null )
                throw new DataRuleException( "Unsupported iteration rule: "+rule );

            Rows rows = new Rows( range, ruleInfo.beginRuleForward );

            for(;;) {
                // The iteration variant requires that each accepted begin shrink the range, so the
                // next pass works on a smaller sub-range and the loop stops once no disjunct
                // matches.
                ApplyDisjunctsReturnValue begin = applyDisjunctsForIteration( rule.beginDisjuncts(), range );
                if( begin == null )
                    break;
                rows.markBegin( begin.context.cursor() );
                if( ruleInfo.sameDirection ) {
                    // Only the end disjuncts tied to the begin disjunct that matched are tried,
                    // within the begin context's inverse sub-range.
                    ApplyDisjunctsReturnValue end = applyDisjuncts( rule.endDisjunctsAssociatedWith(begin.disjunct), begin.context.inverseSubRange() );
                    if( end != null )
                        rows.markEnd( end.context.cursor() );
                }
                range = begin.context.subRange();
            }

            // When the directions differ, all begins are marked first, and ends are then found in
            // a second pass that starts from the range Rows reports.
            if( !ruleInfo.sameDirection ) { // iterate through find end rule
                range = rows.range();
                for(;;) {
                    ApplyDisjunctsReturnValue end = applyDisjunctsForIteration( rule.endDisjuncts(), range );
                    if( end == null )
                        break;
                    rows.markEnd( end.context.cursor() );
                    range = end.context.subRange();
                }
            }

            return new IterationResults( exResults.getPageContent(), rows );
       }else if (abstractRule instanceof GenericRule) {
            GenericRule r = (GenericRule)abstractRule;
            // Plug-ins are looked up by the rule's type, and a missing plug-in raises the
            // unchecked FetchRuntimeException.
            ExtractorPlugIn p = ExtractorPlugInRegistry.get( r.getType() );
            if( p == null )
              throw new FetchRuntimeException( "No plug in for: "+r );
            return p.applyIterationRule( ctx, r, exResults );
       }else
            throw new Error( "to be implemented" );
    }

    /**
     * Builds the rule's inner Info and returns null when it reports no direction, which
     * applyIterationRule turns into a DataRuleException.
     */
    private static Rule.Info checkIterationRule( Rule rule )
        throws DataRuleException
    {
        Rule.Info ruleInfo = rule.new Info();
        if( !ruleInfo.directionSet )
            ruleInfo = null;
        return ruleInfo;
    }


    /**
     * Sentinel returned by matches and applySearchStatement on failure. matches treats any
     * negative token count from a matcher as failure too.
     */
    public static final int NO_MATCH = -1;

    /**
     * Narrows a range to the text between a begin match and an end match. For a Rule it returns
     * null if either side fails. For example, if the begin leaves its cursor at 5 and the end
     * leaves its cursor at 12, the new range covers tokens 5 to 11. GenericRule is delegated to
     * its plug-in.
     */
    public static ExtractionResults applyRule(ExtractionContext ctx,  AbstractRule abstractRule, ExtractionResults exResults )
        throws DataRuleException
    {
        if( abstractRule instanceof Rule ) {
            Range range = exResults.getRange();
            if( range == null )
                throw new Error( "to be implemented" );

            Rule rule = (Rule)abstractRule;

            // find begin pattern
            s_eventBroadcaster.applyRuleStarted( rule, range );

            Iterator disjunctsIterator = rule.beginDisjuncts();
            s_eventBroadcaster.applyBeginDisjunctsStarted( rule, disjunctsIterator, range );
            ApplyDisjunctsReturnValue begin = applyDisjuncts( disjunctsIterator, range );
            s_eventBroadcaster.applyBeginDisjunctsFinished( rule, disjunctsIterator, range, begin );

            // No begin disjunct matched inside the range, so the rule fails without trying any end
            // pattern.
            if( begin == null )
                return null;

            // find end pattern
            Range endRange = new Range( range, begin.context.cursor(), begin.context.right() );

            // Only the end disjuncts tied to the matched begin disjunct are tried, so begin and
            // end alternatives work in pairs. The end search runs from the begin cursor to the
            // right edge of the begin context.
            disjunctsIterator = rule.endDisjunctsAssociatedWith( begin.disjunct );
            s_eventBroadcaster.applyEndDisjunctsStarted( rule, disjunctsIterator, endRange );
            ApplyDisjunctsReturnValue end   = applyDisjuncts( disjunctsIterator, endRange );
            s_eventBroadcaster.applyEndDisjunctsFinished( rule, disjunctsIterator, endRange, end );

            // The begin matched but no paired end did, so the whole rule fails.
            if( end == null )
                return null;

            Range newRange = new Range( range, begin.context.cursor(), end.context.cursor() );

            s_eventBroadcaster.applyRuleFinished( rule, range,  newRange );

            return new ExtractionResults( exResults.getPageContent(), newRange );

        }else if (abstractRule instanceof GenericRule) {
            GenericRule r = (GenericRule)abstractRule;
            ExtractorPlugIn p = ExtractorPlugInRegistry.get( r.getType() );
            if( p == null )
              throw new FetchRuntimeException( "No plug in for: "+r );
            return p.applyExtractionRule( ctx, r, exResults );
        }else
            throw new Error( "to be implemented" );
    }


    /**
     * Tries the disjuncts in iterator order and returns the first that succeeds, without requiring
     * the cursor to advance. The iterator is consumed up to that point. Returns null when none
     * succeeds.
     */
    public static ApplyDisjunctsReturnValue applyDisjuncts( Iterator disjunct, Range range)
        throws DataRuleException
    {
        for (; disjunct.hasNext() ;) {
            Disjunct d = (Disjunct) disjunct.next();
            Context context;
            if( (context = applyDisjunct( d, range, true == false )) != null)
                return  new ApplyDisjunctsReturnValue( d, context );
        }
        return null;
    }

    /** Returns the context of the successful disjunct application that shrinks the range least.
     */
    public static ApplyDisjunctsReturnValue applyDisjunctsForIteration( Iterator disjunct, Range range)
        throws DataRuleException
    {
        // Every disjunct is tried, and a later one replaces the current pick only when
        // shrinksRangeLess reports true against it. Advancing is required, so a disjunct that
        // leaves the range unshrunk is ignored.
        ApplyDisjunctsReturnValue nearest = null;
        for (; disjunct.hasNext() ;) {
            Disjunct d = (Disjunct) disjunct.next();
            Context context;
            if( (context = applyDisjunct( d, range, true )) != null &&
                (nearest == null || context.shrinksRangeLess( nearest.context ))
            )
                nearest = new ApplyDisjunctsReturnValue( d, context );
        }

        return nearest;
    }

    /**
     * Pairs the winning disjunct with its resulting context. The disjunct is needed later to pick
     * its associated end disjuncts.
     */
    public static class ApplyDisjunctsReturnValue {
        public Disjunct disjunct;
        public Context context;
        public ApplyDisjunctsReturnValue( Disjunct d, Context c ) {
            disjunct = d;
            context = c;
        }
    }


    /** Applies collection of positional statements to a range and advances cursor.
     * @param disjunct the disjunct to be applied
     * @param range context range
     * @param advanceRequired if true the context must be advanced by the application
     * @return the context upon success or null if the application failed to
     * reach the end of the list of positional statements within the disjunct.
     */
    public static Context applyDisjunct( Disjunct disjunct, Range range, boolean advanceRequired )
        throws DataRuleException
    {
        s_eventBroadcaster.applyDisjunctStarted( disjunct, range, advanceRequired );
        // A fresh Context per disjunct keeps a failed attempt from moving the cursor seen by the
        // next one.
        Context current = new Context( range );
        Iterator it = disjunct.positionalStatements();
        for (boolean first = true; it.hasNext() && current != null; ) {
            PositionalStatement ps = (PositionalStatement)it.next();
            // The context direction comes only from the first statement. Later statements move the
            // cursor but never change its direction.
            if( first ) {
                current.setDirection( getPositionalStatementDirection(ps) );
                first = false;
            }
            // Setting current to null also ends the loop, so statements after the first failure
            // are not applied.
            if( !applyPositionalStatement( ps, current ) )
                current = null;
        }
        // In iteration mode, a disjunct whose statements all succeed is still rejected if the
        // context does not shrink its range.
        if( current != null && advanceRequired &&
            !current.shrinksRange()
        )
            current = null;

        // The final cursor must be valid even when every statement succeeded.
        if( current != null && !current.validCursor() )
            current = null;

        s_eventBroadcaster.applyDisjunctFinished( disjunct, range, advanceRequired, current );
        return current;
    }

    /**
     * Direction codes are 1 for forward and 2 for backward. A jump of zero counts as forward, and
     * a jump of -3 gives 2.
     */
    private static int getPositionalStatementDirection(PositionalStatement ps) throws DataRuleException
    {
        if (ps instanceof SearchStatement) {
            return Context.dirFromSearchStatementDir(((SearchStatement)ps).direction());
        }
        else if (ps instanceof JumpStatement) {
            int offset = ((JumpStatement)ps).numberOfTokens();
            // 1: forward jump, 2: backward jump
            return (offset>=0) ? 1 : 2;
        }
        else {
            throw new Error( "Unimplemented positional statement." );
        }
    }

    /** Applies positional statement to a context.
     *@return true upon successful move, false if move failed or newPosition is
     * out of range
     */
    public static boolean applyPositionalStatement( PositionalStatement ps, Context context )
        throws DataRuleException
    {
        s_eventBroadcaster.applyPositionalStatementStarted( ps, context );
        final boolean matchFound;
        if( ps instanceof SearchStatement )
            matchFound = applySearchStatementToContext( (SearchStatement)ps, context );
        else
            if( ps instanceof JumpStatement )
                matchFound = applyJumpStatementToContext( (JumpStatement)ps, context );
            else
                throw new Error( "Unimplemented positional statement." );
        s_eventBroadcaster.applyPositionalStatementFinished( ps, context, matchFound );
        return matchFound;
    }

    /**
     * A forward search scans from the cursor to the right edge and moves the cursor just past the
     * match. A backward search scans from the left edge to the cursor and moves the cursor to the
     * start of the match. On failure the cursor does not move.
     */
    public static boolean applySearchStatementToContext( SearchStatement ss, Context context )
        throws DataRuleException
    {
        final int newPosition;
        switch( ss.direction() ) {
            case 1: // search from cursor to the right end
                newPosition = applySearchStatement( context.tokenList(), ss, context.cursor(), context.right() );
                if( newPosition == NO_MATCH ) return false;
                context.move( newPosition );
                return true;
            case 2: // search from the left end to the cursor
                newPosition = applySearchStatement( context.tokenList(), ss, context.left(), context.cursor() );
                if( newPosition == NO_MATCH ) return false;
                context.move( newPosition );
                return true;
            default:
                throw new Error( "Unknown direction." );
        }
    }

    /**
     * The cursor is moved first and validated afterwards. On failure the context stays at the
     * invalid position, and applyDisjunct then discards it.
     */
    public static boolean applyJumpStatementToContext( JumpStatement js, Context context )
    {
        int newPosition = applyJumpStatement( js, context.cursor() );
        context.move( newPosition );
        if( !context.validCursor() ) return false;
        return true;
    }

    /**
     * Adds the signed token count to the position, so a cursor at 4 with a jump of -2 lands on 2.
     * No range check happens here.
     */
    public static int applyJumpStatement( JumpStatement js, int position )
    {
        return position + js.numberOfTokens();
    }

    /** Applies search statement to a range.
     * If the range is empty then if it is searched for positive length pattern
     * then NO match is found, if it is searched for an empty pattern then
     * there is one match at the beginning of the range.
     */
    public static int applySearchStatement(TokenList tokenList, SearchStatement ss, int left, int right )
        throws DataRuleException
    {
        try {
          // The pattern length is used only to widen the lower bound of the backward scan.
          int tokenCount = ss.numberOfTokens();
          int i;
          switch( ss.direction() ) {

              case 1 :
                  // Forward scan: i runs up to and including right, so an empty pattern can still
                  // match in an empty range. A hit returns the position just after the matched
                  // tokens. Example: a 2-token pattern found at i=5 moves the cursor to 7.
                  for (i = left; i <= right; ++i) {
                      int newPosition = matches(tokenList, ss.tokens(), i, left, right );
                      if( newPosition != -1 ) {
                          return newPosition;
                      }
                  }
                break;

              case 2 :
                  // Backward scan: i is the candidate start of the pattern, so the first hit
                  // that ends at or before right wins. Position matchers such as "$" take no
                  // token, so i starts at right. The lower bound left-tokenCount lets empty or
                  // position-only patterns match at the left edge. Example: left=2, right=10,
                  // tokenCount=3 tries i=10 down to i=-1, and returns i itself, the position
                  // before the matched tokens.
                  for (i = right; i >= left-tokenCount; --i) {
                      int newPosition = matches(tokenList, ss.tokens(), i, left, right );
                      // The match must also end at or before right, so a pattern starting inside
                      // the range cannot run past its end.
                      if( newPosition != -1 && newPosition <= right ) {
                          return i;
                      }
                  }
                break;

              default :
                  throw new Error( "Unknown direction." );
          }
      } catch (UnknownKindException e) {
          throw new RuntimeException( e.toString() );
      }

      return NO_MATCH;
    }

    /* @param position the position in the token list at which the matchers
     * begin to apply.
     * @param left left boundary of the range in which the matching is performed.
     * @param right right boundary of the range in which the matching is performed.
     */
    public static int matches(TokenList tokenList, Iterator matchers, int position, int left, int right)
    {
        // Applies the matchers in sequence, each starting where the previous one stopped. A
        // TokenMatcher consumes exactly one token and fails outside the token list. Any other
        // matcher is cast to PositionMatcher and returns the number of tokens it consumed. For
        // example, two token matchers that both match at 5 return 7.
        while( matchers.hasNext() ) {
            Matcher matcher = (Matcher)matchers.next();
            int tokensMatched;
            if( matcher instanceof TokenMatcher ) {
                if( position >= 0 && position < tokenList.size() ) {
                    MatchableToken token = (MatchableToken)tokenList.getToken( position );
                    boolean matched = ((TokenMatcher)matcher).matches( token );
                    tokensMatched = matched ? 1 : NO_MATCH;
                }
                else
                    tokensMatched = NO_MATCH;
            }
            else {
                tokensMatched = ((PositionMatcher)matcher).match( position, left, right );
            }
            if( tokensMatched < 0 ) return NO_MATCH;
            position += tokensMatched;
        }

        return position;
    }


    /**
     * Cuts the page text from the first token's start offset to the end of the last token. An
     * empty range returns "" without touching the token list.
     */
    static String getContent( String contents, Range r )
    {
	    if( r.isEmpty() )
        return "";
      String substring = contents.substring( getBegin( r ), getEnd( r ) );
      return new String( substring );
    }

    /**
     * Character offset of the token at left(). The range must be non-empty, or this reads a token
     * past its end.
     */
    public static int getBegin( Range r )
    {
       MatchableToken firstToken = (MatchableToken)r.tokenList().getToken( r.left() );
       return firstToken.getBegin();
    }

    /**
     * Exclusive character end of the last token, right()-1. A token at offset 40 with text "abc"
     * gives 43.
     */
    public static int getEnd( Range r )
    {
       MatchableToken lastToken = (MatchableToken)r.tokenList().getToken( r.right() - 1 );
       return lastToken.getBegin()+lastToken.getText().length();
    }


    /**
     * Forwards each extraction event to the tracing frame. While m_frame is null every method does
     * nothing, so tracing costs only a null check when it is off.
     */
    private static class EventBroadcaster {

        /**
         * Non-null only while visual extraction is on. setVisualExtraction creates it, and
         * disposing it sets it back to null.
         */
        private ExtractionAlgorithmFrame m_frame = null;

        public EventBroadcaster() {}

        public void setVisualExtraction( boolean visualExtraction )
        {
            // Turning tracing off disposes the frame and drops it, so no event reaches it.
            if( !visualExtraction ) {
                if( m_frame != null ) {
                    m_frame.setVisible( false );
                    m_frame.dispose();
                    m_frame = null;
                }
            } else {
                if( m_frame == null )
                    m_frame = new ExtractionAlgorithmFrame();
                m_frame.setVisible( true );
            }
        }

        /**
         * Root events bracket a whole extraction, and node and rule events arrive between them.
         */
        public void extractRootStarted(EctNode rootNode, Range range, String contents)
        {
            if (m_frame != null)
                m_frame.extractRootStarted( rootNode, range, contents);
        }

        public void extractRootFinished(EctNode rootNode, Range range, String contents, ExtractedNode extractedNode)
        {
            if (m_frame != null)
                m_frame.extractRootFinished( rootNode, range, contents, extractedNode );
        }

        public void extractNodeStarted( EctNode nodeIn, Range range, String contents)
        {
            if (m_frame != null)
                m_frame.extractNodeStarted( nodeIn, range, contents);
        }

        public void applyRuleStarted( Rule rule, Range range )
        {
            if (m_frame != null)
                m_frame.applyRuleStarted( rule, range );
        }

        public void applyRuleFinished( Rule rule, Range oldRange, Range newRange )
        {
            if (m_frame != null)
                m_frame.applyRuleFinished( rule, oldRange, newRange );
        }

        public void applyBeginDisjunctsStarted(Rule rule, Iterator disjunctsIterator, Range range)
        {
            if (m_frame != null)
                m_frame.applyBeginDisjunctsStarted( rule, disjunctsIterator, range );
        }

        public void applyBeginDisjunctsFinished(Rule rule, Iterator disjunctsIterator, Range range, ApplyDisjunctsReturnValue begin)
        {
            if (m_frame != null)
                m_frame.applyBeginDisjunctsFinished( rule, disjunctsIterator, range, begin );
        }

        public void applyEndDisjunctsStarted(Rule rule, Iterator disjunctsIterator, Range endRange)
        {
            if (m_frame != null)
                m_frame.applyEndDisjunctsStarted( rule, disjunctsIterator, endRange );
        }

        public void applyEndDisjunctsFinished(Rule rule, Iterator disjunctsIterator, Range endRange, ApplyDisjunctsReturnValue end)
        {
            if (m_frame != null)
                m_frame.applyEndDisjunctsFinished( rule, disjunctsIterator, endRange, end );
        }

        /**
         * advanceRequired is passed on so the frame can tell an iteration search from a plain rule
         * search.
         */
        public void applyDisjunctStarted(Disjunct disjunct, Range range, boolean advanceRequired)
        {
            if (m_frame != null)
                m_frame.applyDisjunctStarted( disjunct, range, advanceRequired );
        }

        public void applyDisjunctFinished(Disjunct disjunct, Range range, boolean advanceRequired, Context context)
        {
            if (m_frame != null)
                m_frame.applyDisjunctFinished( disjunct, range, advanceRequired, context );
        }

        public void applyPositionalStatementStarted( PositionalStatement ps, Context context )
        {
            if (m_frame != null)
                m_frame.applyPositionalStatementStarted( ps, context );
        }

        /**
         * matchFound is the result that applyPositionalStatement returns for this statement.
         */
        public void applyPositionalStatementFinished( PositionalStatement ps, Context context, boolean matchFound)
        {
            if (m_frame != null)
              m_frame.applyPositionalStatementFinished( ps, context, matchFound );
        }
    }

  // placeholder for NEWS rule types; always yields no results
    private static ExtractionResults applyNewsExtractionRule( GenericRule r, ExtractionResults exResults )
    {
            return null;
    }


}
