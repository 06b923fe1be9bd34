/*
 * Runs a parser on a test input read from the classpath and compares the printed marker tree with
 * an expected text file. A test calls doTest, which derives both file names from the JUnit test
 * name, reads and trims the input, lexes it with the parser definition's lexer, parses it into a
 * MarkerPsiBuilder and renders the markers through a TreePrinter. The overridable hooks parseAst,
 * shouldIgnoreNode, shouldIgnoreRoot, shouldPrintTokens and prepareExpectedLine reach that
 * printer, so nested lazy elements use them too. myText is set before parsing and read by the
 * printer.
 */
package fleet.com.intellij.parser;

import fleet.com.intellij.lang.ParserDefinition;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.openapi.util.URLUtil;
import fleet.com.intellij.openapi.util.text.StringUtil;
import fleet.com.intellij.psi.ArrayTokenSequence;
import fleet.com.intellij.psi.ITokenSequence;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.ILazyParseableElementType;
import fleet.com.jetbrains.lang.parsing.builder.ASTMarkers;
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import org.jetbrains.annotations.Nullable;

public abstract class ParsingTestCase extends TestCase {
  private final String myFileExt;
  private final String myDataPath;
  protected final ParserDefinition myParserDefinition;
  private final boolean myLowercaseFirstLetter;
  /**
   * Holds the trimmed source of the current test; readFile returns it instead of reading when it
   * is non-null, and markerToString hands it to the printer as the text that token offsets point
   * into.
   */
  protected String myText = null;

  protected ParsingTestCase(ParserDefinition parserDefinition, String dataPath, String fileExt) {
    this(parserDefinition, dataPath, fileExt, false);
  }

  protected ParsingTestCase(ParserDefinition parserDefinition, String dataPath, String fileExt, boolean lowercaseFirstLetter) {
    myParserDefinition = parserDefinition;
    myDataPath = dataPath;
    myFileExt = fileExt;
    myLowercaseFirstLetter = lowercaseFirstLetter;
  }

  protected void doTest(boolean checkErrors) {
    doTest(checkErrors, getName());
  }

  /**
   * Applied to each line of the expected tree file; a line mapped to an empty string is dropped.
   */
  protected String prepareExpectedLine(String line) {
    return line;
  }

  protected boolean shouldPrintTokens() {
    return false;
  }

  protected boolean shouldIgnoreRoot() {
    return false;
  }

  /**
   * Hides dummy blocks and error elements by matching the type's string form; printNode asserts on
   * error elements before this check, so hiding them does not get past checkErrors.
   */
  protected boolean shouldIgnoreNode(IElementType elementType) {
    return elementType.toString().contains("DUMMY_BLOCK") || elementType.toString().contains("ERROR_ELEMENT");
  }

  /**
   * Overriding this changes parsing both of the whole file and of every chameleon the printer
   * reparses.
   */
  protected void parseAst(PsiBuilder builder, ILazyParseableElementType root) {
    root.parse(builder);
  }

  private void doTest(boolean checkErrors, String methodName) {
    // Removes the first four characters, trims, and turns spaces into underscores, so a test named
    // "testFoo Bar" reads Foo_Bar with the given extension and Foo_Bar.txt; with
    // lowercaseFirstLetter the name first goes through StringUtil.decapitalize.
    String fileName = methodName.substring("test".length()).trim().replace(" ","_");
    if (myLowercaseFirstLetter) {
      fileName = StringUtil.decapitalize(fileName);
    }
    doPsiBuilderTest(fileName + "." + myFileExt, fileName + ".txt", checkErrors);
  }

  private void doPsiBuilderTest(String inputFileName, String parseTreeFileName, boolean checkErrors) {
    String fileContent = readFile(inputFileName);
    // Only the trimmed text is lexed and parsed, and myText keeps it for the tree printer, which
    // cuts lazy tokens' text out of it at the lexed offsets.
    String code = fileContent.trim();
    myText = code;
    String psiRepr = readFileFromTestData(parseTreeFileName);
    testMarkerPsiBuilder(checkErrors, code, psiRepr);
  }

