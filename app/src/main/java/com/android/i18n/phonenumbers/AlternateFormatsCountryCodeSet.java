package com.android.i18n.phonenumbers;

import java.util.HashSet;
import java.util.Set;

/**
 * Country calling codes which have alternate formats associated with them.
 */
public class AlternateFormatsCountryCodeSet {

	static Set<Integer> getCountryCodeSet() {
		// Capacity 8 at the 0.75 load factor gives a threshold of 6, which fits these six codes.
		// Each call builds a new set.
		Set<Integer> countryCodeSet = new HashSet<>(8);
		countryCodeSet.add(43);
		countryCodeSet.add(44);
		countryCodeSet.add(49);
		countryCodeSet.add(55);
		countryCodeSet.add(61);
		countryCodeSet.add(81);
		return countryCodeSet;
	}

}
