/*
 * Supplies the general error templates as a MinetraExceptionResourceBundle whose table getContents
 * returns.
 */
package com.minetra.messages;

import com.minetra.error.MinetraExceptionResourceBundle;

/**
 * Keys are the decimal ids of the MinetraGeneralError constants.
 */
public class MinetraGeneralErrorResources extends
        MinetraExceptionResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The _1 and _2 suffixes match the slot counts: RENAME_FAILED_2 with {"a.tmp", "a.xml"}
     * formats to "Could not rename a.tmp to a.xml", while INVALID_PARAMETER and NO_PATH_ATTRIBUTE
     * take none.
     */
    private static final Object[][] contents = {
            {String.valueOf(MinetraGeneralError.FILE_NOT_FOUND_1),
                    "Could not find file or resolve URL {0}"},
            {asString(MinetraGeneralError.RENAME_FAILED_2),
                    "Could not rename {0} to {1}"},
            {asString(MinetraGeneralError.FILE_EXISTS_1),
                    "File {0} already exists"},
            {asString(MinetraGeneralError.INVALID_PARAMETER),
                    "Invalid parameter"},
            {asString(MinetraGeneralError.NO_PATH_ATTRIBUTE),
                    "No path attribute found"},
    };

}
