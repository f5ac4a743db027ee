package com.jalnerio.frederic.roadsafetymate.business.csv;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Splits text into lines on "\n", "\r" or "\r\n", where "\r\n" counts as a single break.
 */
public class FastLineReader {

  /**
   * The contained BufferReader where we read from.
   */
  private BufferedReader br;

  /**
   * If we shall discard the "\n" character of a combination of "\r\n" (DOS).
   */
  private boolean doDiscardNl;

  /**
   * Constructor.
   * @param   br      a BufferedReader
   */
  public FastLineReader(BufferedReader br) {
    this.br = br;
  }

  /**
   * Reads a line. A trailing "\r" is kept in the returned text.
   */
  public String readLine() throws IOException {
    StringBuilder sb = new StringBuilder();

    for (;;) {
      int ch = br.read();

      // At end of stream the text gathered so far is returned, possibly empty.
      if (ch < 0) {
        break;
      } else if (ch == '\n') {
        // A "\n" straight after a "\r" belongs to the same break, so it is dropped instead of
        // ending an empty line.
        if (doDiscardNl) {
          doDiscardNl = false;
          continue;
        }

        break;
      } else {
        doDiscardNl = false;
        sb.append((char) ch);
        if (ch == '\r') {
          doDiscardNl = true;
          break;
        }
      }
    }

    return sb.toString();
  }

  /**
   * Skips a line. Faster than reading a line w/o doing something further.
   */
  public void skipLine() throws IOException {
    // Only "\n" ends a skipped line; a "\r" is passed over like any other character.
    for (;;) {
      int ch = br.read();

      if (ch < 0) {
        break;
      } else if (ch == '\n') {
        if (doDiscardNl) {
          doDiscardNl = false;
          continue;
        }

        break;
      }
    }
  }

  /**
   * Closes the BufferedReader.
   */
  public void close() {
    if (br != null) {
      try {
        br.close();
      } catch (IOException ioe) {
        /* Skip it */
      }
    }
  }

}
