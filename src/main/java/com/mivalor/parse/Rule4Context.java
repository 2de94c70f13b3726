/*
 * ANTLR parse-tree node for rule index 4 that passes itself to exitRule4 when a GrammarListener
 * leaves it; entering calls no one, and other listener types are ignored.
 */
package com.mivalor.parse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public final class Rule4Context extends ParserRuleContext
{
  public final int getRuleIndex() { return 4; }

  public Rule4Context(ParserRuleContext parent, int invokingState) { super(parent, invokingState); }

  public final void enterRule(ParseTreeListener listener) {
  }

  public final void exitRule(ParseTreeListener listener) {
    if (listener instanceof GrammarListener){
      ((GrammarListener)listener).exitRule4( this);
    }
  }
}
