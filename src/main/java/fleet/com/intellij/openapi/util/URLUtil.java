package fleet.com.intellij.openapi.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLUtil {
  private URLUtil() {
  }

  /**
   * The file of a file: URL, such as the class loader gives for test data.
   */
  public static File urlToFile(URL url) {
    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
