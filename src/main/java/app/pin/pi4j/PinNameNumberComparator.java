/*
 * Sorts Pi4J pins by the integer after the first space in their names: 'GPIO 2' gives 2 and 'GPIO
 * 10' gives 10, so the order is numeric rather than textual.
 */
package app.pin.pi4j;

import com.pi4j.io.gpio.Pin;

import java.util.Comparator;

/**
 * Pin Name sorter
 */
final class PinNameNumberComparator implements Comparator {

    public int compareNameNumbers(Pin a, Pin b) {
        int aIntPart = Integer.parseInt(a.getName().substring(a.getName().indexOf(" ") + 1));
        int bIntPart = Integer.parseInt(b.getName().substring(b.getName().indexOf(" ") + 1));
        return (aIntPart - bIntPart);
    }

    public int compare(Object a, Object b) {
        return compareNameNumbers((Pin)a, (Pin)b);
    }
}
