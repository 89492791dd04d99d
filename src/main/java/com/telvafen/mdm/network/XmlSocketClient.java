/*
 * Sends ServerRequest objects to a server over one TLS socket using a binary framed protocol, and
 * returns the parsed XML reply. sendRequest reuses the open socket, or opens one when none is
 * connected, completes the handshake and checks the host name with the default HttpsURLConnection
 * verifier. It writes a fixed header, the token and the XML body, then reads a reply header whose
 * fields it stores on the request. The socket stays open only when the reply sets flag bit 0, and
 * any exception closes it before being rethrown.
 */
package com.telvafen.mdm.network;

import android.content.Context;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.status.ServerRequest;

import xml.ReportBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class XmlSocketClient {

    /**
     * The socket and both streams are set together when a connection opens and cleared together by
     * close.
     */
    private Socket socket = null;
    private DataOutputStream output = null;
    private DataInputStream input = null;
    private Context context;
    private String host;
    private int port;

    public XmlSocketClient(Context context, String host, int port) {
        this.context = context;
        this.host = host;
        this.port = port;
    }

    /**
     * Closes each stream and then the socket, ignoring failures so the later steps still run. It
     * then clears the fields so the next sendRequest reconnects.
     */
    public final void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }

        try {
            input = null;
            output = null;
            socket = null;
        } catch (Exception e) {
        }

    }

    public final synchronized Document sendRequest(ServerRequest request) throws IOException,
            KeyManagementException, NoSuchAlgorithmException, ParserConfigurationException, SAXException {
        // This becomes false only when the reply's flag bit 0 is set.
        boolean closeAfterResponse = true;
        Document document = null;
        ReportBuilder builder = request.buildRequest();
        if (ProtocolLog.isLoggable(12)) {
            ProtocolLog.logWarn("Sending : ", 12);
            ProtocolLog.logInfo("Command     : " + request.getRequestType(), 12);
            ProtocolLog.logInfo("Account     : " + Prefs.getDomain(context), 12);
            ProtocolLog.logInfo("Transaction : " + request.sequence, 12);
            ProtocolLog.logInfo(builder.toText(true), 12);
        }

        byte[] body = builder.toBytes();
        byte[] token;
        // An empty session token falls back to the domain from Prefs, encoded as UTF-8 bytes.
        if (request.sessionToken.equals("")) {
            token = Prefs.getDomain(context).getBytes("UTF-8");
        } else {
            token = request.sessionToken.getBytes("UTF-8");
        }

        // With no token bytes, nothing is sent and no socket is touched: statusCode is set to 29
        // and null is returned.
        if (token != null && token.length != 0) {
            try {
                if (isConnected()) {
                    // On a reused socket, only the read timeout is refreshed to the request's poll
                    // interval.
                    if (socket.getSoTimeout() != request.getPollInterval()) {
                        socket.setSoTimeout(request.getPollInterval());
                    }
                } else {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null arguments give the platform's default key managers, trust managers and
                    // random source.
                    sslContext.init(null, null, null);
                    socket = sslContext.getSocketFactory().createSocket();

                    try {
                        // The poll interval serves as the connect timeout as well as the read
                        // timeout.
                        socket.connect(new InetSocketAddress(host, port), request.getPollInterval());
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            ProtocolLog.logError("Error Connecting: " + e.getMessage());
                        }

                        // Any connect failure becomes an UnknownHostException. The field still
                        // holds the unconnected socket, which the outer catch closes.
                        throw new UnknownHostException("Could not connect to server " + host + ":" + port);
                    }

                    socket.setSoTimeout(request.getPollInterval());
                    SSLSocket sslSocket = (SSLSocket) socket;
                    // The explicit handshake makes the session and its certificates available
                    // before the host name check. A failed check throws, and the outer catch
                    // closes the socket.
                    sslSocket.startHandshake();
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                        throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host);
                    }
                    BufferedOutputStream bufferedOutput = new BufferedOutputStream(socket.getOutputStream());
                    output = new DataOutputStream(bufferedOutput);
                    BufferedInputStream bufferedInput = new BufferedInputStream(socket.getInputStream());
                    input = new DataInputStream(bufferedInput);
                }

                // Header, then the session token and the request body
                int length = token.length + 14 + body.length;
                output.writeShort(13144);
                output.writeShort(2);
                output.writeInt(length);
                output.writeShort(request.getRequestType());
                // write(int) emits only the low byte of the token length, so this field holds 0 to
                // 255.
                output.write(token.length);
                output.writeShort(request.sequence);
                output.write(1);
                output.write(token);
                output.write(body);
                output.flush();
                // The reply must start with the same 13144 and 2 values. On a mismatch, the socket
                // is closed, statusCode is set to 2 and null is returned without reading any
                // further.
                if (input.readShort() != 13144) {
                    close();
                    request.statusCode = 2;
                } else if (input.readShort() != 2) {
                    close();
                    request.statusCode = 2;
                } else {
                    int responseLength = input.readInt();
                    // A reply for a different sequence number is handled the same way as a bad
                    // header.
                    if (input.readShort() != request.sequence) {
                        close();
                        request.statusCode = 2;
                    } else {
                        request.retryDelay = input.readShort();
                        request.priority = input.readInt();
                        request.statusCode = input.readShort();
                        // The reply header takes 20 bytes: 2+2+4+2+2+4+2 for magic, version,
                        // length, sequence, retry delay, priority and status, plus 1 for the
                        // message length and 1 for the flags.
                        int messageLength = input.readUnsignedByte();
                        request.flags = input.readByte();
                        // Flag bit 0 keeps the connection open
                        if ((request.flags & 1) == 1) {
                            closeAfterResponse = false;
                        }

                        byte[] message = new byte[messageLength];
                        input.readFully(message, 0, messageLength);
                        request.errorMessage = new String(message, "UTF-8");
                        // responseLength includes the 20 header bytes and the message. For
                        // example, a length of 150 with a 10-byte message leaves a 120-byte XML
                        // payload.
                        int payloadLength = responseLength - 20 - messageLength;
                        // With no payload, the method returns a null document.
                        if (payloadLength == 0) {
                            if (closeAfterResponse) {
                                close();
                            }

                            ProtocolLog.logPacket(request, responseLength, null);
                        } else {
                            byte[] payload = new byte[payloadLength];
                            input.readFully(payload);
                            // The socket is closed only after the payload has been fully read. If
                            // parsing then throws, the outer catch closes it even when flag bit 0
                            // asked to keep it open.
                            if (closeAfterResponse) {
                                close();
                            }

                            ByteArrayInputStream payloadStream = new ByteArrayInputStream(payload);
                            ProtocolLog.logPacket(request, responseLength, payload);
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            // Entity references are kept as nodes instead of being replaced by
                            // their text.
                            factory.setExpandEntityReferences(false);
                            document = factory.newDocumentBuilder().parse(payloadStream);
                            document.getDocumentElement().normalize();
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, including parse errors and the exceptions thrown above, closes
                // the connection before rethrowing; Java's precise rethrow lets the declared
                // exceptions cover the catch-all.
                close();
                e.printStackTrace();
                ProtocolLog.logError(e.getMessage());
                throw e;
            }
        } else {
            request.statusCode = 29;
        }

        return document;
    }

    public final boolean isConnected() {
        // Socket.isConnected stays true once a connection has been made, so only close() clearing
        // the field makes this false again.
        return socket != null && socket.isConnected();
    }

    @Override
    public final String toString() {
        // Produces text such as Connected : true followed by host:port.
        StringBuilder output = new StringBuilder();
        output = output.append("Connected : ");
        boolean connected = isConnected();
        output = output.append(connected);
        output = output.append(" ");
        output = output.append(host);
        output = output.append(":");
        output = output.append(port);
        return output.toString();
    }

}
