/*
 * Reads characters from a Reader into a circular char buffer and records, in parallel arrays, the
 * line and column of each buffered slot. With these a lexer can read ahead, back up and ask where
 * the current token began and ended. beginToken marks a token start, readChar advances (serving
 * backed-up characters first), backup steps back, and getImage and getSuffix copy text out of the
 * ring. fillBuffer decides whether to wrap, grow through expandBuffer or read on, while keeping
 * the characters from tokenBegin onward in place.
 */
package org.wellarel.html.parser;

import java.io.Reader;

// Character stream over a ring buffer that tracks line and column per buffered char
public class CharSource {

  /**
   * Index of the last character returned; it starts at -1 so the first readChar lands on slot 0.
   */
  public int bufferPosition;
  int bufferSize;
  /**
   * Index up to which fillBuffer may load. After the ring wraps it is held at tokenBegin so new
   * input does not overwrite the current token.
   */
  int available;
  /**
   * Ring index of the current token's first character. It is -1 while beginToken reads, which lets
   * fillBuffer reuse the whole buffer.
   */
  int tokenBegin;
  /**
   * lineNumbers and columnNumbers are indexed like buffer and hold the position recorded when each
   * slot was read.
   */
  protected int[] lineNumbers;
  protected int[] columnNumbers;
  protected int column;
  protected int line;
  /**
   * A line break seen on the previous character is applied to the next one, so CR followed by LF
   * counts as a single break.
   */
  protected boolean prevCharIsCR;
  protected boolean prevCharIsLF;
  protected Reader reader;
  protected char[] buffer;
  /**
   * Number of slots filled from the reader in the current pass.
   */
  protected int bufferLength;
  /**
   * Count of characters pushed back by backup that readChar returns again without recomputing
   * their position.
   */
  protected int inBuf;
  protected int tabSize;

  /**
   * Grows all three arrays by 2048 and moves the current token to index 0. With wrapAround the
   * token runs from tokenBegin to the end and continues at 0. For example, bufferSize 4096,
   * tokenBegin 4000 and bufferPosition 50 copy 96 then 50 slots, and bufferPosition becomes 146.
   * Without wrapAround only the tail is copied, and bufferPosition drops by tokenBegin.
   */
  protected void expandBuffer(boolean wrapAround) {
    char[] newBuffer = new char[bufferSize + 2048];
    int[] newLines = new int[bufferSize + 2048];
    int[] newColumns = new int[bufferSize + 2048];

    try {
      if (wrapAround) {
        System.arraycopy(buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin);
        System.arraycopy(buffer, 0, newBuffer, bufferSize - tokenBegin, bufferPosition);
        buffer = newBuffer;

        System.arraycopy(lineNumbers, tokenBegin, newLines, 0, bufferSize - tokenBegin);
        System.arraycopy(lineNumbers, 0, newLines, bufferSize - tokenBegin, bufferPosition);
        lineNumbers = newLines;

        System.arraycopy(columnNumbers, tokenBegin, newColumns, 0, bufferSize - tokenBegin);
        System.arraycopy(columnNumbers, 0, newColumns, bufferSize - tokenBegin, bufferPosition);
        columnNumbers = newColumns;

        bufferLength = (bufferPosition += (bufferSize - tokenBegin));
      } else {
        System.arraycopy(buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin);
        buffer = newBuffer;

        System.arraycopy(lineNumbers, tokenBegin, newLines, 0, bufferSize - tokenBegin);
        lineNumbers = newLines;

        System.arraycopy(columnNumbers, tokenBegin, newColumns, 0, bufferSize - tokenBegin);
        columnNumbers = newColumns;

        bufferLength = (bufferPosition -= tokenBegin);
      }
    }
    catch (Throwable t) {
      // Any failure while copying is rethrown as an Error that keeps only the message.
      throw new Error(t.getMessage());
    }

    // The new space past the token is all free, so the fill limit becomes the full new size.
    available = (bufferSize += 2048);
    tokenBegin = 0;

  }

  /**
   * Runs when readChar passes the loaded data. At the end of the array it wraps to 0 if more than
   * 2048 slots precede the token or no token is open, and otherwise grows. After a wrap it extends
   * the limit, grows when fewer than 2048 slots remain before the token, or stops at tokenBegin.
   * It then reads as much as fits.
   */
  protected void fillBuffer()
      throws java.io.IOException {
    if (bufferLength == available) {
      if (available == bufferSize) {
        if (tokenBegin > 2048) {
          bufferLength = 0;
          bufferPosition = 0;
          available = tokenBegin;
        }
        else if (tokenBegin < 0) {
          bufferLength = 0;
          bufferPosition = 0;
        }
        else {
          expandBuffer(false);
        }
      }
      else if (available > tokenBegin) {
        available = bufferSize;
      }
      else if ( (tokenBegin - available) < 2048) {
        expandBuffer(true);
      }
      else {
        available = tokenBegin;
      }
    }

    int i;
    try {
      // End of input closes the reader and is reported as an IOException, the same as a read
      // failure.
      if ( (i = reader.read(buffer, bufferLength,
                            available - bufferLength)) == -1) {
        reader.close();
        throw new java.io.IOException();
      }
      else {
        bufferLength += i;
      }
    }
    catch (java.io.IOException e) {
      // Undoes the increment made by readChar, and backup(0) wraps an index of -1 to the last
      // slot. A token still marked -1 is pinned to that slot so the begin getters stay in range.
      --bufferPosition;
      backup(0);
      if (tokenBegin == -1) {
        tokenBegin = bufferPosition;
      }
      throw e;
    }
  }

