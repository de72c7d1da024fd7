/*
 * Builds, once when the class loads, a Country for each region libphonenumber supports and files
 * it in two lookup maps that share the same instances.
 */
package com.elvalio.itelmobiledialer.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every region libphonenumber knows, by ISO code (any case) and by English name.
 */
public final class CountryRegistry {

    /**
     * Case-insensitive ordering lets "us" and "US" find the same entry.
     */
    public static final Map<String, Country> countriesByIso = new TreeMap<String, Country>(String.CASE_INSENSITIVE_ORDER);
    public static final Map<String, Country> countriesByName = new HashMap<String, Country>();

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String iso : util.getSupportedRegions()) {
            // An empty language with the region code gives the region's English name, e.g. "DE"
            // gives "Germany".
            String name = new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
            Country country = new Country(iso, name, String.valueOf(util.getCountryCodeForRegion(iso)));
            countriesByIso.put(iso, country);
            countriesByName.put(name, country);
        }
    }
}
