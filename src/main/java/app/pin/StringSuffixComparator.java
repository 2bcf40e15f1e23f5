/*
 * Orders plain strings by the integer in their last two characters, trimmed: 'Pin 9' gives 9 and
 * 'Pin 12' gives 12. A non-numeric suffix throws NumberFormatException.
 */
package app.pin;

import java.util.Comparator;

/**
 * Pin Name sorter
 */
final class StringSuffixComparator implements Comparator {

    public int compareTrailingNumbers (String a, String b) {
        int aIntPart = Integer.parseInt(a.substring(a.length() - 2, a.length()).trim());
        int bIntPart = Integer.parseInt(b.substring(b.length() - 2, b.length()).trim());
        return (aIntPart - bIntPart);
    }

    public int compare (Object a, Object b) {
        return compareTrailingNumbers((String)a, (String)b);
    }
}
