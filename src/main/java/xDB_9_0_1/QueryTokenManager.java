/*
 * Splits a query string read from a QueryCharStream into tokens. nextToken marks a token start and
 * runs the scanner for the current lexical state, DEFAULT or Boost. It then backs the stream up to
 * the end of the longest match and either returns the token built by buildToken or drops it and
 * starts again. Single-character operators are matched directly in scanDefault. Everything else
 * goes through an NFA simulation that keeps live states in the two halves of stateStack and
 * removes duplicates per character with stateStamps and generation.
 */
package xDB_9_0_1;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
public class QueryTokenManager implements QueryTokenSource
{
  public PrintStream debugStream = System.out;

  /**
   * Records a one-character match ending at pos and returns pos + 1, the number of characters
   * read, so these characters always form a token on their own.
   */
  private final int recordMatch(int pos, int kind)
  {
    matchedKind = kind;
    matchedPos = pos;
    return pos + 1;
  }

  /**
   * Records the match, then reads one more character and continues the NFA from scanState at pos +
   * 1, so a longer token starting here can still win. If input ends, the one-character match
   * stands. Example: ~ records kind 18 at 0 and resumes from state 21 at position 1.
   */
  private final int recordMatchAndScan(int pos, int kind, int scanState)
  {
    matchedKind = kind;
    matchedPos = pos;
    try
    {
      curChar = inputStream.readChar();
    }
    catch (java.io.IOException e)
    {
      return pos + 1;
    }
    return nfaScanDefault(scanState, pos + 1);
  }

  /**
   * (, ), +, - and ^ end at once as kinds 12, 13, 10, 11 and 14; ~ records kind 18 and keeps
   * scanning; any other character starts the NFA at state 0.
   */
  private final int scanDefault()
  {
    switch (curChar)
    {
      case 40:
        return recordMatch(0, 12); // (
      case 41:
        return recordMatch(0, 13); // )
      case 43:
        return recordMatch(0, 10); // +
      case 45:
        return recordMatch(0, 11); // -
      case 94:
        return recordMatch(0, 14); // ^
      case 126:
        return recordMatchAndScan(0, 18, 21); // ~
      default:
        return nfaScanDefault(0, 0);
    }
  }
  /**
   * Bitmap for characters above 255: word hiByte >> 6, bit hiByte & 63, as tested by inCharClass.
   */
  public static final long[] highByteMasks =
  {
      0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
  };
  /**
   * Bitmap for characters 128 to 255: word (low byte) >> 6, bit (low byte) & 63.
   */
  public static final long[] lowByteMasks =
  {
      0x0000000000000000L, 0x0000000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
  };
  /**
   * Flattened state lists pushed by index range: 0–4 gives 27, 30, 31, 32, 28; 5–7 gives 30, 31,
   * 32; 8–10 gives 29, 33, 25; 11–12 gives 15, 16; 13–14 gives 18, 19; 15–16 gives 0, 1.
   */
  public static final int[] stateTargets =
  {
      27, 30, 31, 32, 28, 30, 31, 32, 29, 33, 25, 15, 16, 18, 19, 0, 1,
  };

  /**
   * For a character above 127, only the low-byte bitmap decides when hiByte is 0; otherwise only
   * the high-byte bitmap decides, so the low byte is ignored.
   */
  private final static boolean inCharClass(int hiByte, int i1, int i2, long l1, long l2)
  {
    switch (hiByte)
    {
      case 0:
        return (lowByteMasks[i2] & l2) != 0;
      default:
        if ((highByteMasks[i1] & l1) != 0)
          return true;
        return false;
    }
  }

  /**
   * Token literal values.
   */
  public static final String[] jjstrLiteralImages =
  {
      "", null, null, null, null, null, null, null, null, null, "+", "-", "(", ")", "^",
      null, null, null, "~", null, null, null, null,
  };

  /**
   * Lexer state names.
   */
  public static final String[] lexStateNames =
  {
      "Boost", "DEFAULT",
  };

