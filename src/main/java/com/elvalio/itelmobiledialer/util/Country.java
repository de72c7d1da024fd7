package com.elvalio.itelmobiledialer.util;

/**
 * A country of the sign-up screen: ISO 3166 code, English name and calling code without "+".
 */
public class Country {

    public final String isoCode;
    public final String name;
    public final String dialCode;

    public Country(String isoCode, String name, String dialCode) {
        this.isoCode = isoCode;
        this.name = name;
        this.dialCode = dialCode;
    }
}
