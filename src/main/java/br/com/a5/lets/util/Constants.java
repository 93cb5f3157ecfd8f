package br.com.a5.lets.util;

/**
 * Request codes for startActivityForResult. Callers pass shortValue(), so each stays within
 * 1..32767 (where the short and int forms agree) and apart from the other codes in use (9000,
 * 10007, 10009, 19928, card.io's 10 and Facebook's 64206).
 */
public final class Constants {

    public static final Integer SETTINGS_REQUEST_CODE = 1001;
    public static final Integer REQUEST_CODE_FILTER = 1002;
    public static final Integer REQUEST_CODE_ADDRESS = 1003;

    private Constants() {
    }
}
