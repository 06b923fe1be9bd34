package fleet.com.intellij.psi;

import fleet.com.intellij.psi.tree.IElementType;

/**
 * A lexed text: the type and start offset of each lexeme.
 */
public interface ITokenSequence {
  int getLexemeCount();

  IElementType lexType(int index);

  /**
   * The lexeme's start offset; lexStart(getLexemeCount()) is the end of the text.
   */
  int lexStart(int index);
}
