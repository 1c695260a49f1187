package com.tordenix.commons.fc;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum Runtime {

    NODEJS8("nodejs8"),

    NODEJS6("nodejs6"),

    PYTHON3("python3"),

    PYTHON2_7("python2.7"),

    JAVA8("java8"),

    PHP7_2("php7.2"),

    /**
     * Fallback for values that match none of the known runtimes.
     */
    UNKNOWN_TO_SDK_VERSION(null);

    private final String value;

    Runtime(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // String.valueOf turns the null value of UNKNOWN_TO_SDK_VERSION into "null" instead of
        // throwing.
        return String.valueOf(value);
    }

    /**
     * Use this in place of valueOf.
     *
     * @param value
     *        real value
     * @return Runtime corresponding to the value
     */
    public static Runtime fromValue(String value) {
        // A null input yields null, not UNKNOWN_TO_SDK_VERSION.
        if (value == null) {
            return null;
        } else {
            // Matching uses toString, so any unlisted text, including "nodejs10" or "null", falls
            // back to UNKNOWN_TO_SDK_VERSION.
            return Stream.of(Runtime.values()).filter(e -> e.toString().equals(value)).findFirst()
                    .orElse(UNKNOWN_TO_SDK_VERSION);
        }
    }

    /**
     * Returns the set of known enum constants, excluding the {@link #UNKNOWN_TO_SDK_VERSION} constant.
     *
     * @return A {@link Set} of known enum constants for this class.
     **/
    public static Set<Runtime> knownValues() {
        return Stream.of(Runtime.values()).filter(e -> e != UNKNOWN_TO_SDK_VERSION).collect(Collectors.toSet());
    }
}
