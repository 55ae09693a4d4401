// Stand-in for the relay server, which can't be had here: a WebSocket relay on 127.0.0.1 for running the
// app by hand (see README). It subscribes clients to machines, answers pings, and sends each event line
// typed on standard input to that machine's subscribers.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Relay {
  public static void main(String[] args) throws Exception {
    Map<WebSocket, String> subscribers = new ConcurrentHashMap<>();
    MockWebServer server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
          @Override
          public void onMessage(WebSocket webSocket, String text) {
            System.out.println("received " + text);
            try {
              JSONObject frame = new JSONObject(text);
              String relay = frame.optString("relay");
              if (relay.equals("client:subscribe-machine")) {
                subscribers.put(webSocket, frame.getJSONObject("payload").getString("machineId"));
              } else if (relay.equals("ping")) {
                webSocket.send(new JSONObject().put("relay", "pong").put("ts", System.currentTimeMillis()).toString());
              }
            } catch (JSONException e) {
              System.out.println("malformed frame: " + e.getMessage());
            }
          }

          @Override
          public void onClosing(WebSocket webSocket, int code, String reason) {
            subscribers.remove(webSocket);
            webSocket.close(1000, null);
          }

          @Override
          public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            subscribers.remove(webSocket);
          }
        });
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
    System.out.println("relay on ws://127.0.0.1:" + server.getPort() + "/ws; type event lines");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      try {
        JSONObject event = new JSONObject(line);
        String machineId = event.getString("machineId");
        JSONObject inner = new JSONObject().put("type", event.getString("type")).put("payload", event.optJSONObject("payload"));
        String frame = new JSONObject().put("relay", "event").put("ts", System.currentTimeMillis()).put("inner", inner).toString();
        int sent = 0;
        for (Map.Entry<WebSocket, String> subscriber : subscribers.entrySet()) {
          if (machineId.equals(subscriber.getValue()) && subscriber.getKey().send(frame)) sent++;
        }
        System.out.println("sent " + frame + " to " + sent + " client(s)");
      } catch (JSONException e) {
        System.out.println("not an event line: " + e.getMessage());
      }
    }
    server.shutdown();
  }
}
