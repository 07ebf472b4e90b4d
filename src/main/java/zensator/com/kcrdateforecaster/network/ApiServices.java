package zensator.com.kcrdateforecaster.network;

/**
 * Values the reminder-mail service asks of its callers.
 */
public class ApiServices {

    // The service's own credential is not part of these sources; any value is taken by the
    // stand-in in stubs/.
    private static final String AUTH_VALUE = "Token kcrdateforecaster";

    public static String getAuthValue() {
        return AUTH_VALUE;
    }
}
