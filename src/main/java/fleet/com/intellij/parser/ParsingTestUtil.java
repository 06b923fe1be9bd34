/*
 * Renders a marker tree from a MarkerPsiBuilder as indented lines of element type names, one node
 * per line and two more spaces per level. astMarkersToString walks markers by lexeme position,
 * printing child markers recursively and, when enabled, the plain tokens between them. Collapsed
 * lazy-parseable markers and lazy-parseable tokens are reparsed as chameleons, either relexed with
 * their inner lexer or parsed over the outer tokens. They are then printed with text and tokens
 * temporarily swapped to the chameleon's own. Subclasses override parseAst, shouldIgnoreNode and
 * elementTypeToString to change parsing and output.
 */
package fleet.com.intellij.parser;

import fleet.com.intellij.lang.ParserDefinition;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.util.text.StringUtil;
import fleet.com.intellij.psi.ArrayTokenSequence;
import fleet.com.intellij.psi.ITokenSequence;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.ILazyParseableElementType;
import fleet.com.jetbrains.lang.parsing.builder.ASTMarkers;
import fleet.com.jetbrains.lang.parsing.builder.ASTMarkersKt;
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder;

import junit.framework.TestCase;

public class ParsingTestUtil {
  public static class TreePrinter {

    private final StringBuilder builder = new StringBuilder();
    /**
     * text and tokens describe the source currently being walked; printChameleon replaces them
     * while a chameleon is printed, which is why they are not final.
     */
    protected String text;
    protected ITokenSequence tokens;
    private final ParserDefinition parserDefinition;
    private final boolean printTokens;
    private final boolean checkErrors;

    public StringBuilder getBuilder() {
      return builder;
    }

    public TreePrinter(String text, ITokenSequence tokens,
                       boolean checkErrors,
                       boolean printTokens,
                       ParserDefinition parserDefinition) {
      this.text = text;
      this.tokens = tokens;
      this.printTokens = printTokens;
      this.checkErrors = checkErrors;
      this.parserDefinition = parserDefinition;
    }

    /**
     * Prints the marker currentMarker, whose first lexeme is startLexemeOffset in the current
     * tokens, then its contents. Each child's start is its lexemeRelOffset added to prevOffset,
     * which is the end of the previous child, or the parent's start for the first child.
     */
    public void astMarkersToString(ASTMarkers astMarkers, int startLexemeOffset, int currentMarker, int indent, boolean shouldIgnore) {
      // A collapsed lazy-parseable marker has no parsed children here, so it is reparsed and the
      // resulting tree is printed in its place.
      if (astMarkers.elementType(currentMarker) instanceof ILazyParseableElementType && astMarkers.collapsed(currentMarker)) {
        parseChameleon(startLexemeOffset, astMarkers.lexemeCount(currentMarker),
                       indent, (ILazyParseableElementType)astMarkers.elementType(currentMarker));
        return;
      }

      // An ignored marker prints no line, and its children stay at the same indent.
      if (!shouldIgnore) {
        printElement(indent, astMarkers.elementType(currentMarker));
        indent += 2;
      }

      // Only kinds 1 and 3 are accepted and any other kind throws; a kind-3 marker is printed, but
      // its lexemes and children are not walked.
      if (astMarkers.kind(currentMarker) == 1 || astMarkers.kind(currentMarker) == 3) {
        if (astMarkers.kind(currentMarker) == 3) return;
        int endLexemeOffset = getEndLexemeIndex(astMarkers, startLexemeOffset, currentMarker);
        int child = ASTMarkersKt.firstChild(astMarkers, currentMarker);
        int i = startLexemeOffset;
        int prevOffset = startLexemeOffset;
        while (i < endLexemeOffset) {
          // Lexeme i belongs directly to this marker when no child is left or the next child
          // starts elsewhere. Example: a parent starting at 5 with 4 lexemes ends at 9; a first
          // child with relative offset 1 and 2 lexemes starts at 6, so lexeme 5 is handled here,
          // then the child covers 6 and 7 and i jumps to 8.
          if (child == -1 || prevOffset + astMarkers.lexemeRelOffset(child) != i) {
            // A lazy-parseable token is reparsed as a one-lexeme chameleon; other tokens appear
            // only when printTokens is set.
            if (tokens.lexType(i) instanceof ILazyParseableElementType) {
              parseChameleon(i, 1, indent, (ILazyParseableElementType)tokens.lexType(i));
              i++;
            } else {
              if (printTokens) {
                printLeaf(indent, i);
              }
              i++;
            }
            continue;
          }
          int childStartLexemeOffset = prevOffset + astMarkers.lexemeRelOffset(child);
          // i and prevOffset both move to the child's end, so the next sibling's relative offset
          // counts from there.
          i = prevOffset = getEndLexemeIndex(astMarkers, childStartLexemeOffset, child);
          astMarkersToString(astMarkers, childStartLexemeOffset, child, indent, false);
          child = ASTMarkersKt.nextSibling(astMarkers, child);
        }
        // Children starting at or past the parent's end, such as a zero-length child at the very
        // end, are never reached by the loop; they are printed as single lines without recursion.
        while (child != -1) {
          printElement(indent, astMarkers.elementType(child));
          child = ASTMarkersKt.nextSibling(astMarkers, child);
        }
      } else {
        throw new IllegalStateException();
      }
    }

