package com.elvalio.itelmobiledialer.mobilemoney;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import logging.AppLogger;
import protocol.MessageBuilder;

/**
 * Writes requests to the money server, one line each.
 */
final class RequestSender {
    /** The session the server gave with its country list. */
    static String sessionId = "";
    /** The server's code of the priced transfer, from its amount reply. */
    static String requestCode = "";

    static void send(Socket socket, String message) {
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (out) {
                out.write((message + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException e) {
            AppLogger.warn(e);
        }
    }

    /** Logs in with the dialer account; the server answers with its country list. */
    static void requestBankList(Socket socket, String username, String password) {
        send(socket, MessageBuilder.buildBankListRequest(username, password));
    }
}
