/*
 * Orders PinDescriptors by the number in the last two characters of their names, trimmed, so 'GPIO
 * 7' (' 7', giving 7) sorts before 'GPIO 17'.
 */
package app.pin;

import java.util.Comparator;

/**
 * Pin Name sorter
 */
final class PinSuffixComparator implements Comparator {

    public int comparePinNumbers(PinDescriptor a, PinDescriptor b) {
        int aIntPart = Integer.parseInt(a.getName().substring(a.getName().length() - 2, a.getName().length()).trim());
        int bIntPart = Integer.parseInt(b.getName().substring(b.getName().length() - 2, b.getName().length()).trim());
        return (aIntPart - bIntPart);
    }

    public int compare(Object a, Object b) {
        return comparePinNumbers((PinDescriptor)a, (PinDescriptor)b);
    }
}