  private void testMarkerPsiBuilder(boolean checkErrors, String code, String psiRepr) {
    // The whole trimmed text is lexed once, and the builder spans lexeme 0 through the lexeme
    // count, so every token is parsed.
    ITokenSequence tokenSequence = new ArrayTokenSequence.Builder(code, myParserDefinition.createLexer(null)).performLexing();
    MarkerPsiBuilder markerPsiBuilder = new MarkerPsiBuilder(code,
                                                             tokenSequence,
                                                             myParserDefinition.getWhitespaceTokens(),
                                                             myParserDefinition.getCommentTokens(),
                                                             0,
                                                             tokenSequence.getLexemeCount());
    parseAst(markerPsiBuilder, myParserDefinition.getFileNodeType());

    // The expected text has had its blank lines removed and is trimmed, so only non-empty lines
    // and their indentation are compared.
    assertEquals(psiRepr.trim(), markerToString(markerPsiBuilder.getRoot(), tokenSequence, checkErrors));
  }

  protected String readFileFromTestData(String parseTreeFileName) {
    try {
      try (InputStream is = getTestDataStream(parseTreeFileName)) {
        assert is != null;
        // Each line passes through prepareExpectedLine, and lines that are empty afterwards are
        // dropped before the rest are joined with \n again.
        return Arrays.stream(readString(is).split("\n")).map(this::prepareExpectedLine).filter(line -> !line.isEmpty()).collect(Collectors.joining("\n"));
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  private InputStream getTestDataStream(String parseTreeFileName) throws IOException {
    // The path joins the data path and file name with the platform separator and is resolved
    // through this class's class loader.
    String path = myDataPath  + File.separator + parseTreeFileName;
    ClassLoader loader = getClass().getClassLoader();
    URL realUrl = loader.getResource(path);
    // Fails when the resource is missing, since null is compared with the requested name, or when
    // the canonical file the URL points to has a name in different letter case from the one asked
    // for.
    assertEquals(
      "real url doesn't match requested file name, consider passing lowercaseFirstLetter",
      parseTreeFileName,
      realUrl != null ? URLUtil.urlToFile(realUrl).getCanonicalFile().getName() : null
    );
    return loader.getResourceAsStream(path);
  }

  protected String readFile(String fileName) {
    // When myText is set, the stored text is returned and no resource is read.
    if (myText != null) {
      return myText;
    }
    try {
      try (InputStream is = getTestDataStream(fileName)) {
        return readString(is);
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static String readString(InputStream is) {
    try {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Bytes are gathered in 1024-byte chunks and decoded once at the end, so a UTF-8 character
      // split across chunks still decodes correctly.
      for (int length = is.read(buffer); length != -1; length = is.read(buffer)) {
        result.write(buffer, 0, length);
      }
      return result.toString(StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private String markerToString(ASTMarkers root, ITokenSequence tokens, boolean checkErrors) {
    // The anonymous subclass routes the printer's parseAst and shouldIgnoreNode hooks back to this
    // test case, so its overrides also apply inside chameleons.
    ParsingTestUtil.TreePrinter treePrinter = new ParsingTestUtil.TreePrinter(myText, tokens, checkErrors, shouldPrintTokens(), myParserDefinition) {
      @Override
      protected void parseAst(PsiBuilder chameleonPsiBuilder, ILazyParseableElementType elementType) {
        ParsingTestCase.this.parseAst(chameleonPsiBuilder, elementType);
      }

      @Override
      protected boolean shouldIgnoreNode(IElementType elementType) {
        return ParsingTestCase.this.shouldIgnoreNode(elementType);
      }
    };
    // Starts at marker 0 with lexeme offset 0 and no indent; shouldIgnoreRoot leaves out the root
    // line and keeps its children at indent 0.
    treePrinter.astMarkersToString(root, 0, 0, 0, shouldIgnoreRoot());
    return treePrinter.getBuilder().toString().trim();
  }



}
