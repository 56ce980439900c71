package de.drariren.signer.toolbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utilities
{

  private Utilities()
  {
  }

  /**
   * Copies the whole input stream and closes it. The output stream stays open and is owned by the
   * caller.
   */
  public static void handleContent(InputStream inputStream, OutputStream signedContent) throws IOException
  {
    byte[] buffer = new byte[4 * 1024]; // 4 Kilobyte buffer
    int r;
    try (InputStream is = inputStream)
    {
      // read returns -1 at the end of the stream; with a non-empty buffer it never returns 0.
      while ((r = is.read(buffer)) > 0)
      {
        signedContent.write(buffer, 0, r);
      }
    }
  }

}
