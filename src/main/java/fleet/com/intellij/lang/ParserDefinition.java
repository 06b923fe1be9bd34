package fleet.com.intellij.lang;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.project.Project;
import fleet.com.intellij.psi.tree.ILazyParseableElementType;
import fleet.com.intellij.psi.tree.TokenSet;

/**
 * What a language gives its parser tests: the lexer, the tokens that the builder skips and the
 * file's element type, whose parse builds the tree.
 */
public interface ParserDefinition {
  Lexer createLexer(Project project);

  TokenSet getWhitespaceTokens();

  TokenSet getCommentTokens();

  ILazyParseableElementType getFileNodeType();
}
