/*
 * ANTLR parse-tree node for rule index 17, left non-final, whose enter and exit hooks call back no
 * listener.
 */
package com.mivalor.parse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public class Rule17Context extends ParserRuleContext
{
  public int getRuleIndex() { return 17; }

  public Rule17Context(ParserRuleContext parent, int invokingState) { super(parent, invokingState); }

  public void enterRule(ParseTreeListener listener) {
  }

  public void exitRule(ParseTreeListener listener) {
  }

}
