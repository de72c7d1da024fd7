package com.elvalio.itelmobiledialer.signalling;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import logging.AppLogger;

/**
 * The TCP connection to the operator's switch. Messages go out through send() from any thread;
 * one reader thread hands each message that comes in to the listener, requests and responses
 * apart, and tells it when the connection is gone.
 */
public class SipConnection implements Runnable {

    public interface Listener {
        void onRequest(SipConnection connection, SipMessage request);

        void onResponse(SipConnection connection, SipMessage response);

        void onClosed(SipConnection connection);
    }

    private final Socket socket = new Socket();
    private final DataInputStream in;
    private final OutputStream out;
    private final Listener listener;

    public SipConnection(String host, int port, Listener listener) throws IOException {
        this.listener = listener;
        socket.connect(new InetSocketAddress(host, port), 10000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        new Thread(this, "SIP reader").start();
    }

    public synchronized void send(SipMessage message) throws IOException {
        out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** This end's address as host:port, for Via and Contact. */
    public String localAddress() {
        String host = localHost();
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + socket.getLocalPort();
    }

    /** This end's IP address, for the call's media. */
    public String localHost() {
        return socket.getLocalAddress().getHostAddress();
    }

    /** Closes the socket, which ends the reader. */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            AppLogger.warn(e);
        }
    }

    @Override
    public void run() {
        try {
            SipMessage message;
            while ((message = SipMessage.read(in)) != null) {
                if (message.isResponse()) {
                    listener.onResponse(this, message);
                } else {
                    listener.onRequest(this, message);
                }
            }
        } catch (IOException e) {
            AppLogger.log("Switch connection ended: " + e);
        } finally {
            close();
            listener.onClosed(this);
        }
    }
}
