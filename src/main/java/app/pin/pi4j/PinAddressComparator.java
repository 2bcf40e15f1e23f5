/*
 * Sorts Pi4J pins by ascending numeric address, so address 3 comes before address 12.
 */
package app.pin.pi4j;

import com.pi4j.io.gpio.Pin;

import java.util.Comparator;

/**
 * Pin address sorter
 */
final class PinAddressComparator implements Comparator {

    public int compareAddresses(Pin a, Pin b) {
        return (a.getAddress() - b.getAddress());
    }

    public int compare(Object a, Object b) {
        return compareAddresses((Pin)a, (Pin)b);
    }
}
