package fleet.com.intellij.lexer;

import fleet.com.intellij.psi.tree.IElementType;

/**
 * Splits a text into tokens that cover every character, one after another.
 */
public interface Lexer {
  void start(CharSequence buffer);

  /**
   * The current token's type, or null past the end of the text.
   */
  IElementType getTokenType();

  int getTokenStart();

  void advance();
}
