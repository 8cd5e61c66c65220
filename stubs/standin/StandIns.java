/*
 * Starts the loopback stand-ins for the servers the app talks to and can't reach here: the master
 * (MasterServer), a speed-test TCP server on every live row (8-byte big-endian length, then that
 * many bytes) and the usage-log TCP server, which decodes each message with the app's own
 * encoding and keeps it. The MTA stand-in's settings (system properties mta.speakH/mta.speakP)
 * are pointed at the log server, in the encoded form the app reads.
 */
package standin;

import com.calletro.ocvpnaio.ScrambledText;
import com.calletro.ocvpnaio.Shuffler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandIns {
    static MasterServer master;
    static final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    /** Starts everything once per process and gives the master. */
    public static synchronized MasterServer start() throws IOException {
        if (master != null) {
            return master;
        }
        master = new MasterServer();
        master.start();
        JsonObject data = master.data;
        int speedPort = data.get("speedTestServerPort").getAsInt();
        int speedBytes = data.get("speedTestBytes").getAsInt();
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject row = e.getAsJsonObject();
            if (!row.has("down")) {
                accept(new ServerSocket(speedPort, 50, InetAddress.getByName(row.get("hostName").getAsString())), socket -> {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeLong(speedBytes);
                    out.write(new byte[speedBytes]);
                    out.flush();
                    socket.getInputStream().read();
                });
            }
        }
        int logPort = data.get("logPort").getAsInt();
        accept(new ServerSocket(logPort, 50, InetAddress.getByName("127.0.0.1")), socket -> {
            String message = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            logs.add(ScrambledText.decodeText(message));
        });
        System.setProperty("mta.speakH", Shuffler.encodeShuffled("127.0.0.1"));
        System.setProperty("mta.speakP", Shuffler.encodeShuffled(String.valueOf(logPort)));
        return master;
    }

    /** The decoded usage-log messages received so far. */
    public static List<String> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    interface Connection {
        void handle(Socket socket) throws IOException;
    }

    static void accept(ServerSocket server, Connection connection) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket s = socket) {
                            connection.handle(s);
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
