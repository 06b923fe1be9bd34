package fleet.com.intellij.psi.tree;

import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lexer.Lexer;

/**
 * An element that is parsed on its own: the file, a collapsed node or a lazy token (a chameleon).
 */
public abstract class ILazyParseableElementType extends IElementType {
  public ILazyParseableElementType(String debugName) {
    super(debugName);
  }

  /**
   * Builds this element's tree in the builder and finishes its own root with done.
   */
  public abstract void parse(PsiBuilder builder);

  /**
   * A lexer for the element's own text, or null to reuse the outer tokens.
   */
  public Lexer createInnerLexer() {
    return null;
  }
}
