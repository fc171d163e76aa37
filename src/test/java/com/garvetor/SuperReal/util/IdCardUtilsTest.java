/*
 * Checks three checks of IdCardUtils: whether an 18-character ID number is valid, including its
 * final check character; whether a name is written only in Chinese characters, with optional
 * separating dots; and how an ID number is masked for display.
 */
package com.garvetor.SuperReal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCardUtilsTest {

    @Test
    public void idNumberChecksItsCheckCharacter() {
        // The last character may be X in either case, so both spellings of the same number pass.
        assertTrue(IdCardUtils.isValidIdCard("11010519491231002X"));
        assertTrue(IdCardUtils.isValidIdCard("11010519491231002x"));
        assertTrue(IdCardUtils.isValidIdCard("440524188001010014"));
        // This number matches the one above except for its last digit, so only the check character
        // makes it fail.
        assertFalse(IdCardUtils.isValidIdCard("440524188001010015"));
        // With 17 characters the number is one short and fails whatever its digits are.
        assertFalse(IdCardUtils.isValidIdCard("44052418800101001"));
        // A letter inside the number body fails, even though the length is right.
        assertFalse(IdCardUtils.isValidIdCard("4405241880010A0014"));
    }

    @Test
    public void nameMustBeChineseWithOptionalDots() {
        assertTrue(IdCardUtils.isChineseName("张三"));
        // A middle dot may join the parts of a name, but Latin letters, digits or an empty string
        // fail.
        assertTrue(IdCardUtils.isChineseName("阿依古丽·买买提"));
        assertFalse(IdCardUtils.isChineseName("Zhang San"));
        assertFalse(IdCardUtils.isChineseName("张三1"));
        assertFalse(IdCardUtils.isChineseName(""));
    }

    @Test
    public void maskKeepsFirstAndLastFour() {
        // The first four and last four characters are kept, and the ten hidden ones become a run
        // of 16 asterisks set off by spaces, so the masked length does not follow the number's
        // length.
        assertEquals("1101 **************** 002X", IdCardUtils.maskIdCard("11010519491231002X"));
        // Null gives an empty string rather than an exception.
        assertEquals("", IdCardUtils.maskIdCard(null));
    }
}
