/*
 * Checks UidGenerator ids. Over 10000 calls, both the shared static generator and an instance give
 * strictly increasing ids. With two arguments, the second lands in bits 17 to 21 and the first in
 * bits 12 to 16, five bits each. The one-argument form reduces its value mod 32 into bits 17 to
 * 21. Values outside 0 to 31 throw.
 */
package com.github.melrevia.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UidGeneratorTest {

    @Test
    void idsAreUniqueAndIncreasing() {
        UidGenerator generator = UidGenerator.newInstance(3, 7);
        long lastShared = UidGenerator.generateId();
        long last = generator.nextId();
        // More than 4096 ids, so the sequence wraps within a millisecond at least once.
        for (int i = 0; i < 10000; i++) {
            long shared = UidGenerator.generateId();
            long id = generator.nextId();
            // Strict comparison, so a repeated id would fail as well as a smaller one.
            assertTrue(shared > lastShared);
            assertTrue(id > last);
            lastShared = shared;
            last = id;
        }
    }

    @Test
    void workerAndDataCenterIdsSitAtTheirBits() {
        long id = UidGenerator.newInstance(5, 3).nextId();
        // Shifting right by 17 and masking with 31 reads back five bits, which must hold the
        // second argument, 3.
        assertEquals(3, (id >> 17) & 31);
        assertEquals(5, (id >> 12) & 31);
        // 8080 is 252 times 32 plus 16, so bits 17 to 21 must hold 16.
        assertEquals(8080 % 32, (UidGenerator.newInstance(8080).nextId() >> 17) & 31);
    }

    @Test
    void idsOutsideFiveBitsAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> UidGenerator.newInstance(32, 0));
        assertThrows(IllegalArgumentException.class, () -> UidGenerator.newInstance(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> UidGenerator.newInstance(0, 32));
        assertThrows(IllegalArgumentException.class, () -> UidGenerator.newInstance(0, -1));
    }
}
