/*
 * Runs a loopback Diameter capabilities exchange over SCTP in one process. A listener on port 3868
 * hands each incoming CER to the acceptor, which sends it back with its flags cleared as the
 * answer. A client connection to the same port sends a bare CER header, and messages it receives
 * are added to a queue that the main thread polls. The main thread then prints the answer and the
 * version strings, closes both ends and joins them.
 */
package com.ericsson.pps.diameter.rfcapi.example;

import com.ericsson.pps.diameter.rfcapi.base.DiameterStack;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.AbstractConnection;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp.SctpConnection;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp.SctpListener;
import com.ericsson.pps.diameter.rfcapi.base.impl.connection.sctp.Version;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.PeerAcceptor;
import com.ericsson.pps.diameter.rfcapi.base.impl.peer.PeerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part, as a Diameter stack plays it: a listener whose acceptor answers each CER, and
 * a client connection that sends one.
 */
public class SctpExample {
    public static void main(String[] args) throws Exception {
        DiameterStack stack = new DiameterStack();
        InetAddress localhost = InetAddress.getLoopbackAddress();
        PeerAcceptor acceptor = new PeerAcceptor() {
            public void cerReceived(AbstractConnection connection, byte[] cer) {
                System.out.println("Listener: CER of " + cer.length + " bytes from " + connection.getRemoteAddress());
                // Cloning leaves the received CER unchanged, and the answer reuses its header, so
                // the length of 20 and command code 257 carry over; zeroing byte 4 clears every
                // flag, not only 0x80.
                byte[] cea = cer.clone();
                cea[4] = 0; // an answer: the request bit cleared
                try {
                    connection.sendMessage(cea);
                } catch (IOException e) {
                    // A failed send closes the connection instead of passing the error on.
                    connection.close();
                }
            }

            public void listenerDisconnected(PeerListener listener) {
            }
        };
        SctpListener listener = new SctpListener(stack, 3868, new ArrayList<>(List.of(localhost)), 32, 32, 8, 60000, 3000, 60000, 1000, 10, 60000, 30000, 5, -1, -1, acceptor);
        listener.start();

        BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        // Port 3868 must match the listener's. Received messages go to answers::add, so the main
        // thread waits on the queue rather than inside a callback.
        SctpConnection client = new SctpConnection(stack, localhost, 3868, answers::add);
        client.start();
        // A 20-byte Diameter header: version 1, length 20, request bit, command code 257.
        client.sendMessage(new byte[] { 1, 0, 0, 20, (byte) 0x80, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        // Waits at most five seconds; on timeout, poll returns null.
        byte[] cea = answers.poll(5, TimeUnit.SECONDS);
        System.out.println("Client: answer of " + cea.length + " bytes from " + client.getHostName() + ":" + client.getRemotePort() + ", flags " + cea[4]);
        System.out.println("Package " + Version.getCSDKPackageVersion() + ", " + Version.getSctpVersion());

        client.close();
        listener.close();
        client.join();
        listener.join();
    }
}
