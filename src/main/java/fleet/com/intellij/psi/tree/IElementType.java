package fleet.com.intellij.psi.tree;

/**
 * A node or token type, printed by its debug name.
 */
public class IElementType {
  private final String myDebugName;

  public IElementType(String debugName) {
    myDebugName = debugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
