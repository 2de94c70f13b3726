/*
 * ANTLR parse-tree node for rule index 7 that calls enterRule7, with no arguments, when a
 * GrammarListener enters it; leaving calls no one, and other listener types are ignored.
 */
package com.mivalor.parse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public final class Rule7Context extends ParserRuleContext
{
  public final int getRuleIndex() { return 7; }

  public Rule7Context(ParserRuleContext parent, int invokingState) { super(parent, invokingState); }

  public final void enterRule(ParseTreeListener listener) {
    if (listener instanceof GrammarListener){
      ((GrammarListener)listener).enterRule7( );
    }
  }

  public final void exitRule(ParseTreeListener listener) {
  }
}
