package com.elvalio.itelmobiledialer.signalling;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callinfo.SignalQuality;

/**
 * The media of one call: RTP (RFC 3550) over UDP, PCMU (payload type 0) in 20 ms frames, as the
 * SDP (RFC 4566) of each end describes it. A timer sends what AudioDevice captures; a reader
 * thread plays what arrives and counts it for SignalQuality, a gap in its sequence numbers as
 * missing packets. close() ends both.
 */
class RtpSession implements Runnable {

    private final DatagramSocket socket;
    final AudioDevice audio = new AudioDevice();
    private final int ssrc = new Random().nextInt();
    private InetSocketAddress remote;
    private Timer sender;
    private int sequence;
    /** Sequence number of the latest packet that arrived; -1 before the first. */
    private int lastSequence = -1;

    RtpSession() {
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This end's SDP: audio to host at this session's port. */
    String describe(String host) {
        return "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio "
                + socket.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    /** Starts the media to the address and port of the far end's SDP. */
    void start(String sdp) {
        Matcher host = Pattern.compile("c=IN IP\\d (\\S+)").matcher(sdp);
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(sdp);
        host.find();
        port.find();
        remote = new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
        new Thread(this, "RTP receiver").start();
        sender = new Timer("RTP sender");
        sender.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                send();
            }
        }, 0, 20);
    }

    void close() {
        if (sender != null) {
            sender.cancel();
        }
        socket.close();
    }

    /** Version 2, payload type 0, sequence number, timestamp in samples, source id, frame. */
    private void send() {
        byte[] frame = audio.capture();
        ByteBuffer packet = ByteBuffer.allocate(12 + frame.length).put((byte) 0x80).put((byte) 0)
                .putShort((short) sequence).putInt(sequence * frame.length).putInt(ssrc).put(frame);
        sequence++;
        try {
            socket.send(new DatagramPacket(packet.array(), packet.capacity(), remote));
        } catch (IOException e) {
            // close() came first.
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                packet.setLength(buffer.length);
                socket.receive(packet);
                int number = ByteBuffer.wrap(buffer).getShort(2) & 0xFFFF;
                int gap = lastSequence < 0 ? 0 : (number - lastSequence - 1) & 0xFFFF;
                // A late packet (a step back) counts as received and leaves the gaps as they are.
                if (gap < 0x8000) {
                    SignalQuality.packetsMissing(gap);
                    lastSequence = number;
                }
                SignalQuality.packetReceived();
                audio.play(buffer, 12, packet.getLength() - 12);
            }
        } catch (IOException e) {
            // close() ended the call's media.
        }
    }
}
