/*
 * A MaskFormatter built on "#####-###" puts digits into the "#" places, so input already holding
 * the hyphen gives the same result.
 */
package br.com.a5.lets.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaskFormatterTest {

    @Test
    public void putsTheDigitsIntoTheMask() {
        MaskFormatter cep = new MaskFormatter("#####-###");
        assertEquals("01310-100", cep.valueToString("01310100"));
        assertEquals("01310-100", cep.valueToString("01310-100"));
        // A short input stops after its last digit, with no trailing hyphen or padding.
        assertEquals("0131", cep.valueToString("0131"));
    }
}
