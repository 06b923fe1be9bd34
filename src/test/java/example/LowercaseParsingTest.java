/*
 * Passes true to parse simpleCall.ex, whose lowercase first letter the plain test rejects.
 */
package example;

import fleet.com.intellij.parser.ParsingTestCase;

public class LowercaseParsingTest extends ParsingTestCase {
  public LowercaseParsingTest() {
    super(new ExampleParserDefinition(), "example", "ex", true);
  }

  public void testSimpleCall() {
    doTest(true);
  }
}