  public char beginToken()
      throws java.io.IOException {
    // While the first character loads, no token is open, so fillBuffer may wrap over the whole
    // buffer.
    tokenBegin = -1;
    char ch = readChar();
    tokenBegin = bufferPosition;
    return (ch);
  }

  protected void updateLineColumn(char ch) {
    // The column is advanced before any line change, then reset to 1 when the previous character
    // ended a line.
    column++;

    if (prevCharIsLF) {
      prevCharIsLF = false;
      column = 1;
      line += 1;
    }
    else if (prevCharIsCR) {
      prevCharIsCR = false;
      if (ch == '\n') {
        prevCharIsLF = true;
      }
      else {
        column = 1;
        line += 1;
      }
    }

    switch (ch) {
    case '\r':
      prevCharIsCR = true;
      break;
    case '\n':
      prevCharIsLF = true;
      break;
    case '\t':
      // A tab moves to the next multiple of tabSize. At column 4 with tabSize 8, 3 + (8 - 3) = 8
      // is recorded.
      column--;
      column += (tabSize - (column % tabSize));
      break;
    default:
      break;
    }

    lineNumbers[bufferPosition] = line;
    columnNumbers[bufferPosition] = column;
  }

  public char readChar()
      throws java.io.IOException {
    // Backed-up characters are still in the ring with their positions, so they are returned
    // without reading or updating line and column.
    if (inBuf > 0) {
      --inBuf;

      if (++bufferPosition == bufferSize) {
        bufferPosition = 0;
      }

      return (buffer[bufferPosition]);
    }

    // Only reading past the loaded data triggers fillBuffer; the character is then positioned and
    // recorded.
    if (++bufferPosition >= bufferLength) {
      fillBuffer();
    }

    char c = buffer[bufferPosition];
    updateLineColumn(c);
    return (c);
  }

  public int getEndColumn() {
    return (columnNumbers[bufferPosition]);
  }

  public int getEndLine() {
    return (lineNumbers[bufferPosition]);
  }

  public int getBeginColumn() {
    return (columnNumbers[tokenBegin]);
  }

  public int getBeginLine() {
    return (lineNumbers[tokenBegin]);
  }

  /**
   * Only moves the index back and counts the characters for readChar to replay, wrapping below 0
   * to the end of the ring. The amount must not exceed what is still buffered.
   */
  public void backup(int amount) {
    inBuf += amount;
    if ( (bufferPosition -= amount) < 0) {
      bufferPosition += bufferSize;
    }
  }

  public CharSource(Reader reader, int startline,
                          int startcolumn, int buffersize) {
    bufferPosition = -1;
    column = 0;
    line = 1;
    prevCharIsCR = false;
    prevCharIsLF = false;
    bufferLength = 0;
    inBuf = 0;
    tabSize = 8;

    this.reader = reader;
    line = startline;
    // Stored one less than the first column because updateLineColumn increments before recording.
    column = startcolumn - 1;

    available = bufferSize = buffersize;
    buffer = new char[buffersize];
    lineNumbers = new int[buffersize];
    columnNumbers = new int[buffersize];
  }

  public CharSource(Reader reader, int startline,
                          int startcolumn) {
    this(reader, startline, startcolumn, 4096);
  }

  public String getImage() {
    // When the ring has wrapped during the token, bufferPosition is below tokenBegin, and the
    // image joins the tail of the array with its start.
    if (bufferPosition >= tokenBegin) {
      return new String(buffer, tokenBegin, bufferPosition - tokenBegin + 1);
    }
    else {
      return new StringBuffer().append(new String(buffer, tokenBegin, bufferSize - tokenBegin)).
          append(new String(buffer, 0, bufferPosition + 1)).toString();
    }
  }

  public char[] getSuffix(int len) {
    char[] ret = new char[len];

    // Returns the last len characters up to bufferPosition, taking the part before index 0 from
    // the end of the array; len must not exceed bufferSize.
    if ( (bufferPosition + 1) >= len) {
      System.arraycopy(buffer, bufferPosition - len + 1, ret, 0, len);
    }
    else {
      System.arraycopy(buffer, bufferSize - (len - bufferPosition - 1), ret, 0, len - bufferPosition - 1);
      System.arraycopy(buffer, 0, ret, len - bufferPosition - 1, bufferPosition + 1);
    }

    return (ret);
  }

}
