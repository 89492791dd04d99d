package com.telvafen.mdm.bridge.http;

import com.telvafen.mdm.bridge.ServerService;
import com.telvafen.mdm.bridge.dispatch.AbstractDispatcher;
import com.telvafen.mdm.bridge.dispatch.AuthenticationDispatcher;
import com.telvafen.mdm.bridge.dispatch.ContactsTelephonyHandler;
import com.telvafen.mdm.bridge.dispatch.NotFoundHandler;
import com.telvafen.mdm.bridge.dispatch.PersonalFileHandler;
import com.telvafen.mdm.bridge.dispatch.PhoneLogDispatcher;
import com.telvafen.mdm.bridge.helpers.Session;
import com.telvafen.mdm.bridge.web.Cookie;
import com.telvafen.mdm.bridge.web.HttpExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bridge's web server: each connection is served by a ClientHttpConnection, and each request goes
 * through the dispatchers in turn (login first, then contacts and telephony, SMS and call log, files) until one
 * handles it; NotFoundHandler answers the rest.
 */
public final class HttpServer implements Runnable {
    private static final String SESSION_COOKIE = "MDMSESSION";
    public final int port;
    private final ServerService service;
    private final ServerSocket serverSocket;
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
    private final AbstractDispatcher[] dispatchers;

    public HttpServer(ServerService service, int port) throws IOException {
        this.service = service;
        this.serverSocket = new ServerSocket(port);
        this.port = serverSocket.getLocalPort();
        dispatchers = new AbstractDispatcher[] { new AuthenticationDispatcher(), new ContactsTelephonyHandler(),
                new PhoneLogDispatcher(), new PersonalFileHandler(), new NotFoundHandler() };
        for (AbstractDispatcher dispatcher : dispatchers) {
            dispatcher.context = service;
        }
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                connections.add(socket);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            new ClientHttpConnection(socket, HttpServer.this).serve();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            connections.remove(socket);
                        }
                    }
                }).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Gives the exchange its session (a cookie names it) and its parameters, then dispatches it. */
    final void handle(HttpExchange exchange) {
        HttpRequest request = (HttpRequest) exchange.getRequest();
        request.params.putAll(request.queryString);
        request.params.putAll(request.body);
        Cookie cookie = request.cookies.get(SESSION_COOKIE);
        Session session = service.sessionStore.get(cookie == null ? null : cookie.value);
        if (cookie == null || !session.sessionId.equals(cookie.value)) {
            Cookie set = new Cookie();
            set.name = SESSION_COOKIE;
            set.value = session.sessionId;
            set.path = "/";
            exchange.getResponse().cookies.put(set.name, set);
        }
        exchange.sessionId = session.sessionId;
        exchange.exchangeState.session = session;
        for (AbstractDispatcher dispatcher : dispatchers) {
            if (dispatcher.handle(exchange)) {
                return;
            }
        }
    }

    /** Closes the browsers' open connections. */
    public final void closeConnections() {
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public final void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        closeConnections();
        for (AbstractDispatcher dispatcher : dispatchers) {
            dispatcher.release();
        }
    }
}
