package br.com.a5.lets.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks of the text typed in the account forms. Each check returns false, and never throws, on
 * bad, null or empty text.
 */
public final class FieldValidator {

    private FieldValidator() {
    }

    public static boolean validateEmail(String email) {
        return email != null && email.matches("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    }

    /**
     * A CPF of 11 digits, plain or punctuated as 000.000.000-00, whose two last digits are its check
     * digits. Numbers of one repeated digit pass the check but are not valid CPFs.
     */
    public static boolean validateCpf(String cpf) {
        if (cpf == null || !cpf.matches("\\d{3}\\.?\\d{3}\\.?\\d{3}-?\\d{2}")) {
            return false;
        }
        String digits = cpf.replaceAll("\\D", "");
        return !digits.matches("(\\d)\\1{10}")
                && checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    /**
     * The check digit of the first length digits: weights length+1 down to 2, then the sum times 10
     * modulo 11, where 10 counts as 0.
     */
    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        return sum * 10 % 11 % 10;
    }

    /**
     * At least 6 characters, as R.string.invalid_password_message says.
     */
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= 6;
    }

    /**
     * Letters, with spaces, dots, apostrophes and hyphens between them.
     */
    public static boolean validateName(String name) {
        return name != null && name.trim().matches("\\p{L}[\\p{L} .'-]*");
    }

    /**
     * A real date written as dd/MM/yyyy, not later than now.
     */
    public static boolean validateDate(String date) {
        if (date == null || !date.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        format.setLenient(false);
        try {
            return !format.parse(date).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * A Brazilian phone with its DDD: 10 or 11 digits once spaces, parentheses, dots and hyphens
     * are left out, e.g. "(11) 98765-4321".
     */
    public static boolean validatePhone(String phone) {
        return phone != null && phone.matches("[\\d ().-]+") && phone.replaceAll("\\D", "").matches("\\d{10,11}");
    }
}
