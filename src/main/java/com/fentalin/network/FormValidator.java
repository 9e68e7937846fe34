/*
 * Validates sign-up, login and bank-account form fields. Each static check returns an empty string
 * when the input is acceptable and a user-facing error message otherwise. Most checks test for
 * blank input first, so an empty field gets its own message before any format rule runs. Every
 * argument is dereferenced, so callers must pass non-null strings.
 */
package com.fentalin.network;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class FormValidator {

    /**
     * Three lookaheads require a lowercase letter, an uppercase letter and a digit, and the body
     * allows only non-whitespace characters, at least 8 of them. For example, Abcdefg1 passes,
     * abcdefg1 fails for lack of an uppercase letter, and Abc def1 fails because of the space.
     */
    static Pattern passwordPattern = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[\\S]{8,}");
    /**
     * Four letters, a literal zero, then six letters or digits, which makes 11 characters in all.
     * For example, ABCD0EF1234 matches.
     */
    static String ifscRegex = "^[A-Za-z]{4}0[A-Za-z0-9]{6}$";
    static Pattern ifscPattern = Pattern.compile(ifscRegex);

    /**
     * TextUtils.isEmpty treats null as empty, so a null input yields false without reaching the
     * email matcher.
     */
    private static boolean
    isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static String validateAccountNumber(String accountNumber) {
        // Only the length is checked, from 9 to 18 inclusive. An 8-character input gets the range
        // message and an 18-character input gets an empty string.
        if (accountNumber.isEmpty()) {
            return  "Can't be blank";
        } else if(accountNumber.length() >= 9 && accountNumber.length() <= 18){
            return "";
        } else{
            return "Minimum 9 Digits, Maximum 18 digits";
        }
    }

    public static String validateAccountNumberConfirm(String accountNumber, String accountNumberConfirm) {
        // Only the first field is tested for blank, so a blank confirmation against a filled
        // account number falls through to the mismatch message.
        if (accountNumber.isEmpty()) {
            return "Can't be blank";
        } else if(accountNumber.equals(accountNumberConfirm)) {
            return "";
        } else{
            return "Should be same as account number";
        }
    }

    public static String validateCountry(String countryCode) {
        String returnString = "";
        if(countryCode.isEmpty()){
            returnString = "Enter Country Name";
        }
        return returnString;
    }

    public static String validateEmail(String email) {
        String returnString = "";
        if(email.isEmpty()){
            returnString = "Enter Email Address";
        }else if(!isValidEmail(email)){
            returnString = "Please enter valid email";
        }
        return returnString;
    }

    public static String validateFirstName(String firstName) {
        String returnString = "";
        if(firstName.isEmpty()){
            returnString = "Enter First Name";
        }
        return returnString;
    }

    public static String validateIfsc(String ifsc) {
        if (ifsc.isEmpty()) {
            return  "Can't be blank";
        } else if(ifscPattern.matcher(ifsc).matches()) {
            return "";
        } else{
            return "Exact length should be 11, First 4 alphabets, Fifth character is 0 (zero), Last six characters.";
        }
    }

    public static String validateLastName(String lastName) {
        String returnString = "";
        if(lastName.isEmpty()){
            returnString = "Enter Last Name";
        }
        return returnString;
    }

    public static String validatePassword(String password) {
        String returnString = "";
        if(password.isEmpty()){
            returnString = "Enter Password";
        }else if(!passwordPattern.matcher(password).matches()){
            returnString = "At least 8 characters with a uppercase,lowercase and a number is required";
        }
        return returnString;
    }

    public static String validatePhoneNumber(String mobileNumber, String countryCode) {
        String returnString = "";
        if(mobileNumber.isEmpty()){
            returnString = "Enter Phone Number";
        }else if(countryCode.equals("+91") && mobileNumber.length() != 10){
            returnString = "Invalid phone number";
        }
        return returnString;
    }

    /**
     * Unlike validatePassword, this applies no strength rule, so login accepts any non-empty
     * password.
     */
    public static String validateLoginPassword(String password) {
        String returnString = "";
        if(password.isEmpty()){
            returnString = "Enter Password";
        }
        return returnString;
    }
}
