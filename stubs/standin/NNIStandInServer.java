// Stand-in for the NNI lookup and push servers, which can't be had: two TCP servers on loopback
// with the client's framing (a 4-byte big-endian length, then the JSON packet's UTF-8 text). The
// lookup server answers a lookup with the push server's address and closes; the push server keeps
// the client's connection, answers each request with a "response" packet carrying it, and pushes
// the packets a run gives it. Every packet received is kept.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NNIStandInServer {
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final ServerSocket lookup;
    private final ServerSocket push;
    private volatile Socket client;

    public NNIStandInServer() throws IOException {
        lookup = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        push = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        accept(lookup, true);
        accept(push, false);
    }

    /** The lookup server, as the client's setting takes it: "localhost:port". */
    public String lookupHost() {
        return "localhost:" + lookup.getLocalPort();
    }

    /** Sends a packet to the client connected to the push server. */
    public void push(JSONObject packet) throws IOException {
        write(new DataOutputStream(client.getOutputStream()), packet);
    }

    public void stop() throws IOException {
        lookup.close();
        push.close();
        if (client != null) {
            client.close();
        }
    }

    private void accept(final ServerSocket server, final boolean isLookup) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket, isLookup), "nni-stand-in-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "nni-stand-in-" + (isLookup ? "lookup" : "push"));
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket, boolean isLookup) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                JSONObject packet = new JSONObject(new String(body, StandardCharsets.UTF_8));
                received.add(packet);
                if (isLookup) {
                    write(out, new JSONObject().put("type", "lookup").put("host", "localhost").put("port", push.getLocalPort()));
                    return;
                } else if ("connect".equals(packet.optString("type"))) {
                    client = s;
                } else {
                    write(out, new JSONObject().put("type", "response").put("request", packet));
                }
            }
        } catch (IOException | JSONException e) {
            // the connection ended
        }
    }

    private static synchronized void write(DataOutputStream out, JSONObject packet) throws IOException {
        byte[] body = packet.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }
}
