package xDB_9_0_1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.antlr.runtime.RecognitionException;
import org.junit.Test;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/** The lexical forms of the XQuery date, time and duration types. */
public class DateParserTest {

    @Test
    public void dateTimeWithFractionAndZone() throws Exception {
        DateParser p = DateParser.fromString("2024-02-29T10:20:30.5+01:30", "xs:dateTime");
        p.parseDateTime();
        assertEquals(2024, p.year);
        assertEquals(2, p.month);
        assertEquals(29, p.day);
        assertEquals(10, p.hour);
        assertEquals(30, p.second);
        assertEquals(500000000, p.fractionNanos);
        assertTrue(p.hasZone);
        assertEquals(90, p.zoneOffsetMinutes);
    }

    @Test
    public void durationFields() throws Exception {
        DateParser p = DateParser.fromString("-P1Y2M3DT4H5M6S", "xs:duration");
        p.parseDuration();
        assertTrue(p.negative);
        assertEquals(1, p.year);
        assertEquals(2, p.month);
        assertEquals(3, p.day);
        assertEquals(4, p.hour);
        assertEquals(5, p.minute);
        assertEquals(6, p.second);
    }

    @Test(expected = RecognitionException.class)
    public void trailingTextIsASyntaxError() throws Exception {
        DateParser.fromString("2024-01-01x", "xs:date").parseDate();
    }

    @Test
    public void outOfRangeValuesAreTypeErrors() throws Exception {
        for (String value : new String[] {"2023-02-29", "2024-13-01", "2024-1-01"}) {
            try {
                DateParser.fromString(value, "xs:date").parseDate();
                fail("accepted " + value);
            } catch (MinetraXQueryTypeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(value));
            }
        }
    }
}