  /**
   * Lex State array.
   */
  public static final int[] jjnewLexState =
  {
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 1,
  };
  /**
   * Bit k set means nextToken returns kind k as a token; if it is clear, the matched text is
   * dropped and scanning restarts. One long covers kinds 0 to 63, enough for the 23 kinds here.
   */
  public static final long[] returnKindMask =
  { 0x7fff81L,
  };
  public static final long[] spareKindMask =
  { 0x40L,
  };
  public QueryCharStream inputStream;
  /**
   * For each of the 35 DEFAULT NFA states, holds the generation in which that state was last
   * pushed; addState skips a state whose stamp equals the current generation.
   */
  private final int[] stateStamps = new int[35];
  /**
   * Incremented once per scanned character, so each character step has its own stamp value.
   */
  public int generation;
  /**
   * Integer.MAX_VALUE means nothing has matched yet.
   */
  public int matchedKind;
  /**
   * Zero-based offset, from the token start, of the last character of the match.
   */
  public int matchedPos;
  public char curChar;
  /**
   * Index into lexStateNames: 1 is DEFAULT, 0 is Boost.
   */
  public int lexState = 1;
  public int defaultLexState = 1;
  public int stackTop;
  /**
   * Two halves of 35 slots: one holds the states being processed for the current character, the
   * other collects states for the next character, and they swap after every character.
   */
  private final int[] stateStack = new int[70];

  public QueryTokenManager(QueryCharStream stream)
  {
    inputStream = stream;
  }

  /**
   * Clears all stamps so that generations left over from the previous stream cannot suppress
   * states.
   */
  public void reInit(QueryCharStream stream)
  {
    matchedPos = stackTop = 0;
    lexState = defaultLexState;
    inputStream = stream;
    clearStateStamps();
  }

  /**
   * Puts generation one above every stamp so that no state looks already pushed; this runs on
   * reInit and whenever generation would reach Integer.MAX_VALUE.
   */
  private final void clearStateStamps()
  {
    this.generation = Integer.MIN_VALUE + 1;
    for (int i = 35; i-- > 0;)
      this.stateStamps[i] = Integer.MIN_VALUE;
  }

  /**
   * Uses the fixed image for literal kinds, such as + or the empty image of kind 0, and otherwise
   * the stream's current image; the positions also come from the stream.
   */
  public QueryToken buildToken()
  {
    String curTokenImage = jjstrLiteralImages[matchedKind];
    if (curTokenImage == null)
      curTokenImage = inputStream.GetImage();
    int beginLine = inputStream.getBeginLine();
    int beginColumn = inputStream.getBeginColumn();
    int endLine = inputStream.getEndLine();
    int endColumn = inputStream.getEndColumn();
    QueryToken t = QueryToken.newToken(matchedKind, curTokenImage);
    t.beginLine = beginLine;
    t.endLine = endLine;
    t.beginColumn = beginColumn;
    t.endColumn = endColumn;
    return t;
  }

