package com.android.i18n.phonenumbers;

import com.android.i18n.phonenumbers.metadata.DefaultMetadataDependenciesProvider;

import java.util.regex.Pattern;

/**
 * Utilities for short phone numbers such as emergency numbers.
 */
public class ShortNumberUtil {
	private final PhoneNumberUtil phoneUtil;

	public ShortNumberUtil() {
		this.phoneUtil = PhoneNumberUtil.getInstance();
	}

	/**
	 * Package-private; uses the given PhoneNumberUtil instead of the shared instance.
	 */
	ShortNumberUtil(PhoneNumberUtil phoneUtil) {
		this.phoneUtil = phoneUtil;
	}

	/**
	 * Helper method to check whether a number matches a reg-ex representing emergency numbers.
	 * @param number which is the number to be checked.
	 * @param regionCode the region where the analysis is being performed.
	 * @param allowPrefixMatch indicating whether numbers matching emergency number prefixes should
	 * be considered as matches. If false, only fully matching emergency numbers are
	 * considered.
	 * @return a boolean indicating whether the number matches an emergency number.
	 */
	private boolean matchesEmergencyNumberHelper(String number, String regionCode, boolean allowPrefixMatch) {
		// Drops leading text before the first character that can start a number, so the plus check
		// sees the real start.
		number = PhoneNumberUtil.extractPossibleNumber(number).toString();
		if (PhoneNumberUtil.PLUS_CHARS_PATTERN.matcher(number).lookingAt()) {
			// Returns false when the number starts with a plus sign.
			return false;
		}
		// An unknown region, or one with no emergency data, never matches. The platform keeps the
		// emergency numbers in its short number data, not in the region's main metadata.
		Phonemetadata.PhoneMetadata metadata = DefaultMetadataDependenciesProvider.getInstance()
				.getShortNumberMetadataSource().getMetadataForRegion(regionCode);
		if (metadata == null || !metadata.hasEmergency()) {
			return false;
		}

		// Example: with a pattern of 112|911, "1125" passes with prefix matching
		// (connectsToEmergencyNumber) but fails the full match (isEmergencyNumber).
		Pattern emergencyNumberPattern = Pattern.compile(metadata.getEmergency().getNationalNumberPattern());
		// This runs after the plus check because keeping digits only would remove the plus sign.
		number = PhoneNumberUtil.normalizeDigitsOnly(number);
		// Prefix matching is never applied for Brazil.
		if (allowPrefixMatch && !regionCode.equals("BR")) {
			// Matches prefixes of emergency numbers.
			return emergencyNumberPattern.matcher(number).lookingAt();
		}
		// Matches against the entire number.
		return emergencyNumberPattern.matcher(number).matches();
	}

	/**
	 * Checks if the number given by number is an emergency number in the given region. This method
	 * allows prefixes to match to handle cases where the caller may have dialed extra digits
	 * after the emergency number.
	 *
	 * @param number the phone number to check
	 * @param regionCode the region to check the number against
	 * @return true if number is an emergency number for the given region
	 */
	public boolean connectsToEmergencyNumber(String number, String regionCode) {
		return matchesEmergencyNumberHelper(number, regionCode, true);
	}

	/**
	 * Checks if the number given by number is an emergency number in the given region. This method
	 * will return false unless supplied an exact match of the emergency number.
	 *
	 * @param number the phone number to check
	 * @param regionCode the region to check the number against
	 * @return true if number is exactly an emergency number for the given region
	 */
	public boolean isEmergencyNumber(String number, String regionCode) {
		return matchesEmergencyNumberHelper(number, regionCode, false);
	}
}
