package com.valtalor;

public class Validations {



    /**
     * Checks the length of a mobile number.
     *
     * @param Mobile as Mobile number
     *
     * @return true when the length is shorter than 8 or longer than 13 characters.
     */
    public static boolean isInvalidMobileNo(final String Mobile) {
        return Mobile.length() < 8 || Mobile.length() > 13;
    }



}
