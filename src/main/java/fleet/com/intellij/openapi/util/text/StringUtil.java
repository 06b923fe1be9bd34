package fleet.com.intellij.openapi.util.text;

public final class StringUtil {
  private StringUtil() {
  }

  /**
   * The text with its first letter in lower case: "Simple_Call" gives "simple_Call".
   */
  public static String decapitalize(String text) {
    return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
  }

  public static void repeatSymbol(StringBuilder buffer, char symbol, int times) {
    for (int i = 0; i < times; i++) {
      buffer.append(symbol);
    }
  }
}
