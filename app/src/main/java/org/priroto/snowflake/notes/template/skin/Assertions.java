/*
 * Two argument checks for the skin code that return quietly on success and otherwise throw with
 * the offending value in the message.
 */
package org.priroto.snowflake.notes.template.skin;

/**
 * Argument checks of the skin code; each throws IllegalArgumentException when it fails.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void checkStringOneOf(String value, String... allowed) {
        for (String s : allowed) {
            // A null value never equals an allowed string, so it always throws.
            if (s.equals(value)) {
                return;
            }
        }
        throw new IllegalArgumentException("Unexpected value -> " + value);
    }

    public static void checkInstanceOf(Object object, Class<?> clazz) {
        if (!clazz.isInstance(object)) {
            throw new IllegalArgumentException(object + " is not a " + clazz.getName());
        }
    }
}
