package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;

/**
 * The parser's view of the tokens, and the markers it builds a tree with.
 */
public interface PsiBuilder {
  /**
   * The current token, whitespace and comment tokens skipped; null at the end.
   */
  IElementType getTokenType();

  void advanceLexer();

  boolean eof();

  /**
   * Starts a node at the current token, after the whitespace and comments before it.
   */
  Marker mark();

  interface Marker {
    /**
     * Ends the node after the last token advanced over.
     */
    void done(IElementType type);

    /**
     * Ends the node like done, as a node whose inner markers the printer never reads: it reparses
     * a lazy type in its place.
     */
    void collapse(IElementType type);
  }
}