  public QueryToken nextToken()
  {
    QueryToken matchedToken;
    int curPos = 0;
    while (true)
    {
      try
      {
        // If the stream ends before a token starts, a token of kind 0 is returned with the empty
        // image from jjstrLiteralImages.
        curChar = inputStream.BeginToken();
      }
      catch (java.io.IOException e)
      {
        matchedKind = 0;
        matchedToken = buildToken();
        return matchedToken;
      }
      // Each branch resets the match before scanning; the scanners report through matchedKind and
      // matchedPos and return how many characters they read.
      switch (lexState)
      {
        case 0:
          matchedKind = Integer.MAX_VALUE;
          matchedPos = 0;
          curPos = scanBoost();
          break;
        case 1:
          matchedKind = Integer.MAX_VALUE;
          matchedPos = 0;
          curPos = scanDefault();
          break;
      }
      if (matchedKind != Integer.MAX_VALUE)
      {
        // Characters read past the longest match are pushed back. Example: curPos 5 with
        // matchedPos 2 means five characters were read and the match covers three, so backup(2).
        if (matchedPos + 1 < curPos)
          inputStream.backup(curPos - matchedPos - 1);
        // matchedKind >> 6 picks the mask word and matchedKind & 63 picks the bit; for example,
        // kind 18 tests bit 18 of word 0.
        if ((returnKindMask[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0)
        {
          matchedToken = buildToken();
          {
            // Kind 14 (^) enters Boost and kind 22 returns to DEFAULT; -1 keeps the current state.
            if (jjnewLexState[matchedKind] != -1)
              lexState = jjnewLexState[matchedKind];
            return matchedToken;
          }
        }
        else
        {
          if (jjnewLexState[matchedKind] != -1)
            lexState = jjnewLexState[matchedKind];
          continue;
        }

      }
      // Reached only when no kind matched; the error is reported at the end position of the
      // scanned text.
      int error_line = inputStream.getEndLine();
      int error_column = inputStream.getEndColumn();
      String error_after = null;
      boolean EOFSeen = false;
      try
      {
        // Reading one more character shows whether input has ended. At the end, the error column
        // moves one past the last character, or to column 0 of the next line after a newline.
        inputStream.readChar();
        inputStream.backup(1);
      }
      catch (java.io.IOException e1)
      {
        EOFSeen = true;
        // error_after stays empty when at most one character was scanned.
        error_after = curPos <= 1 ? "" : inputStream.GetImage();
        if (curChar == '\n' || curChar == '\r')
        {
          error_line++;
          error_column = 0;
        }
        else
          error_column++;
      }
      if (!EOFSeen)
      {
        inputStream.backup(1);
        error_after = curPos <= 1 ? "" : inputStream.GetImage();
      }
      throw new TokenMgrError(EOFSeen, lexState, error_line, error_column, error_after, curChar,
          0);
    }
  }

  /**
   * Pushes a state only once per generation, so two transitions that reach the same state on one
   * character do not process it twice.
   */
  private final void addState(int stateNo)
  {
    if (stateStamps[stateNo] != generation)
    {
      stateStack[stackTop++] = stateNo;
      stateStamps[stateNo] = generation;
    }
  }

  /**
   * Pushes stateTargets[start..end] inclusive without the duplicate check; because of the
   * do-while, start == end still pushes one state.
   */
  private final void addStateRange(int start, int end)
  {
    do
      stateStack[stackTop++] = stateTargets[start];
    while (start++ != end);
  }

  private final void addStatePair(int state1, int state2)
  {
    addState(state1);
    addState(state2);
  }

  /**
   * Same range push, but through addState, so duplicates are dropped.
   */
  private final void addStateRangeChecked(int start, int end)
  {
    do
      addState(stateTargets[start]);
    while (start++ != end);
  }

  /**
   * Runs the DEFAULT NFA from startState, one character per step, with curPos characters already
   * read. Each step drains the current half of stateStack while live states push their successors
   * into the other half, records the lowest accepting kind as the match ending at curPos, and then
   * swaps halves. It returns the count of characters read once no state survives or input ends.
   */
  private final int nfaScanDefault(int startState, int curPos)
  {
    int startsAt = 0;
    // New states go to the upper half from slot 35 up; the start state sits alone in the lower
    // half, drained from i = 1 down to startsAt = 0.
    stackTop = 35;
    int i = 1;
    stateStack[0] = startState;
    int kind = Integer.MAX_VALUE;
    for (;;)
    {
      // A new generation per character makes the previous character's stamps stale without
      // clearing the array.
      if (++generation == Integer.MAX_VALUE)
        clearStateStamps();
      // Below 64 the test is one bit of a long mask, from 64 to 127 it is bit curChar & 63 of a
      // second set of masks, and above 127 it goes through inCharClass.
      if (curChar < 64)
      {
        long l = 1L << curChar;
        do
        {
          switch (stateStack[--i])
          {
            case 0:
              if ((0xfbffd4f8fffffdffL & l) != 0L)
              {
                // Lower kind numbers take priority when several patterns accept at the same
                // character, because kind only ever decreases within one step.
                if (kind > 21)
                  kind = 21;
                addStatePair(23, 24);
              }
              else if ((0x100000200L & l) != 0L)
              {
                if (kind > 6)
                  kind = 6;
              }
              else if (curChar == 34) // "
                addState(15);
              else if (curChar == 33 && kind > 9) // !
                kind = 9;
              // State 0 starts several patterns at once, so these tests are separate ifs rather
              // than one chain.
              if ((0x7bffd0f8fffffdffL & l) != 0L)
              {
                if (kind > 17)
                  kind = 17;
                addStateRangeChecked(0, 4);
              }
              if (curChar == 39) // '
                addState(18);
              else if (curChar == 38) // &
                stateStack[stackTop++] = 4;
              break;
            case 4:
              if (curChar == 38 && kind > 7) // &
                kind = 7;
              break;
            case 5:
              if (curChar == 38) // &
                stateStack[stackTop++] = 4;
              break;
            case 13:
              if (curChar == 33 && kind > 9) // !
                kind = 9;
              break;
            case 14:
              if (curChar == 34) // "
                addState(15);
              break;
            case 15:
              if ((~0x400000000L & l) != 0L)
                addStatePair(15, 16);
              break;
            case 16:
              if (curChar == 34 && kind > 15) // "
                kind = 15;
              break;
            case 17:
              if (curChar == 39) // '
                addState(18);
              break;
            case 18:
              if ((~0x8000000000L & l) != 0L)
                addStatePair(18, 19);
              break;
            case 19:
              if (curChar == 39 && kind > 16) // '
                kind = 16;
              break;
            case 21:
              if ((0x3ff000000000000L & l) == 0L)
                break;
              if (kind > 19)
                kind = 19;
              stateStack[stackTop++] = 21;
              break;
            case 22:
              if ((0xfbffd4f8fffffdffL & l) == 0L)
                break;
              if (kind > 21)
                kind = 21;
              addStatePair(23, 24);
              break;
            case 23:
              if ((0xfbfffcf8fffffdffL & l) == 0L)
                break;
              if (kind > 21)
                kind = 21;
              addStatePair(23, 24);
              break;
            case 25:
              if ((0x84002f0600000000L & l) == 0L)
                break;
              if (kind > 21)
                kind = 21;
              addStatePair(23, 24);
              break;
            case 26:
              if ((0x7bffd0f8fffffdffL & l) == 0L)
                break;
              if (kind > 17)
                kind = 17;
              addStateRangeChecked(0, 4);
              break;
            case 27:
              if ((0x7bfff8f8fffffdffL & l) == 0L)
                break;
              if (kind > 17)
                kind = 17;
              addStatePair(27, 28);
              break;
            case 29:
              if ((0x84002f0600000000L & l) == 0L)
                break;
              if (kind > 17)
                kind = 17;
              addStatePair(27, 28);
              break;
            case 30:
              if ((0x7bfff8f8fffffdffL & l) != 0L)
                addStateRangeChecked(5, 7);
              break;
            case 31:
              if (curChar == 42 && kind > 20) // *
                kind = 20;
              break;
            case 33:
              if ((0x84002f0600000000L & l) != 0L)
                addStateRangeChecked(5, 7);
              break;
            default:
              break;
          }
        }
        while (i != startsAt);
      }
      else if (curChar < 128)
      {
        // Example: 'A' (65) tests bit 65 & 63 = 1.
        long l = 1L << (curChar & 077);
        do
        {
          switch (stateStack[--i])
          {
            case 0:
              if ((0x97ffffff97ffffffL & l) != 0L)
              {
                if (kind > 17)
                  kind = 17;
                addStateRangeChecked(0, 4);
              }
              else if (curChar == 126) // ~
                stateStack[stackTop++] = 21;
              if ((0x97ffffff97ffffffL & l) != 0L)
              {
                if (kind > 21)
                  kind = 21;
                addStatePair(23, 24);
              }
              if (curChar == 92) // \
                addStateRangeChecked(8, 10);
              else if (curChar == 78) // N
                stateStack[stackTop++] = 11;
              else if (curChar == 124) // |
                stateStack[stackTop++] = 8;
              else if (curChar == 79) // O
                stateStack[stackTop++] = 6;
              else if (curChar == 65) // A
                stateStack[stackTop++] = 2;
              break;
            case 1:
              if (curChar == 68 && kind > 7) // D
                kind = 7;
              break;
            case 2:
              if (curChar == 78) // N
                stateStack[stackTop++] = 1;
              break;
            case 3:
              if (curChar == 65) // A
                stateStack[stackTop++] = 2;
              break;
            case 6:
              if (curChar == 82 && kind > 8) // R
                kind = 8;
              break;
            case 7:
              if (curChar == 79) // O
                stateStack[stackTop++] = 6;
              break;
            case 8:
              if (curChar == 124 && kind > 8) // |
                kind = 8;
              break;
            case 9:
              if (curChar == 124) // |
                stateStack[stackTop++] = 8;
              break;
            case 10:
              if (curChar == 84 && kind > 9) // T
                kind = 9;
              break;
            case 11:
              if (curChar == 79) // O
                stateStack[stackTop++] = 10;
              break;
            case 12:
              if (curChar == 78) // N
                stateStack[stackTop++] = 11;
              break;
            case 15:
              addStateRange(11, 12);
              break;
            case 18:
              addStateRange(13, 14);
              break;
            case 20:
              if (curChar == 126) // ~
                stateStack[stackTop++] = 21;
              break;
            case 22:
            case 23:
              if ((0x97ffffff97ffffffL & l) == 0L)
                break;
              if (kind > 21)
                kind = 21;
              addStatePair(23, 24);
              break;
            case 24:
              if (curChar == 92) // \
                addStatePair(25, 25);
              break;
            case 25:
              if ((0x6800000078000000L & l) == 0L)
                break;
              if (kind > 21)
                kind = 21;
              addStatePair(23, 24);
              break;
            case 26:
              if ((0x97ffffff97ffffffL & l) == 0L)
                break;
              if (kind > 17)
                kind = 17;
              addStateRangeChecked(0, 4);
              break;
            case 27:
              if ((0x97ffffff97ffffffL & l) == 0L)
                break;
              if (kind > 17)
                kind = 17;
              addStatePair(27, 28);
              break;
            case 28:
              if (curChar == 92) // \
                addStatePair(29, 29);
              break;
            case 29:
              if ((0x6800000078000000L & l) == 0L)
                break;
              if (kind > 17)
                kind = 17;
              addStatePair(27, 28);
              break;
            case 30:
              if ((0x97ffffff97ffffffL & l) != 0L)
                addStateRangeChecked(5, 7);
              break;
            case 32:
              if (curChar == 92) // \
                addStatePair(33, 33);
              break;
            case 33:
              if ((0x6800000078000000L & l) != 0L)
                addStateRangeChecked(5, 7);
              break;
            case 34:
              if (curChar == 92) // \
                addStateRangeChecked(8, 10);
              break;
            default:
              break;
          }
        }
        while (i != startsAt);
      }
      else
      {
        // Example: 0x4E2D gives hiByte 78, i1 = 1, l1 = 1L << 14, i2 = 0 and l2 = 1L << 45.
        int hiByte = curChar >> 8;
        int i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do
        {
          switch (stateStack[--i])
          {
            case 0:
              if (inCharClass(hiByte, i1, i2, l1, l2))
              {
                if (kind > 21)
                  kind = 21;
                addStatePair(23, 24);
              }
              if (inCharClass(hiByte, i1, i2, l1, l2))
              {
                if (kind > 17)
                  kind = 17;
                addStateRangeChecked(0, 4);
              }
              break;
            case 15:
              if (inCharClass(hiByte, i1, i2, l1, l2))
                addStateRange(11, 12);
              break;
            case 18:
              if (inCharClass(hiByte, i1, i2, l1, l2))
                addStateRange(13, 14);
              break;
            case 22:
            case 23:
              if (!inCharClass(hiByte, i1, i2, l1, l2))
                break;
              if (kind > 21)
                kind = 21;
              addStatePair(23, 24);
              break;
            case 26:
              if (!inCharClass(hiByte, i1, i2, l1, l2))
                break;
              if (kind > 17)
                kind = 17;
              addStateRangeChecked(0, 4);
              break;
            case 27:
              if (!inCharClass(hiByte, i1, i2, l1, l2))
                break;
              if (kind > 17)
                kind = 17;
              addStatePair(27, 28);
              break;
            case 30:
              if (inCharClass(hiByte, i1, i2, l1, l2))
                addStateRangeChecked(5, 7);
              break;
            default:
              break;
          }
        }
        while (i != startsAt);
      }
      // Each acceptance replaces the earlier match, so the match kept is the longest one; kind is
      // reset for the next step.
      if (kind != Integer.MAX_VALUE)
      {
        matchedKind = kind;
        matchedPos = curPos;
        kind = Integer.MAX_VALUE;
      }
      // Swap example: in the first step stackTop rises from 35 to 37, so i = 37, stackTop = 0 and
      // startsAt = 35, and the next step drains slots 36 and 35. When a step adds nothing, i
      // equals startsAt and the scan ends.
      ++curPos;
      // swap the two halves of the state stack; stop when no new states were added
      if ((i = stackTop) == (startsAt = 35 - (stackTop = startsAt)))
        return curPos;
      // End of input ends the scan, and the last recorded match still stands.
      try
      {
        curChar = inputStream.readChar();
      }
      catch (java.io.IOException e)
      {
        return curPos;
      }
    }
  }

  /**
   * Boost has no single-character shortcuts, so it always starts the NFA at state 0.
   */
  private final int scanBoost()
  {
    return nfaScanBoost(0, 0);
  }

  /**
   * Same scheme as nfaScanDefault, but with halves of 3 slots for states 0 to 2; the only kind it
   * records is 22.
   */
  private final int nfaScanBoost(int startState, int curPos)
  {
    int startsAt = 0;
    stackTop = 3;
    int i = 1;
    stateStack[0] = startState;
    int kind = Integer.MAX_VALUE;
    for (;;)
    {
      if (++generation == Integer.MAX_VALUE)
        clearStateStamps();
      if (curChar < 64)
      {
        long l = 1L << curChar;
        do
        {
          switch (stateStack[--i])
          {
            case 0:
              if ((0x3ff000000000000L & l) == 0L)
                break;
              if (kind > 22)
                kind = 22;
              // Pushes states 0 and 1 from stateTargets[15..16] without the duplicate check.
              addStateRange(15, 16);
              break;
            case 1:
              if (curChar == 46) // .
                addState(2);
              break;
            case 2:
              if ((0x3ff000000000000L & l) == 0L)
                break;
              if (kind > 22)
                kind = 22;
              addState(2);
              break;
            default:
              break;
          }
        }
        while (i != startsAt);
      }
      else if (curChar < 128)
      {
        // No Boost state has a transition here, so for characters 64 and above the loop only
        // drains the current states, and the scan stops at the next swap.
        long l = 1L << (curChar & 077);
        do
        {
          switch (stateStack[--i])
          {
            default:
              break;
          }
        }
        while (i != startsAt);
      }
      else
      {
        int hiByte = curChar >> 8;
        int i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do
        {
          switch (stateStack[--i])
          {
            default:
              break;
          }
        }
        while (i != startsAt);
      }
      if (kind != Integer.MAX_VALUE)
      {
        matchedKind = kind;
        matchedPos = curPos;
        kind = Integer.MAX_VALUE;
      }
      ++curPos;
      if ((i = stackTop) == (startsAt = 3 - (stackTop = startsAt)))
        return curPos;
      try
      {
        curChar = inputStream.readChar();
      }
      catch (java.io.IOException e)
      {
        return curPos;
      }
    }
  }

}
