package com.minetra.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.minetra.messages.MinetraGeneralError;

/** Error messages: the code's text from the resources, its parameters and wrapped causes. */
public class MinetraExceptionMessageTest {

    @Test
    public void textOfTheCodeWithItsParameters() {
        MinetraException e = new MinetraException(MinetraException.ILLEGAL_NAME, "a/b");
        assertEquals(MinetraException.ILLEGAL_NAME, e.getErrorCode());
        assertEquals("ILLEGAL_NAME: Name can't have \"/\" or \"#\", nor start with \"id:\": a/b",
                e.getMessage());
    }

    @Test
    public void wrappedCausesAreAppended() {
        MinetraException cause = new MinetraException(MinetraException.OBJECT_DEAD, "Library");
        MinetraException e = new MinetraException(MinetraException.LOCK_NOT_GRANTED, cause, 7);
        assertEquals("LOCK_NOT_GRANTED: Lock not granted on lock id 7, Original message: "
                + "Attempted operation on dead object of class Library", e.getMessage());
    }

    @Test
    public void everyGeneralErrorHasAText() throws IllegalAccessException {
        for (Field field : MinetraGeneralError.class.getFields()) {
            assertNotNull(field.getName(), MinetraGeneralError.getMessage(field.getInt(null)));
        }
    }
}
