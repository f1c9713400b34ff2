package team.uplink.app.model.helper;

public class NumbersHelper {

    /**
     * False for text that is no whole number.
     */
    public static boolean isNegativeNumber(String value) {
        try {
            return Long.parseLong(value) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
