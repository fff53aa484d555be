/*
 * Checks date, time, Gregorian-fragment and duration strings and splits them into numeric
 * components held in public fields. A caller gets an instance from fromString, which pairs a
 * DateLexer with a token stream and records the type name and source text for messages, and then
 * calls one entry rule such as parseDateTime, parseGMonthDay or parseDuration. Each entry rule
 * matches tokens from left to right and descends into shared field rules (parseYear,
 * parseTwoDigits, parseSecond, parseZone and others) that write the year, time, fraction, sign and
 * zone fields, and then it requires end of input. Value violations go through error(), which
 * throws MinetraXQueryTypeException with code FORG0001, while an unexpected token surfaces as
 * RecognitionException because token recovery is turned off.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * The field rules share state through instance fields: parseDay reads year and month, and
 * timeFields reads year, month, day and negative for its 24:00 rollover, so within one parse the
 * date fields must be parsed before the day and time rules run.
 */
@SuppressWarnings("all")
public class DateParser
  extends Parser
{
          /**
           * Indexed by token type, so the literal types tested in the rules are 4 for NUMBER, 5
           * '-', 6 'T', 7 ':', 8 '.', 9 'Z', 10 '+', 11 'P', 12 'Y', 13 'M', 14 'D', 15 'H' and 16
           * 'S'; the type -1 used in the final match of each entry rule is the library's
           * end-of-input type.
           */
          public static final String[] tokenNames = { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "NUMBER", "'-'", "'T'", "':'", "'.'", "'Z'", "'+'", "'P'", "'Y'", "'M'", "'D'", "'H'", "'S'" };

  public String[] getTokenNames()
  {
    return tokenNames;
  }
  
  public String getGrammarFileName()
  {
    return "com/minetra/xquery/datetime/Date.g";
  }
  
  /**
   * Builds the lexer, token stream and parser in that order and fills in the three private fields
   * that error() reads; it parses nothing, so the caller must still invoke an entry rule on the
   * result.
   */
  public static DateParser fromString(String value, String typeName)
  {
    DateLexer lexer = new DateLexer(new ANTLRStringStream(value));
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    DateParser result = new DateParser(tokens);
    result.typeName = typeName;
    result.sourceText = value;
    result.lexer = lexer;
    return result;
  }
  
  /**
   * Integer.parseInt throws NumberFormatException for a digit string beyond int range, so such
   * input fails with that exception rather than with the FORG0001 error from error().
   */
  private int toInt(String s)
  {
    return Integer.parseInt(s);
  }
  
  /**
   * Never returns normally: it always throws MinetraXQueryTypeException, so nothing after an error()
   * call in the same branch runs. The lexer position is left out when it is 0 or at or past the
   * end of the text.
   */
  private void error(String msg)
  {
    // For example, with typeName "xs:gMonth", source "--13" and the month message, the result
    // reads "Error in xs:gMonth: month value outside of 1..12) (value is: '--13')", with " at N"
    // added when the position test below passes.
    msg = "Error in " + this.typeName + ": " + msg + " (value is: '" + this.sourceText + "')";
    int pos = this.lexer.getCharPositionInLine();
    if ((pos != 0) && (pos < this.sourceText.length())) {
      msg = msg + " at " + pos;
    }
    throw new MinetraXQueryTypeException(null, "FORG0001", msg);
  }
  
  /**
   * Gregorian rule: 1900 is divisible by 100 but not by 400, so it is not a leap year, while 2000
   * is. Callers pass the year magnitude, because the sign is kept separately in negative.
   */
  private static boolean isLeapYear(int year)
  {
    return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
  }
  
  /**
   * Month 0 and year 0 are the values the fields keep when a format has no month or year, so these
   * branches give the widest limits: for "---31" parseDay sees month 0 and allows 31, and for
   * "--02-29" it sees month 2 with year 0 and allows 29.
   */
  public static int daysInMonth(int year, int month)
  {
    if (month == 0) {
      return 31;
    }
    if ((month == 4) || (month == 6) || (month == 9) || (month == 11)) {
      return 30;
    }
    if (month == 2) {
      return (year == 0) || (isLeapYear(year)) ? 29 : 28;
    }
    return 31;
  }
  
    /**
   * Reports a token that does not match by throwing.
   */
  protected void mismatch(IntStream input, int ttype, BitSet follow) throws RecognitionException {
    throw new org.antlr.runtime.MismatchedTokenException(ttype, input);
  }

  /**
   * Replaces the library's single-token insertion and deletion recovery: match() lands here on any
   * mismatch and mismatch() throws MismatchedTokenException at once, so the follow argument is
   * ignored and the return below is never reached.
   */
  public Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
    throws RecognitionException
  {
    mismatch(input, ttype, follow);
    
    return null;
  }
  
  /**
   * error() reads typeName, sourceText and lexer, and only fromString assigns them, so a parser
   * that can reach a validation error needs to be created through fromString.
   */
  public DateParser(TokenStream input)
  {
    this(input, new RecognizerSharedState());
  }
  
  public DateParser(TokenStream input, RecognizerSharedState state)
  {
    super(input, state);
  }
  
  /**
   * These three are read only by error() to build its message and position.
   */
  private String typeName;
  private String sourceText;
  private DateLexer lexer;
  /**
   * Set by a leading '-' in the date, Gregorian and duration entry rules; year itself always holds
   * the unsigned magnitude taken from the NUMBER token.
   */
  public boolean negative;
  /**
   * The component fields start at Java's defaults and are written only by the rules that parse
   * them, so components a format lacks stay 0 (year and month for a gDay, the date for a time).
   */
  public int year;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
  /**
   * Fraction of a second in nanoseconds, 0 to 999,999,999; for example ".25" gives 250000000.
   */
  public int fractionNanos;
  /**
   * Separates "Z" (hasZone true, offset 0) from no zone at all (hasZone false, offset 0).
   */
  public boolean hasZone;
  /**
   * Signed offset in minutes, kept within -840..840 by parseZone.
   */
  public int zoneOffsetMinutes;
  /**
   * Only the date, time and Gregorian entry rules set this, and every range and digit-count check
   * in the field rules is skipped while it is false.
   */
  private boolean validating;
  
  /**
   * Accepts an optional '-', the date fields, 'T', the time fields, an optional zone and then end
   * of input, in that order.
   */
  public final void parseDateTime()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      // A one-token look: only a leading '-' is taken as the year sign; any other first token goes
      // straight to dateFields, which then reports the mismatch itself.
      int alt1 = 2;
      int LA1_0 = this.input.LA(1);
      if (LA1_0 == 5) {
        alt1 = 1;
      }
      switch (alt1)
      {
      case 1: 
        match(this.input, 5, dateTimeSignFollow);
        
        this.negative = true;
      }
      // Each pushFollow is paired with the _fsp decrement after the sub-rule, keeping the
      // library's follow stack balanced; removing either side of a pair leaves the stack out of
      // step.
      pushFollow(dateTimeDateFollow);
      dateFields();
      this.state._fsp -= 1;
      
      match(this.input, 6, dateTimeTSeparator);
      pushFollow(dateTimeTimeFollow);
      timeFields();
      this.state._fsp -= 1;
      
      int alt2 = 2;
      int LA2_0 = this.input.LA(1);
      // A zone starts with '-', 'Z' or '+'. A '-' here can only be a zone sign, because dateFields
      // has already taken both date dashes.
      if ((LA2_0 == 5) || ((LA2_0 >= 9) && (LA2_0 <= 10))) {
        alt2 = 1;
      }
      switch (alt2)
      {
      case 1: 
        pushFollow(dateTimeZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      // Any token left after the time and optional zone makes this match throw, so trailing text
      // is rejected.
      match(this.input, -1, dateTimeEofFollow);
    }
    catch (RecognitionException re)
    {
      // Rethrown unchanged, here and in every rule, so the first mismatch ends the whole parse
      // without recovery.
      throw re;
    }
  }
  
  /**
   * Same as parseDateTime without the 'T' and time part, so a zone may follow the day directly.
   */
  public final void parseDate()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      int alt3 = 2;
      int LA3_0 = this.input.LA(1);
      if (LA3_0 == 5) {
        alt3 = 1;
      }
      switch (alt3)
      {
      case 1: 
        match(this.input, 5, dateSignFollow);
        
        this.negative = true;
      }
      pushFollow(dateDateFollow);
      dateFields();
      this.state._fsp -= 1;
      
      int alt4 = 2;
      int LA4_0 = this.input.LA(1);
      if ((LA4_0 == 5) || ((LA4_0 >= 9) && (LA4_0 <= 10))) {
        alt4 = 1;
      }
      switch (alt4)
      {
      case 1: 
        pushFollow(dateZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, dateEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Year is parsed before month and month before day because parseDay validates against
   * daysInMonth(year, month).
   */
  public final void dateFields()
    throws RecognitionException
  {
    try
    {
      pushFollow(dateYearFollow);
      parseYear();
      this.state._fsp -= 1;
      
      match(this.input, 5, dateYearSeparator);
      pushFollow(dateMonthFollow);
      parseMonth();
      this.state._fsp -= 1;
      
      match(this.input, 5, dateMonthSeparator);
      pushFollow(dateDayFollow);
      parseDay();
      this.state._fsp -= 1;
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Takes no leading sign and leaves the date fields at 0, so a "24:00:00" rollover in timeFields
   * moves day from 0 to 1; daysInMonth(0, 0) is 31, so no month carry follows.
   */
  public final void parseTime()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      pushFollow(timeTimeFollow);
      timeFields();
      this.state._fsp -= 1;
      
      int alt5 = 2;
      int LA5_0 = this.input.LA(1);
      if ((LA5_0 == 5) || ((LA5_0 >= 9) && (LA5_0 <= 10))) {
        alt5 = 1;
      }
      switch (alt5)
      {
      case 1: 
        pushFollow(timeZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, timeEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * The 24:00 check has to come after parseSecond, since it needs minute, second and fractionNanos
   * all set.
   */
  public final void timeFields()
    throws RecognitionException
  {
    try
    {
      pushFollow(timeHourFollow);
      parseHour();
      this.state._fsp -= 1;
      
      match(this.input, 7, timeHourSeparator);
      pushFollow(timeMinuteFollow);
      parseMinute();
      this.state._fsp -= 1;
      
      match(this.input, 7, timeMinuteSeparator);
      pushFollow(timeSecondFollow);
      parseSecond();
      this.state._fsp -= 1;
      // 24:00:00 rolls over to midnight of the following day
      if ((this.validating) && (this.hour == 24)) {
        if ((this.minute == 0) && (this.second == 0) && (this.fractionNanos == 0))
        {
          this.hour = 0;
          this.day += 1;
          // Worked carry: day 31 of month 12 becomes day 32, which exceeds daysInMonth(year, 12) =
          // 31, so day resets to 1 and month to 13, which exceeds 12, so month resets to 1 and the
          // year moves on.
          if (this.day > daysInMonth(this.year, this.month))
          {
            this.day = 1;
            this.month += 1;
            if (this.month > 12)
            {
              this.month = 1;
              // With a negative year of magnitude 1, the decrement reaches 0, so the result
              // becomes year 1 with negative cleared.
              if (this.negative)
              {
                // Negative years count down in magnitude; there is no year 0.
                this.year -= 1;
                if (this.year == 0)
                {
                  this.year = 1;
                  this.negative = false;
                }
              }
              else
              {
                this.year += 1;
              }
            }
          }
        }
        else
        {
          // For example, hour 24 with minute 30 reaches this line.
          error("hour can only be 24 if minute and seconds are 0");
        }
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * An optional sign, the year, '-', the month, an optional zone and end of input; day stays 0.
   */
  public final void parseGYearMonth()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      int alt6 = 2;
      int LA6_0 = this.input.LA(1);
      if (LA6_0 == 5) {
        alt6 = 1;
      }
      switch (alt6)
      {
      case 1: 
        match(this.input, 5, gYearMonthSignFollow);
        
        this.negative = true;
      }
      pushFollow(gYearMonthYearFollow);
      parseYear();
      this.state._fsp -= 1;
      
      match(this.input, 5, gYearMonthSeparator);
      pushFollow(gYearMonthMonthFollow);
      parseMonth();
      this.state._fsp -= 1;
      
      int alt7 = 2;
      int LA7_0 = this.input.LA(1);
      if ((LA7_0 == 5) || ((LA7_0 >= 9) && (LA7_0 <= 10))) {
        alt7 = 1;
      }
      switch (alt7)
      {
      case 1: 
        pushFollow(gYearMonthZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, gYearMonthEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * After the year, a '-' can only open a zone, so "-2001-05:00" reads as a negative year followed
   * by zone -05:00.
   */
  public final void parseGYear()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      int alt8 = 2;
      int LA8_0 = this.input.LA(1);
      if (LA8_0 == 5) {
        alt8 = 1;
      }
      switch (alt8)
      {
      case 1: 
        match(this.input, 5, gYearSignFollow);
        
        this.negative = true;
      }
      pushFollow(gYearYearFollow);
      parseYear();
      this.state._fsp -= 1;
      
      int alt9 = 2;
      int LA9_0 = this.input.LA(1);
      if ((LA9_0 == 5) || ((LA9_0 >= 9) && (LA9_0 <= 10))) {
        alt9 = 1;
      }
      switch (alt9)
      {
      case 1: 
        pushFollow(gYearZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, gYearEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Starts with two dashes and no sign, so year stays 0 and parseDay allows February 29 through
   * daysInMonth's year-0 branch.
   */
  public final void parseGMonthDay()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      match(this.input, 5, gMonthDayFirstDash);
      match(this.input, 5, gMonthDaySecondDash);
      pushFollow(gMonthDayMonthFollow);
      parseMonth();
      this.state._fsp -= 1;
      
      match(this.input, 5, gMonthDaySeparator);
      pushFollow(gMonthDayDayFollow);
      parseDay();
      this.state._fsp -= 1;
      
      int alt10 = 2;
      int LA10_0 = this.input.LA(1);
      if ((LA10_0 == 5) || ((LA10_0 >= 9) && (LA10_0 <= 10))) {
        alt10 = 1;
      }
      switch (alt10)
      {
      case 1: 
        pushFollow(gMonthDayZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, gMonthDayEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * The form is "--MM" with an optional zone; day and year stay 0.
   */
  public final void parseGMonth()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      match(this.input, 5, gMonthFirstDash);
      match(this.input, 5, gMonthSecondDash);
      pushFollow(gMonthMonthFollow);
      parseMonth();
      this.state._fsp -= 1;
      
      int alt11 = 2;
      int LA11_0 = this.input.LA(1);
      if ((LA11_0 == 5) || ((LA11_0 >= 9) && (LA11_0 <= 10))) {
        alt11 = 1;
      }
      switch (alt11)
      {
      case 1: 
        pushFollow(gMonthZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, gMonthEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Three dashes then the day; month stays 0, so daysInMonth lets any day up to 31 pass.
   */
  public final void parseGDay()
    throws RecognitionException
  {
    this.validating = true;
    try
    {
      match(this.input, 5, gDayFirstDash);
      match(this.input, 5, gDaySecondDash);
      match(this.input, 5, gDayThirdDash);
      pushFollow(gDayDayFollow);
      parseDay();
      this.state._fsp -= 1;
      
      int alt12 = 2;
      int LA12_0 = this.input.LA(1);
      if ((LA12_0 == 5) || ((LA12_0 >= 9) && (LA12_0 <= 10))) {
        alt12 = 1;
      }
      switch (alt12)
      {
      case 1: 
        pushFollow(gDayZoneFollow);
        parseZone();
        this.state._fsp -= 1;
      }
      match(this.input, -1, gDayEofFollow);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Stores the unsigned value of the NUMBER token; the sign was consumed earlier by the caller.
   */
  public final void parseYear()
    throws RecognitionException
  {
    Token NUMBER1 = null;
    try
    {
      NUMBER1 = (Token)match(this.input, 4, yearToken);
      
      // Conversion runs before validation, so a value beyond int range fails in parseInt before
      // any of the checks below.
      this.year = toInt(NUMBER1 != null ? NUMBER1.getText() : null);
      if (this.validating) {
        // Four digits are the minimum, and longer text is allowed only for values from 10000 up:
        // "123" fails the first test, "02001" is 5 digits for a value below 10000 and fails the
        // second, and "12345" passes both.
        if ((NUMBER1 != null ? NUMBER1.getText() : null).length() < 4) {
          error("year needs to have four digits");
        } else if ((this.year < 10000) && ((NUMBER1 != null ? NUMBER1.getText() : null).length() > 4)) {
          error("more than four digits for year are only allowed if necessary (|year| >= 10000)");
        }
        // Caught from the numeric value, so "0000" fails here even though it has four digits.
        if (this.year == 0) {
          error("the year 0 is prohibited");
        }
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  public final void parseMonth()
    throws RecognitionException
  {
    int thisTwoDigits3 = 0;
    try
    {
      pushFollow(monthTokenFollow);
      thisTwoDigits3 = parseTwoDigits();
      this.state._fsp -= 1;
      
      this.month = thisTwoDigits3;
      // The check runs only while validating, which lets month counts in durations exceed 12.
      if ((this.validating) && ((this.month < 1) || (this.month > 12))) {
        error("month value outside of 1..12)");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * The upper bound comes from the year and month already parsed, so the same day 30 passes for
   * month 4 but fails for month 2.
   */
  public final void parseDay()
    throws RecognitionException
  {
    int thisTwoDigits4 = 0;
    try
    {
      pushFollow(dayTokenFollow);
      thisTwoDigits4 = parseTwoDigits();
      this.state._fsp -= 1;
      
      this.day = thisTwoDigits4;
      if (this.validating)
      {
        int maxDays = daysInMonth(this.year, this.month);
        if ((this.day < 1) || (this.day > maxDays)) {
          error("day value outside of 1.." + maxDays);
        }
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Hour 24 passes here on purpose; timeFields then accepts it only as 24:00:00 and turns it into
   * midnight of the next day.
   */
  public final void parseHour()
    throws RecognitionException
  {
    int thisTwoDigits5 = 0;
    try
    {
      pushFollow(hourTokenFollow);
      thisTwoDigits5 = parseTwoDigits();
      this.state._fsp -= 1;
      
      this.hour = thisTwoDigits5;
      if ((this.validating) && (this.hour > 24)) {
        error("hour value greater than 24");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  public final void parseMinute()
    throws RecognitionException
  {
    int thisTwoDigits6 = 0;
    try
    {
      pushFollow(minuteTokenFollow);
      thisTwoDigits6 = parseTwoDigits();
      this.state._fsp -= 1;
      
      this.minute = thisTwoDigits6;
      if ((this.validating) && (this.minute > 59)) {
        error("minute value greater than 59");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * The optional fraction is a '.' followed by one NUMBER token, and it is matched before the
   * seconds check so that the whole token sequence is consumed first.
   */
  public final void parseSecond()
    throws RecognitionException
  {
    Token fractionToken2 = null;
    int thisTwoDigits7 = 0;
    try
    {
      pushFollow(secondTokenFollow);
      thisTwoDigits7 = parseTwoDigits();
      this.state._fsp -= 1;
      
      int alt13 = 2;
      int LA13_0 = this.input.LA(1);
      if (LA13_0 == 8) {
        alt13 = 1;
      }
      switch (alt13)
      {
      case 1: 
        match(this.input, 8, secondFractionDot);
        fractionToken2 = (Token)match(this.input, 4, fractionToken);
      }
      this.second = thisTwoDigits7;
      // The limit is 59, so a seconds value of 60 is rejected.
      if ((this.validating) && (this.second > 59)) {
        error("second value greater than 59");
      }
      if (fractionToken2 != null)
      {
        // fractional seconds are kept as nanoseconds
        BigDecimal val = new BigDecimal("." + fractionToken2.getText());
        // ".5" times 1,000,000,000 is 500000000; digits past the ninth fall into the fractional
        // part that longValue drops, so ".1234567891" gives 123456789.
        BigDecimal nanos = val.multiply(BigDecimal.valueOf(1000000000L));
        this.fractionNanos = ((int)nanos.longValue());
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Accepts either 'Z' or a sign followed by hh:mm; 'Z' sets hasZone and leaves zoneOffsetMinutes
   * at 0.
   */
  public final void parseZone()
    throws RecognitionException
  {
    int thisTwoDigits8 = 0;int thisTwoDigits9 = 0;
    boolean minusSign = false;
    
    // These locals shadow the hour and minute fields, so parsing a zone does not overwrite the
    // time of day.
    int hour = 0;int minute = 0;
    try
    {
      int alt15 = 2;
      int LA15_0 = this.input.LA(1);
      // This decision repeats the zone lookahead the callers already made, throwing
      // NoViableAltException for any first token other than 'Z', '-' or '+'.
      if (LA15_0 == 9)
      {
        alt15 = 1;
      }
      else if ((LA15_0 == 5) || (LA15_0 == 10))
      {
        alt15 = 2;
      }
      else
      {
        NoViableAltException nvae = new NoViableAltException("", 15, 0, this.input);
        
        throw nvae;
      }
      switch (alt15)
      {
      case 1: 
        match(this.input, 9, zoneUtcFollow);
        
        this.hasZone = true;
        
        break;
      case 2: 
        int alt14 = 2;
        int LA14_0 = this.input.LA(1);
        if (LA14_0 == 5) {
          alt14 = 1;
        } else if (LA14_0 == 10) {
          alt14 = 2;
        } else {
          NoViableAltException nvae = new NoViableAltException("", 14, 0, this.input);
          
          throw nvae;
        }
        switch (alt14)
        {
        case 1: 
          match(this.input, 5, zoneNegativeSign);
          
          minusSign = true;
          
          break;
        case 2: 
          match(this.input, 10, zonePositiveSign);
        }
        pushFollow(zoneHourFollow);
        thisTwoDigits8 = parseTwoDigits();
        this.state._fsp -= 1;
        
        match(this.input, 7, zoneMinuteSeparator);
        pushFollow(zoneMinuteFollow);
        thisTwoDigits9 = parseTwoDigits();
        this.state._fsp -= 1;
        
        this.hasZone = true;
        hour = thisTwoDigits8;
        minute = thisTwoDigits9;
        // This check and the range check below run even when validating is false.
        if (minute > 59) {
          error("time zone minute component is outside of 0..59");
        }
        // For "-05:30": minute 30 plus hour 5 times 60 is 330, and the minus sign gives -330.
        this.zoneOffsetMinutes = ((minusSign ? -1 : 1) * (minute + hour * 60));
        // 840 is 14 hours times 60; "+14:01" gives 841 and fails, and the zone hour has no other
        // range check, so "+15:00" (900) fails here as well.
        if ((this.zoneOffsetMinutes > 840) || (this.zoneOffsetMinutes < -840)) {
          error("time zone outside of -14..+14");
        }
        break;
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * While validating, the NUMBER text must be exactly two characters, so "7" and "007" are
   * rejected even though their values fit; otherwise any length passes and its value is returned.
   */
  public final int parseTwoDigits()
    throws RecognitionException
  {
    int res = 0;
    
    Token NUMBER10 = null;
    try
    {
      NUMBER10 = (Token)match(this.input, 4, twoDigitToken);
      
      if ((this.validating) && ((NUMBER10 != null ? NUMBER10.getText() : null).length() != 2)) {
        error("expected a two digit number but found " + (NUMBER10 != null ? NUMBER10.getText() : null));
      }
      res = toInt(NUMBER10 != null ? NUMBER10.getText() : null);
    }
    catch (RecognitionException re)
    {
      throw re;
    }
    return res;
  }
  
  /**
   * Shape: optional '-', 'P', then optional year, month and day parts and an optional 'T' time
   * part. It does not set validating, so on a parser fresh from fromString the digit-count and
   * range checks in the shared field rules are skipped and a part such as 13 months or 100 days
   * passes.
   */
  public final void parseDuration()
    throws RecognitionException
  {
    boolean hadOneField = false;
    try
    {
      int alt16 = 2;
      int LA16_0 = this.input.LA(1);
      if (LA16_0 == 5) {
        alt16 = 1;
      }
      switch (alt16)
      {
      case 1: 
        match(this.input, 5, durationPeriodMark);
        
        this.negative = true;
      }
      match(this.input, 11, durationAfterPeriod);
      // Every date part begins with a NUMBER, so the designator in the second token decides: for
      // "P5D" the token after 5 is 'D', neither 'Y' nor 'M', so the year and month parts are
      // skipped.
      int alt17 = 2;
      int LA17_0 = this.input.LA(1);
      if (LA17_0 == 4)
      {
        int LA17_1 = this.input.LA(2);
        if (LA17_1 == 12) {
          alt17 = 1;
        }
      }
      switch (alt17)
      {
      case 1: 
        pushFollow(durationYearFollow);
        parseYear();
        this.state._fsp -= 1;
        
        match(this.input, 12, durationYearDesignator);
        hadOneField = true;
      }
      int alt18 = 2;
      int LA18_0 = this.input.LA(1);
      if (LA18_0 == 4)
      {
        int LA18_1 = this.input.LA(2);
        if (LA18_1 == 13) {
          alt18 = 1;
        }
      }
      switch (alt18)
      {
      case 1: 
        pushFollow(durationMonthFollow);
        parseMonth();
        this.state._fsp -= 1;
        
        match(this.input, 13, durationMonthDesignator);
        hadOneField = true;
      }
      int alt19 = 2;
      int LA19_0 = this.input.LA(1);
      // Day is the last date part, so a NUMBER here is committed to it, and a following token
      // other than 'D' makes the designator match throw.
      if (LA19_0 == 4) {
        alt19 = 1;
      }
      switch (alt19)
      {
      case 1: 
        pushFollow(durationDayFollow);
        parseDay();
        this.state._fsp -= 1;
        
        match(this.input, 14, durationDayDesignator);
        hadOneField = true;
      }
      int alt20 = 2;
      int LA20_0 = this.input.LA(1);
      if (LA20_0 == 6) {
        alt20 = 1;
      }
      switch (alt20)
      {
      case 1: 
        pushFollow(durationTimeFollow);
        parseTimeDuration();
        this.state._fsp -= 1;
        
        hadOneField = true;
      }
      // End of input is matched before the field check, so leftover tokens are reported as a
      // mismatch before a missing field would be.
      match(this.input, -1, durationEofFollow);
      // "P" alone and "-P" match no part and reach this error; "PT" fails earlier inside
      // parseTimeDuration.
      if (!hadOneField) {
        error("any duration must contain at least one element");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Only year and month parts are allowed; the month part needs just one NUMBER of lookahead
   * because nothing after it is optional.
   */
  public final void parseYearMonthDuration()
    throws RecognitionException
  {
    boolean hadOneField = false;
    try
    {
      int alt21 = 2;
      int LA21_0 = this.input.LA(1);
      if (LA21_0 == 5) {
        alt21 = 1;
      }
      switch (alt21)
      {
      case 1: 
        match(this.input, 5, ymDurationPeriodMark);
        
        this.negative = true;
      }
      match(this.input, 11, ymDurationAfterPeriod);
      int alt22 = 2;
      int LA22_0 = this.input.LA(1);
      if (LA22_0 == 4)
      {
        int LA22_1 = this.input.LA(2);
        if (LA22_1 == 12) {
          alt22 = 1;
        }
      }
      switch (alt22)
      {
      case 1: 
        pushFollow(ymDurationYearFollow);
        parseYear();
        this.state._fsp -= 1;
        
        match(this.input, 12, ymDurationYearDesignator);
        hadOneField = true;
      }
      int alt23 = 2;
      int LA23_0 = this.input.LA(1);
      if (LA23_0 == 4) {
        alt23 = 1;
      }
      switch (alt23)
      {
      case 1: 
        pushFollow(ymDurationMonthFollow);
        parseMonth();
        this.state._fsp -= 1;
        
        match(this.input, 13, ymDurationMonthDesignator);
        hadOneField = true;
      }
      match(this.input, -1, ymDurationEofFollow);
      if (!hadOneField) {
        error("any duration must contain at least one element");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Only a day part and a 'T' time part are allowed, so 'Y' or month parts make the final
   * end-of-input match throw.
   */
  public final void parseDayTimeDuration()
    throws RecognitionException
  {
    boolean hadOneField = false;
    try
    {
      int alt24 = 2;
      int LA24_0 = this.input.LA(1);
      if (LA24_0 == 5) {
        alt24 = 1;
      }
      switch (alt24)
      {
      case 1: 
        match(this.input, 5, dtDurationPeriodMark);
        
        this.negative = true;
      }
      match(this.input, 11, dtDurationAfterPeriod);
      int alt25 = 2;
      int LA25_0 = this.input.LA(1);
      if (LA25_0 == 4) {
        alt25 = 1;
      }
      switch (alt25)
      {
      case 1: 
        pushFollow(dtDurationDayFollow);
        parseDay();
        this.state._fsp -= 1;
        
        match(this.input, 14, dtDurationDayDesignator);
        hadOneField = true;
      }
      int alt26 = 2;
      int LA26_0 = this.input.LA(1);
      if (LA26_0 == 6) {
        alt26 = 1;
      }
      switch (alt26)
      {
      case 1: 
        pushFollow(dtDurationTimeFollow);
        parseTimeDuration();
        this.state._fsp -= 1;
        
        hadOneField = true;
      }
      match(this.input, -1, dtDurationEofFollow);
      if (!hadOneField) {
        error("any duration must contain at least one element");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * Requires 'T' and then at least one of hours, minutes and seconds in that order; 'M' inside
   * this rule means minutes.
   */
  public final void parseTimeDuration()
    throws RecognitionException
  {
    boolean hadOneField = false;
    try
    {
      match(this.input, 6, timeDurationTMark);
      int alt27 = 2;
      int LA27_0 = this.input.LA(1);
      // Hours, like minutes, need a second token of lookahead, because hours, minutes and seconds
      // all begin with a NUMBER.
      if (LA27_0 == 4)
      {
        int LA27_1 = this.input.LA(2);
        if (LA27_1 == 15) {
          alt27 = 1;
        }
      }
      switch (alt27)
      {
      case 1: 
        pushFollow(timeDurationHourFollow);
        parseHour();
        this.state._fsp -= 1;
        
        match(this.input, 15, timeDurationHourDesignator);
        hadOneField = true;
      }
      int alt28 = 2;
      int LA28_0 = this.input.LA(1);
      if (LA28_0 == 4)
      {
        int LA28_1 = this.input.LA(2);
        if (LA28_1 == 13) {
          alt28 = 1;
        }
      }
      switch (alt28)
      {
      case 1: 
        pushFollow(timeDurationMinuteFollow);
        parseMinute();
        this.state._fsp -= 1;
        
        match(this.input, 13, timeDurationMinuteDesignator);
        hadOneField = true;
      }
      int alt29 = 2;
      int LA29_0 = this.input.LA(1);
      // Seconds are the last time part, so any NUMBER here goes to parseSecond: "PT1.5S" gives
      // second 1 and fractionNanos 500000000, since parseTwoDigits does not check length while
      // validating is false.
      if (LA29_0 == 4) {
        alt29 = 1;
      }
      switch (alt29)
      {
      case 1: 
        pushFollow(timeDurationSecondFollow);
        parseSecond();
        this.state._fsp -= 1;
        
        match(this.input, 16, timeDurationSecondDesignator);
        hadOneField = true;
      }
      // Catches a 'T' with no part after it, such as "PT" or "P1DT".
      if (!hadOneField) {
        error("if T is specified in a duration, at least one time component is required");
      }
    }
    catch (RecognitionException re)
    {
      throw re;
    }
  }
  
  /**
   * In each set, bit n stands for token type n from tokenNames: 16L is bit 4 (NUMBER), 1568L is
   * bits 5, 9 and 10 ('-', 'Z', '+'), 2L is bit 1 (<EOR>), 64L is 'T' and 128L is ':'. The
   * override of recoverFromMismatchedToken ignores its follow argument, so these sets do not
   * change which inputs are accepted.
   */
  public static final BitSet dateTimeSignFollow = new BitSet(new long[] { 16L });
  public static final BitSet dateTimeDateFollow = new BitSet(new long[] { 64L });
  public static final BitSet dateTimeTSeparator = new BitSet(new long[] { 16L });
  public static final BitSet dateTimeTimeFollow = new BitSet(new long[] { 1568L });
  public static final BitSet dateTimeZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet dateTimeEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet dateSignFollow = new BitSet(new long[] { 16L });
  public static final BitSet dateDateFollow = new BitSet(new long[] { 1568L });
  public static final BitSet dateZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet dateEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet dateYearFollow = new BitSet(new long[] { 32L });
  public static final BitSet dateYearSeparator = new BitSet(new long[] { 16L });
  public static final BitSet dateMonthFollow = new BitSet(new long[] { 32L });
  public static final BitSet dateMonthSeparator = new BitSet(new long[] { 16L });
  public static final BitSet dateDayFollow = new BitSet(new long[] { 2L });
  public static final BitSet timeTimeFollow = new BitSet(new long[] { 1568L });
  public static final BitSet timeZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet timeEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet timeHourFollow = new BitSet(new long[] { 128L });
  public static final BitSet timeHourSeparator = new BitSet(new long[] { 16L });
  public static final BitSet timeMinuteFollow = new BitSet(new long[] { 128L });
  public static final BitSet timeMinuteSeparator = new BitSet(new long[] { 16L });
  public static final BitSet timeSecondFollow = new BitSet(new long[] { 2L });
  public static final BitSet gYearMonthSignFollow = new BitSet(new long[] { 16L });
  public static final BitSet gYearMonthYearFollow = new BitSet(new long[] { 32L });
  public static final BitSet gYearMonthSeparator = new BitSet(new long[] { 16L });
  public static final BitSet gYearMonthMonthFollow = new BitSet(new long[] { 1568L });
  public static final BitSet gYearMonthZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet gYearMonthEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet gYearSignFollow = new BitSet(new long[] { 16L });
  public static final BitSet gYearYearFollow = new BitSet(new long[] { 1568L });
  public static final BitSet gYearZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet gYearEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet gMonthDayFirstDash = new BitSet(new long[] { 32L });
  public static final BitSet gMonthDaySecondDash = new BitSet(new long[] { 16L });
  public static final BitSet gMonthDayMonthFollow = new BitSet(new long[] { 32L });
  public static final BitSet gMonthDaySeparator = new BitSet(new long[] { 16L });
  public static final BitSet gMonthDayDayFollow = new BitSet(new long[] { 1568L });
  public static final BitSet gMonthDayZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet gMonthDayEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet gMonthFirstDash = new BitSet(new long[] { 32L });
  public static final BitSet gMonthSecondDash = new BitSet(new long[] { 16L });
  public static final BitSet gMonthMonthFollow = new BitSet(new long[] { 1568L });
  public static final BitSet gMonthZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet gMonthEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet gDayFirstDash = new BitSet(new long[] { 32L });
  public static final BitSet gDaySecondDash = new BitSet(new long[] { 32L });
  public static final BitSet gDayThirdDash = new BitSet(new long[] { 16L });
  public static final BitSet gDayDayFollow = new BitSet(new long[] { 1568L });
  public static final BitSet gDayZoneFollow = new BitSet(new long[] { 0L });
  public static final BitSet gDayEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet yearToken = new BitSet(new long[] { 2L });
  public static final BitSet monthTokenFollow = new BitSet(new long[] { 2L });
  public static final BitSet dayTokenFollow = new BitSet(new long[] { 2L });
  public static final BitSet hourTokenFollow = new BitSet(new long[] { 2L });
  public static final BitSet minuteTokenFollow = new BitSet(new long[] { 2L });
  /**
   * 258L is bits 1 and 8, so seconds may be followed by '.' or the end of the rule.
   */
  public static final BitSet secondTokenFollow = new BitSet(new long[] { 258L });
  public static final BitSet secondFractionDot = new BitSet(new long[] { 16L });
  public static final BitSet fractionToken = new BitSet(new long[] { 2L });
  public static final BitSet zoneUtcFollow = new BitSet(new long[] { 2L });
  public static final BitSet zoneNegativeSign = new BitSet(new long[] { 16L });
  public static final BitSet zonePositiveSign = new BitSet(new long[] { 16L });
  public static final BitSet zoneHourFollow = new BitSet(new long[] { 128L });
  public static final BitSet zoneMinuteSeparator = new BitSet(new long[] { 16L });
  public static final BitSet zoneMinuteFollow = new BitSet(new long[] { 2L });
  public static final BitSet twoDigitToken = new BitSet(new long[] { 2L });
  /**
   * 2048L is bit 11, the 'P' that must follow a duration's sign.
   */
  public static final BitSet durationPeriodMark = new BitSet(new long[] { 2048L });
  public static final BitSet durationAfterPeriod = new BitSet(new long[] { 80L });
  public static final BitSet durationYearFollow = new BitSet(new long[] { 4096L });
  public static final BitSet durationYearDesignator = new BitSet(new long[] { 80L });
  public static final BitSet durationMonthFollow = new BitSet(new long[] { 8192L });
  public static final BitSet durationMonthDesignator = new BitSet(new long[] { 80L });
  public static final BitSet durationDayFollow = new BitSet(new long[] { 16384L });
  public static final BitSet durationDayDesignator = new BitSet(new long[] { 64L });
  public static final BitSet durationTimeFollow = new BitSet(new long[] { 0L });
  public static final BitSet durationEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet ymDurationPeriodMark = new BitSet(new long[] { 2048L });
  public static final BitSet ymDurationAfterPeriod = new BitSet(new long[] { 16L });
  public static final BitSet ymDurationYearFollow = new BitSet(new long[] { 4096L });
  public static final BitSet ymDurationYearDesignator = new BitSet(new long[] { 16L });
  public static final BitSet ymDurationMonthFollow = new BitSet(new long[] { 8192L });
  public static final BitSet ymDurationMonthDesignator = new BitSet(new long[] { 0L });
  public static final BitSet ymDurationEofFollow = new BitSet(new long[] { 2L });
  public static final BitSet dtDurationPeriodMark = new BitSet(new long[] { 2048L });
  public static final BitSet dtDurationAfterPeriod = new BitSet(new long[] { 80L });
  public static final BitSet dtDurationDayFollow = new BitSet(new long[] { 16384L });
  public static final BitSet dtDurationDayDesignator = new BitSet(new long[] { 64L });
  public static final BitSet dtDurationTimeFollow = new BitSet(new long[] { 0L });
  public static final BitSet dtDurationEofFollow = new BitSet(new long[] { 2L });
  /**
   * 18L is bits 1 and 4, so after 'T' a NUMBER or the end of the rule may follow.
   */
  public static final BitSet timeDurationTMark = new BitSet(new long[] { 18L });
  public static final BitSet timeDurationHourFollow = new BitSet(new long[] { 32768L });
  public static final BitSet timeDurationHourDesignator = new BitSet(new long[] { 18L });
  public static final BitSet timeDurationMinuteFollow = new BitSet(new long[] { 8192L });
  public static final BitSet timeDurationMinuteDesignator = new BitSet(new long[] { 18L });
  public static final BitSet timeDurationSecondFollow = new BitSet(new long[] { 65536L });
  public static final BitSet timeDurationSecondDesignator = new BitSet(new long[] { 2L });
}
