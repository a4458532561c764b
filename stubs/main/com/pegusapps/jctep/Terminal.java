// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. A connected terminal: C-TEP requests go to it one at a time, as
// text lines over its socket, and each answer line comes back to the sender on the terminal's own thread.
package com.pegusapps.jctep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Terminal {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;
    private final ExecutorService exchanges = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "jctep-terminal");
        thread.setDaemon(true);
        return thread;
    });

    Terminal(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = socket.getOutputStream();
    }

    void greet() throws IOException {
        writeLine("HELLO");
    }

    /** What a request's sender is told: the terminal's answer line, or why there is none. */
    public interface Answer {
        void onAnswer(String line);

        void onError(Exception error);
    }

    /** Sends one request line and hands the terminal's answer line on. */
    public void exchange(String request, Answer answer) {
        exchanges.execute(() -> {
            try {
                writeLine(request);
                String line = in.readLine();
                if (line == null) {
                    throw new IOException("terminal closed the connection");
                }
                answer.onAnswer(line);
            } catch (IOException e) {
                answer.onError(e);
            }
        });
    }

    private synchronized void writeLine(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    void close() {
        exchanges.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
