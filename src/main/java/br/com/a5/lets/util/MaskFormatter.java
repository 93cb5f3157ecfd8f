package br.com.a5.lets.util;

/**
 * Puts the digits of a value into a mask such as "#####-###": each '#' takes the next digit and
 * any other mask character is copied as it is. Non-digits in the value are skipped, so
 * "12345-678" and "12345678" both give "12345-678"; the text ends where the digits run out.
 */
public class MaskFormatter {

    private final String mask;

    public MaskFormatter(String mask) {
        this.mask = mask;
    }

    public String valueToString(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char c = mask.charAt(i);
            text.append(c == '#' ? digits.charAt(next++) : c);
        }
        return text.toString();
    }
}