    protected void printElement(int indent, IElementType elementType) {
      if (printNode(indent, elementType)) {
        builder.append("\n");
      }
    }

    protected void printLeaf(int indent, int index) {
      if (printNode(indent, tokens.lexType(index))) {
        builder.append("\n");
      }
    }

    protected boolean printNode(int indent, IElementType elementType) {
      // The error check runs before shouldIgnoreNode, so with checkErrors an error element fails
      // the test even when it would be hidden.
      boolean hasError = elementType.toString().contains("ERROR_ELEMENT");
      TestCase.assertFalse(checkErrors && hasError);
      // Returning false tells the caller that no line was started, so no newline is appended.
      if (shouldIgnoreNode(elementType)) return false;
      StringUtil.repeatSymbol(builder, ' ', indent);
      builder.append(elementTypeToString(elementType));
      return true;
    }

    protected String elementTypeToString(IElementType elementType) {
      return elementType.toString();
    }

    protected boolean shouldIgnoreNode(IElementType elementType) {
      return false;
    }

    @SuppressWarnings("EnhancedSwitchMigration")
    private int getEndLexemeIndex(ASTMarkers astMarkers, int startLexemeIndex, int index) {
      switch (astMarkers.kind(index)) {
        case 1:
        case 3:
          // The end is exclusive: start 6 with 2 lexemes gives 8.
          return startLexemeIndex + astMarkers.lexemeCount(index);
        default:
          throw new IllegalStateException("No default");
      }
    }

    private void parseChameleon(int startLexemeOffset, int lexCount, int indent, ILazyParseableElementType elementType) {
      MarkerPsiBuilder chameleonPsiBuilder;
      String chameleonText;
      ITokenSequence chameleonTokens;
      int lexemeChameleonStart;
      Lexer lexer = elementType.createInnerLexer();
      // With an inner lexer, the chameleon text runs from the start of its first lexeme to the
      // start of the lexeme after its last, which is relexed from 0; lexStart is therefore read at
      // index startLexemeOffset + lexCount.
      if (lexer != null) {
        int beginIndex = tokens.lexStart(startLexemeOffset);
        int endIndex = tokens.lexStart(startLexemeOffset + lexCount);
        chameleonText = text.substring(beginIndex, endIndex);
        chameleonTokens = new ArrayTokenSequence.Builder(chameleonText, lexer).performLexing();
        lexemeChameleonStart = 0;
        chameleonPsiBuilder = new MarkerPsiBuilder(chameleonText, chameleonTokens,
                                                   parserDefinition.getWhitespaceTokens(),
                                                   parserDefinition.getCommentTokens(), 0, chameleonTokens.getLexemeCount());
      }
      else {
        // Without one, the builder works over the outer tokens, bounded by startLexemeOffset and
        // lexCount, and printing starts at that offset.
        chameleonTokens = tokens;
        lexemeChameleonStart = startLexemeOffset;
        chameleonText = text;
        chameleonPsiBuilder = new MarkerPsiBuilder(text, tokens, parserDefinition.getWhitespaceTokens(),
                                                   parserDefinition.getCommentTokens(), startLexemeOffset, lexCount);
      }
      parseAst(chameleonPsiBuilder, elementType);
      printChameleon(chameleonText, chameleonTokens, chameleonPsiBuilder, lexemeChameleonStart, indent);
    }

    // Prints the chameleon subtree with its own text and tokens, then restores the outer ones.
    private void printChameleon(String chameleonText,
                                ITokenSequence chameleonTokens,
                                MarkerPsiBuilder chameleonPsiBuilder,
                                int lexemeChameleonStart,
                                int indent) {
      String outerText = this.text;
      ITokenSequence outerTokens = this.tokens;
      this.text = chameleonText;
      this.tokens = chameleonTokens;
      // The chameleon root is marker 0 of its own builder; the swap is needed because the walk
      // reads tokens for leaf types and lexeme starts, and reads text when it cuts out nested
      // chameleons.
      astMarkersToString(chameleonPsiBuilder.getRoot(), lexemeChameleonStart, 0, indent, false);
      this.text = outerText;
      this.tokens = outerTokens;
    }

    /**
     * Parses a chameleon by its element type; ParsingTestCase overrides this to use its own
     * parseAst.
     */
    protected void parseAst(PsiBuilder chameleonPsiBuilder, ILazyParseableElementType elementType) {
      elementType.parse(chameleonPsiBuilder);
    }
  }

}
