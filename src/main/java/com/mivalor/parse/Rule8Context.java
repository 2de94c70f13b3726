/*
 * ANTLR parse-tree node for rule index 8 that passes itself to exitRule8 when a GrammarListener
 * leaves it and calls nothing on entry. getRule17Context returns its first Rule17Context child, or
 * null when ANTLR finds none.
 */
package com.mivalor.parse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public final class Rule8Context extends ParserRuleContext
{
  public final int getRuleIndex() { return 8; }

	public final Rule17Context getRule17Context(){ return (Rule17Context)getRuleContext(Rule17Context.class,0); }

  public Rule8Context(ParserRuleContext parent, int invokingState) { super(parent, invokingState); }

  public final void enterRule(ParseTreeListener listener) {
  }

  public final void exitRule(ParseTreeListener listener) {
    if (listener instanceof GrammarListener){
      ((GrammarListener)listener).exitRule8( this);
    }
  }
}
