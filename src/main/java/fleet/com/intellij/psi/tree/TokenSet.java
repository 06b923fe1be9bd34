package fleet.com.intellij.psi.tree;

import java.util.Arrays;
import java.util.List;

public final class TokenSet {
  private final List<IElementType> myTypes;

  private TokenSet(List<IElementType> types) {
    myTypes = types;
  }

  public static TokenSet create(IElementType... types) {
    return new TokenSet(Arrays.asList(types));
  }

  /**
   * False for null, the type at the end of the tokens.
   */
  public boolean contains(IElementType type) {
    return myTypes.contains(type);
  }
}
