/*
 * Keeps a lexed text as two parallel lists, each lexeme's type and its start offset, read back by
 * index. The Builder runs a lexer once over the whole text and appends the text's length as a
 * final start, so the start list is one entry longer than the type list.
 */
package fleet.com.intellij.psi;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

public final class ArrayTokenSequence implements ITokenSequence {
  private final List<IElementType> myTypes;
  // One more than the lexemes: the last is the end of the text.
  private final List<Integer> myStarts;

  private ArrayTokenSequence(List<IElementType> types, List<Integer> starts) {
    myTypes = types;
    myStarts = starts;
  }

  @Override
  public int getLexemeCount() {
    return myTypes.size();
  }

  @Override
  public IElementType lexType(int index) {
    return myTypes.get(index);
  }

  @Override
  public int lexStart(int index) {
    return myStarts.get(index);
  }

  public static final class Builder {
    private final CharSequence myText;
    private final Lexer myLexer;

    public Builder(CharSequence text, Lexer lexer) {
      myText = text;
      myLexer = lexer;
    }

    /**
     * Runs the lexer over the whole text.
     */
    public ArrayTokenSequence performLexing() {
      List<IElementType> types = new ArrayList<>();
      List<Integer> starts = new ArrayList<>();
      myLexer.start(myText);
      // The loop ends at the first null type; for an empty text, types stays empty and starts
      // holds only 0.
      for (IElementType type = myLexer.getTokenType(); type != null; type = myLexer.getTokenType()) {
        types.add(type);
        starts.add(myLexer.getTokenStart());
        myLexer.advance();
      }
      starts.add(myText.length());
      return new ArrayTokenSequence(types, starts);
    }
  }
}
