/*
 * ANTLR parse-tree node for rule index 6 that passes itself to exitRule6 when a GrammarListener
 * leaves it; entering calls no one, and other listener types are ignored.
 */
package com.mivalor.parse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public final class Rule6Context extends ParserRuleContext
{
  public final int getRuleIndex() { return 6; }

  public Rule6Context(ParserRuleContext parent, int invokingState) { super(parent, invokingState); }

  public final void enterRule(ParseTreeListener listener) {
  }

  public final void exitRule(ParseTreeListener listener) {
    if (listener instanceof GrammarListener){
      ((GrammarListener)listener).exitRule6( this);
    }
  }
}
