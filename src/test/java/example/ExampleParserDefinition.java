/*
 * Defines the example language for the parser tests: ExampleLexer makes the tokens, and parseItems
 * turns them into WORD and ERROR_ELEMENT nodes. FILE and STRING parse items to the end of their
 * tokens, while a brace group is collapsed as BLOCK and later reparsed up to its closing brace.
 * The outer lexer folds a quoted string into one STRING token, which STRING's inner lexer relexes
 * into ticks and words.
 */
package example;

import fleet.com.intellij.lang.ParserDefinition;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.project.Project;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.ILazyParseableElementType;
import fleet.com.intellij.psi.tree.TokenSet;

import java.util.function.IntPredicate;

/**
 * A tiny language: words, "# comments", "{ blocks }" that the file's parser collapses, and
 * 'strings' lexed as one lazy token and relexed into ticks and words. Anything else is an error.
 */
public class ExampleParserDefinition implements ParserDefinition {
  static final IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");
  static final IElementType COMMENT = new IElementType("COMMENT");
  static final IElementType ATOM = new IElementType("ATOM");
  static final IElementType LBRACE = new IElementType("LBRACE");
  static final IElementType RBRACE = new IElementType("RBRACE");
  static final IElementType TICK = new IElementType("TICK");
  static final IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER");
  static final IElementType WORD = new IElementType("WORD");
  static final IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT");

  static final ILazyParseableElementType FILE = new ItemsType("FILE");

  /**
   * Expects the builder at the opening brace. An unclosed block still ends, because advanceLexer
   * at the end of the tokens does nothing.
   */
  static final ILazyParseableElementType BLOCK = new ILazyParseableElementType("BLOCK") {
    @Override
    public void parse(PsiBuilder builder) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      parseItems(builder, RBRACE);
      builder.advanceLexer();
      marker.done(this);
    }
  };

  static final ILazyParseableElementType STRING = new ItemsType("STRING") {
    @Override
    public Lexer createInnerLexer() {
      // With inString set, each quote becomes a TICK instead of starting another string.
      return new ExampleLexer(true);
    }
  };

  @Override
  public Lexer createLexer(Project project) {
    return new ExampleLexer(false);
  }

  @Override
  public TokenSet getWhitespaceTokens() {
    return TokenSet.create(WHITE_SPACE);
  }

  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.create(COMMENT);
  }

  @Override
  public ILazyParseableElementType getFileNodeType() {
    return FILE;
  }

  private static void parseItems(PsiBuilder builder, IElementType stop) {
    while (!builder.eof() && builder.getTokenType() != stop) {
      IElementType type = builder.getTokenType();
      // A string stays one lazy token, which the printer relexes; ticks are the relexed string's.
      if (type == STRING || type == TICK) {
        builder.advanceLexer();
        continue;
      }
      PsiBuilder.Marker marker = builder.mark();
      if (type == LBRACE) {
        // The block is skipped up to its matching brace and reparsed lazily.
        int depth = 0;
        // Starts on the LBRACE, so depth is 1 after the first pass; for "{ a { b } }" depth goes
        // 1, 1, 2, 2, 1, 0 and the loop stops after the last brace, or at the end if none matches.
        do {
          depth += builder.getTokenType() == LBRACE ? 1 : builder.getTokenType() == RBRACE ? -1 : 0;
          builder.advanceLexer();
        }
        while (!builder.eof() && depth > 0);
        marker.collapse(BLOCK);
      }
      else {
        builder.advanceLexer();
        // Any other single token, such as BAD_CHARACTER or an RBRACE outside a block, becomes a
        // one-token error node.
        marker.done(type == ATOM ? WORD : ERROR_ELEMENT);
      }
    }
  }

  // A type whose tree is its items up to the end.
  static class ItemsType extends ILazyParseableElementType {
    ItemsType(String debugName) {
      super(debugName);
    }

    @Override
    public void parse(PsiBuilder builder) {
      PsiBuilder.Marker marker = builder.mark();
      parseItems(builder, null);
      marker.done(this);
    }
  }

  static class ExampleLexer implements Lexer {
    private final boolean myInString;
    private CharSequence myBuffer;
    private int myStart;
    private int myEnd;
    private IElementType myType;

    ExampleLexer(boolean inString) {
      myInString = inString;
    }

    @Override
    public void start(CharSequence buffer) {
      myBuffer = buffer;
      // start must come before any other call: it resets myEnd so the first advance lexes from
      // offset 0.
      myEnd = 0;
      advance();
    }

    @Override
    public IElementType getTokenType() {
      return myType;
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public void advance() {
      myStart = myEnd;
      if (myStart == myBuffer.length()) {
        myType = null;
        return;
      }
      char c = myBuffer.charAt(myStart);
      // Every token takes at least one character, so lexing always moves forward.
      myEnd++;
      if (Character.isWhitespace(c)) {
        myType = skip(Character::isWhitespace, WHITE_SPACE);
      }
      else if (Character.isLetterOrDigit(c)) {
        myType = skip(Character::isLetterOrDigit, ATOM);
      }
      else if (c == '#') {
        myType = skip(ch -> ch != '\n', COMMENT);
      }
      else if (c == '\'' && !myInString) {
        // The closing quote is taken into the token, so "'ab'" spans offsets 0 to 4; for an
        // unclosed string, min keeps myEnd at the buffer's length.
        myType = skip(ch -> ch != '\'', STRING);
        myEnd = Math.min(myEnd + 1, myBuffer.length());
      }
      else {
        myType = c == '\'' ? TICK : c == '{' ? LBRACE : c == '}' ? RBRACE : BAD_CHARACTER;
      }
    }

    /**
     * Extends the token from myEnd while part holds, stopping at the end of the buffer, and
     * returns type so the caller assigns it in one step.
     */
    private IElementType skip(IntPredicate part, IElementType type) {
      while (myEnd < myBuffer.length() && part.test(myBuffer.charAt(myEnd))) {
        myEnd++;
      }
      return type;
    }
  }
}
