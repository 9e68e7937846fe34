/*
 * Checks FormValidator's rules through the messages they return: an empty string means the value
 * passes, and any other string is the text to show the user. The four tests cover sign-up fields,
 * the sign-in password, phone numbers by country code, and bank account and IFSC fields. Each test
 * calls the static validators directly, and no state is shared between tests.
 */
package com.fentalin.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    @Test
    public void signUpFieldsNeedValuesAStrongPasswordAndAValidEmail() {
        assertEquals("Enter Email Address", FormValidator.validateEmail(""));
        // "user@" has no domain part, so it fails the format check rather than the empty-value
        // check.
        assertEquals("Please enter valid email", FormValidator.validateEmail("user@"));
        assertEquals("", FormValidator.validateEmail("user@example.com"));
        // "abcdefg1" has eight characters, lowercase letters and a digit, but no uppercase letter.
        // Capitalising its first letter on the next line is the only change, and that makes it
        // pass.
        assertEquals("At least 8 characters with a uppercase,lowercase and a number is required",
                FormValidator.validatePassword("abcdefg1"));
        assertEquals("", FormValidator.validatePassword("Abcdefg1"));
        assertEquals("Enter First Name", FormValidator.validateFirstName(""));
        assertEquals("Enter Last Name", FormValidator.validateLastName(""));
        assertEquals("Enter Country Name", FormValidator.validateCountry(""));
    }

    @Test
    public void signInPasswordOnlyNeedsAValue() {
        assertEquals("Enter Password", FormValidator.validateLoginPassword(""));
        // Sign-in accepts any non-empty password, even "weak", which the sign-up password rule
        // above would refuse.
        assertEquals("", FormValidator.validateLoginPassword("weak"));
    }

    @Test
    public void indianPhoneNumbersNeedTenDigits() {
        assertEquals("Enter Phone Number", FormValidator.validatePhoneNumber("", "+91"));
        assertEquals("Invalid phone number", FormValidator.validatePhoneNumber("98765", "+91"));
        assertEquals("", FormValidator.validatePhoneNumber("9876543210", "+91"));
        // The same five digits pass with "+1", so the ten-digit rule is applied here only for
        // "+91".
        assertEquals("", FormValidator.validatePhoneNumber("98765", "+1"));
    }

    @Test
    public void bankAccountNumbersAndIfscFollowTheirRules() {
        assertEquals("Can't be blank", FormValidator.validateAccountNumber(""));
        // Traced bounds: 8 digits fail, 9 pass and 19 fail, so the lower limit sits between 8 and
        // 9 and 19 is over the upper one.
        assertEquals("Minimum 9 Digits, Maximum 18 digits", FormValidator.validateAccountNumber("12345678"));
        assertEquals("", FormValidator.validateAccountNumber("123456789"));
        assertEquals("Minimum 9 Digits, Maximum 18 digits", FormValidator.validateAccountNumber("1234567890123456789"));
        assertEquals("Should be same as account number",
                FormValidator.validateAccountNumberConfirm("123456789", "123456780"));
        assertEquals("", FormValidator.validateAccountNumberConfirm("123456789", "123456789"));
        assertEquals("", FormValidator.validateIfsc("ABCD0X12345"));
        // This code differs from the accepted one above only in its fifth character, which is 1
        // instead of 0.
        assertEquals("Exact length should be 11, First 4 alphabets, Fifth character is 0 (zero), Last six characters.",
                FormValidator.validateIfsc("ABCD1X12345"));
    }
}
