package tvstub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A TCP port of the TV on 127.0.0.1: accepts phones and serves each on a thread of its own. */
abstract class TcpChannel implements Runnable {

    final TvStandIn tv;
    private final int port;
    private final String name;
    private ServerSocket server;
    final List<Socket> sockets = new ArrayList<Socket>();

    TcpChannel(TvStandIn tv, int port, String name) {
        this.tv = tv;
        this.port = port;
        this.name = name;
    }

    void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(TvStandIn.HOST, port));
        Thread t = new Thread(this, name);
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (sockets) {
                    sockets.add(s);
                }
                Thread t = new Thread(() -> {
                    try {
                        serve(s);
                    } finally {
                        synchronized (sockets) {
                            sockets.remove(s);
                        }
                        try {
                            s.close();
                        } catch (IOException e) {
                        }
                    }
                }, name + "-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Serves one phone until it goes away; the connection is then dropped and closed. */
    abstract void serve(Socket s);
}
