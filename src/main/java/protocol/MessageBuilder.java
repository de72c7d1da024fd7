/*
 * Every request is one string made by the shared helper, which appends each field after a '|' in
 * the order the public method passes them. Only the status request joins a list before that.
 */
package protocol;

import android.text.TextUtils;

/**
 * Builds the request lines of the money server: the request name, then its fields, separated by
 * '|'; the transaction ids of a status request are separated by ','.
 */
public class MessageBuilder {

    /**
     * StringBuilder.append(Object) writes each field as String.valueOf does, so an int becomes its
     * digits and a null field becomes the text "null". With no fields the result is just the
     * request name.
     */
    private static String build(String request, Object... fields) {
        StringBuilder message = new StringBuilder(request);
        for (Object field : fields)
            message.append('|').append(field);
        return message.toString();
    }

    public static String buildBankListRequest(String username, String password) {
        // For example ("1001", "secret") gives "BANK_LIST|1001|secret".
        return build("BANK_LIST", username, password);
    }

    public static String buildServiceTypeRequest(String username, String password, String sessionId,
                                                 String serviceTypeId) {
        return build("SERVICE_TYPE", username, password, sessionId, serviceTypeId);
    }

    public static String buildAmountRequest(String username, String password, String sessionId,
                                            String serviceTypeId, String transactionType, String accountType,
                                            String amount, String notificationNumber) {
        return build("AMOUNT", username, password, sessionId, serviceTypeId, transactionType, accountType,
                amount, notificationNumber);
    }

    public static String buildTransferRequest(String host, int port, String requestCode, String countryCode,
                                              String transactionType, String accountType,
                                              String transactionNumber, String amount,
                                              String notificationNumber) {
        // Unlike the other requests this one carries a host and port where the others carry
        // credentials; the int port is appended as its digits.
        return build("TRANSFER", host, port, requestCode, countryCode, transactionType, accountType,
                transactionNumber, amount, notificationNumber);
    }

    public static String buildStatusRequest(String username, String password, String sessionId,
                                            String[] transactionIds) {
        // Ids {"a1", "a2"} give "STATUS|u|p|s|a1,a2"; an empty array leaves an empty last field,
        // "STATUS|u|p|s|".
        return build("STATUS", username, password, sessionId, TextUtils.join(",", transactionIds));
    }
}
