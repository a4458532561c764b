// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. Makes the C-TEP TCP/IP service: it listens on the port given
// (on this machine's loopback address), and each terminal that connects becomes a Terminal handed to
// the listener, which is then greeted with a HELLO line.
package com.pegusapps.jctep;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static Service createTcpIpService(int port, ServiceListener listener) {
        return new TcpIpService(port, listener);
    }

    private static final class TcpIpService implements Service {
        private final int port;
        private final ServiceListener listener;
        private final List<Terminal> terminals = new CopyOnWriteArrayList<>();
        private volatile ServerSocket serverSocket;

        TcpIpService(int port, ServiceListener listener) {
            this.port = port;
            this.listener = listener;
        }

        @Override
        public void startService() {
            try {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                serverSocket = server;
            } catch (IOException e) {
                throw new IllegalStateException("C-TEP service cannot listen on port " + port, e);
            }
            Thread thread = new Thread(this::acceptTerminals, "jctep-service-" + port);
            thread.setDaemon(true);
            thread.start();
        }

        private void acceptTerminals() {
            ServerSocket server = serverSocket;
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Terminal terminal = new Terminal(socket);
                    terminals.add(terminal);
                    listener.onTerminalAdded(terminal);
                    terminal.greet();
                } catch (IOException e) {
                    return; // closed by stopService
                }
            }
        }

        @Override
        public void stopService() {
            ServerSocket server = serverSocket;
            if (server == null) {
                return;
            }
            try {
                server.close();
            } catch (IOException ignored) {
            }
            for (Terminal terminal : terminals) {
                terminal.close();
            }
            terminals.clear();
        }
    }
}
