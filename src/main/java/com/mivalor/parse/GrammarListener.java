package com.mivalor.parse;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface GrammarListener extends ParseTreeListener
{
  void exitRule2(Rule2Context ctx);

  void exitRule3(Rule3Context ctx);

  void exitRule4(Rule4Context ctx);

  void enterRule5();

  void exitRule6(Rule6Context ctx);

  void enterRule7();

  void exitRule8(Rule8Context ctx);

  void exitRule9(Rule9Context ctx);

  void exitRule10();

  void exitRule11();

  void exitRule12();

  void exitRule13();

  void exitRule14(Rule14Context ctx);

  void exitRule16();
}
