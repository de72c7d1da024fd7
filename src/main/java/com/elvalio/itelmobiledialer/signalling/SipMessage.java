package com.elvalio.itelmobiledialer.signalling;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SIP message (RFC 3261): the start line, the header fields in their order and the body.
 * Requests and responses are built with header(name, value) and written with toString().
 */
public class SipMessage {

    public final String startLine;
    private final Map<String, String> headers = new LinkedHashMap<>();
    public String body = "";

    public SipMessage(String startLine) {
        this.startLine = startLine;
    }

    /** Adds a header field; a repeated one joins the earlier values, comma-separated. */
    public SipMessage header(String name, String value) {
        headers.merge(name, value, (first, next) -> first + ", " + next);
        return this;
    }

    /** Sets a header field, in place of its value if it has one. */
    public SipMessage set(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** The value of the header field, whatever the case of its name; null when there is none. */
    public String header(String name) {
        for (Map.Entry<String, String> field : headers.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    public boolean isResponse() {
        return startLine.startsWith("SIP/2.0 ");
    }

    public int status() {
        return Integer.parseInt(startLine.split(" ")[1]);
    }

    /** The method of a request, or of the request a response answers. */
    public String method() {
        return isResponse() ? header("CSeq").split(" ")[1] : startLine.split(" ")[0];
    }

    /** A response to this request, with the fields RFC 3261 8.2.6.2 copies from it. */
    public SipMessage response(int status, String reason) {
        return new SipMessage("SIP/2.0 " + status + " " + reason).header("Via", header("Via"))
                .header("From", header("From")).header("To", header("To"))
                .header("Call-ID", header("Call-ID")).header("CSeq", header("CSeq"));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(startLine).append("\r\n");
        for (Map.Entry<String, String> field : headers.entrySet()) {
            text.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
        }
        return text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
                .append("\r\n\r\n").append(body).toString();
    }

    /** The next message on the stream, or null at its end. Blank keep-alive lines are skipped. */
    static SipMessage read(DataInputStream in) throws IOException {
        String line;
        do {
            line = in.readLine();
        } while (line != null && line.isEmpty());
        if (line == null) {
            return null;
        }
        SipMessage message = new SipMessage(line);
        int length = 0;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else {
                message.header(name, value);
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        message.body = new String(body, StandardCharsets.UTF_8);
        return message;
    }
}
