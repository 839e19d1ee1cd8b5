/*
 * Checks that Mantissa.encode followed by decode gives back each listed whole-second time in
 * nanoseconds.
 */
package net.tornelio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MantissaTest {

  @Test
  void decodesWhatItEncodesForTheTimesTheNodeUses() {
    for (int seconds : new int[] {2, 5, 6, 15}) {
      // The long literal keeps the product from overflowing int: 15 s becomes 15_000_000_000.
      assertEquals(seconds * 1_000_000_000L, Mantissa.decode(Mantissa.encode(seconds)), seconds + " s");
    }
  }
}
