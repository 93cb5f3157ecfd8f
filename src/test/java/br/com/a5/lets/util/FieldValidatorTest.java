/*
 * Checks FieldValidator's static checks by example: each accepted value stands beside near misses
 * that break one rule. The rules covered are CPF length and check digits, e-mail shape, password
 * length, name characters, real past dates in dd/MM/yyyy and phone numbers with an area code.
 */
package br.com.a5.lets.util;

import static br.com.a5.lets.util.FieldValidator.validateCpf;
import static br.com.a5.lets.util.FieldValidator.validateDate;
import static br.com.a5.lets.util.FieldValidator.validateEmail;
import static br.com.a5.lets.util.FieldValidator.validateName;
import static br.com.a5.lets.util.FieldValidator.validatePassword;
import static br.com.a5.lets.util.FieldValidator.validatePhone;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldValidatorTest {

    @Test
    public void cpfNeedsElevenDigitsWithBothCheckDigitsRight() {
        assertTrue(validateCpf("529.982.247-25"));
        assertTrue(validateCpf("11144477735"));
        // The first check digit here comes from a remainder of 10, which counts as 0.
        assertTrue(validateCpf("123.456.789-09"));
        // "-35" breaks only the first check digit and "-26" only the second.
        assertFalse(validateCpf("529.982.247-35"));
        assertFalse(validateCpf("529.982.247-26"));
        // All-equal digits are refused even though their check digits work out: 54 × 10 and 65 ×
        // 10 are both 1 mod 11, giving "11".
        assertFalse(validateCpf("111.111.111-11"));
        // Ten digits, one short of a CPF.
        assertFalse(validateCpf("5299822472"));
        assertFalse(validateCpf("maria@lets.com.br"));
        assertFalse(validateCpf(""));
        assertFalse(validateCpf(null));
    }

    @Test
    public void emailNeedsAUserAndADomainWithASuffix() {
        assertTrue(validateEmail("maria.silva+loja@lets.com.br"));
        // The domain needs a dot suffix, and the user part may not hold spaces or be empty.
        assertFalse(validateEmail("maria@lets"));
        assertFalse(validateEmail("maria lets@lets.com.br"));
        assertFalse(validateEmail("@lets.com.br"));
        assertFalse(validateEmail(""));
    }

    @Test
    public void passwordNeedsSixCharacters() {
        // Exactly six characters pass and five fail; null is refused rather than thrown on.
        assertTrue(validatePassword("lets12"));
        assertFalse(validatePassword("lets1"));
        assertFalse(validatePassword(null));
    }

    @Test
    public void nameTakesLettersWithAccentsAndJoiners() {
        assertTrue(validateName("João"));
        // Accented letters, apostrophes, hyphens and spaces pass, while digits and a blank name
        // fail.
        assertTrue(validateName("D'Ávila Souza-Lima"));
        assertFalse(validateName("Maria 2"));
        assertFalse(validateName(" "));
    }

    @Test
    public void dateMustBeARealPastDayAsDdMmYyyy() {
        assertTrue(validateDate("15/04/1990"));
        // 2000 is a leap year, being divisible by 400. 1900 is not, being divisible by 100 but not
        // by 400, so its 29 February is refused.
        assertTrue(validateDate("29/02/2000"));
        assertFalse(validateDate("29/02/1900"));
        // April has 30 days; the ISO order is refused; a year such as 2999 is not in the past.
        assertFalse(validateDate("31/04/1990"));
        assertFalse(validateDate("1990-04-15"));
        assertFalse(validateDate("01/01/2999"));
    }

    @Test
    public void phoneNeedsTheAreaCodeAndTenOrElevenDigits() {
        // Punctuation aside, "(11) 98765-4321" has 11 digits and "1140028922" has 10. "98765-4321"
        // lacks the area code, and "(11) 98765-43210" has 12 digits.
        assertTrue(validatePhone("(11) 98765-4321"));
        assertTrue(validatePhone("1140028922"));
        assertFalse(validatePhone("98765-4321"));
        assertFalse(validatePhone("(11) 98765-43210"));
        assertFalse(validatePhone("11 9876a-4321"));
    }
}
