/*
 * ANTLR parse-tree node for rule index 15 whose enter and exit hooks do nothing, so no listener is
 * called back for it.
 */
package com.mivalor.parse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public final class Rule15Context extends ParserRuleContext
{
  public final int getRuleIndex() { return 15; }

  public Rule15Context(ParserRuleContext parent, int invokingState) { super(parent, invokingState); }

  public final void enterRule(ParseTreeListener listener) {
  }

  public final void exitRule(ParseTreeListener listener) {
  }
}
