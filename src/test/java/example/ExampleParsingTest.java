package example;

import fleet.com.intellij.parser.ParsingTestCase;

import junit.framework.AssertionFailedError;
import junit.framework.ComparisonFailure;

/**
 * Parser tests of the example language: each test reads Name.ex and Name.txt from example/.
 */
public class ExampleParsingTest extends ParsingTestCase {
  private boolean myPrintTokens;
  private boolean myIgnoreRoot;

  public ExampleParsingTest() {
    super(new ExampleParserDefinition(), "example", "ex");
  }

  @Override
  protected boolean shouldPrintTokens() {
    return myPrintTokens;
  }

  @Override
  protected boolean shouldIgnoreRoot() {
    return myIgnoreRoot;
  }

  // Lines starting with "//" are comments of the expectation file.
  @Override
  protected String prepareExpectedLine(String line) {
    return line.startsWith("//") ? "" : line;
  }

  public void testSimple() {
    doTest(true);
    // Another input, supplied without a data file, against the same expectation.
    myText = "a";
    try {
      doTest(true);
      fail();
    }
    catch (ComparisonFailure expected) {
    }
  }

  public void testError() {
    doTest(false);
    try {
      doTest(true);
    }
    catch (AssertionFailedError expected) {
      return;
    }
    fail("ERROR_ELEMENT passed doTest(true)");
  }

  // Only simpleCall.ex exists, for LowercaseParsingTest.
  public void testSimpleCall() {
    try {
      doTest(true);
      fail();
    }
    catch (ComparisonFailure e) {
      assertTrue(e.getMessage().startsWith("real url doesn't match requested file name, consider passing lowercaseFirstLetter"));
    }
  }

  public void testTokens() {
    myPrintTokens = true;
    doTest(true);
  }

  public void testChameleons() {
    doTest(true);
  }

  public void testIgnoreRoot() {
    myIgnoreRoot = true;
    doTest(true);
  }
}
