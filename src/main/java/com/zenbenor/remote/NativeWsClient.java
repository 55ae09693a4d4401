/*
 * Keeps one long-lived OkHttp WebSocket to the server, subscribes it to a single machine's events
 * and turns session status, tool-status and activity frames into Listener callbacks. start() opens
 * the socket through connectInternal(). SocketListener callbacks arrive on OkHttp worker threads,
 * use isReplaced() to drop frames from superseded sockets, and post subscribe, heartbeat and
 * message handling to a main-looper Handler. A failure or close schedules a backoff reconnect
 * unless stop() has set closedByUser. stop() shuts down the dispatcher pool, so a later start()
 * rebuilds it.
 */
package com.zenbenor.remote;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常驻 WebSocket 客户端
 *
 * <p>维护与服务器的长连接，订阅目标机器的会话事件，
 * 把等待输入 / 待确认等事件转换为 Native 回调。
 *
 * <p>设计要点：
 * <ul>
 *   <li>使用 OkHttp 提供 WS 连接</li>
 *   <li>自动重连：断开后指数退避（最大 60s）</li>
 *   <li>30s 应用层心跳保活</li>
 *   <li>会话事件在主线程分发</li>
 * </ul>
 */
public class NativeWsClient {
  private static final String TAG = "NativeWsClient";
  private static final long PING_INTERVAL_MS = 30_000L;
  /**
   * Base delay for the backoff; it is doubled at least once, so the first reconnect waits 4s, not
   * 2s.
   */
  private static final long RECONNECT_BASE_DELAY_MS = 2_000L;
  private static final long RECONNECT_MAX_DELAY_MS = 60_000L;

  /** 事件回调 */
  public interface Listener {
    void onPendingConfirm(String sessionId, String sessionName, String toolName);
    void onSessionWaitingInput(String sessionId, String sessionName);
    void onStatusChanged(String status); // open / subscribed / failure:* / closed:*
  }

  private final String wsUrl;
  private final String machineId;
  private final Handler mainHandler;
  private OkHttpClient okHttpClient;
  private final Listener listener;
  /**
   * Session id to display name, filled from session:created and session:title frames on the main
   * thread and read when building callbacks.
   */
  private final Map<String, String> sessionNames;

  private WebSocket webSocket;
  /**
   * Set by stop() and cleared by start(); failure and close handlers check it so that a deliberate
   * stop does not reconnect.
   */
  private boolean closedByUser = false;
  /**
   * Incremented by each scheduleReconnect() and reset to 0 by onOpen, so the backoff grows only
   * across consecutive failed attempts.
   */
  private int reconnectAttempts = 0;
  private Runnable pingRunnable;
  private Runnable reconnectRunnable;

  public NativeWsClient(String wsUrl, String machineId, Map<String, String> sessionNames, Listener listener) {
    this.wsUrl = wsUrl;
    this.machineId = machineId;
    // Copied so that later name updates never write into the caller's map; null gives an empty
    // map.
    this.sessionNames = sessionNames != null ? new HashMap<>(sessionNames) : new HashMap<>();
    this.listener = listener;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.okHttpClient = new OkHttpClient.Builder()
      .readTimeout(0, TimeUnit.MILLISECONDS)   // WS 长连接不需要读超时
      .pingInterval(0, TimeUnit.MILLISECONDS)  // 由应用层心跳保活
      .connectTimeout(15, TimeUnit.SECONDS)
      .build();
  }

  /** 启动连接 */
  public synchronized void start() {
    closedByUser = false;
    // stop() shuts the dispatcher's pool down, so a start after it needs a new dispatcher.
    if (okHttpClient.dispatcher().executorService().isShutdown()) {
      okHttpClient = okHttpClient.newBuilder().dispatcher(new Dispatcher()).build();
    }
    connectInternal();
  }

  /** 停止并关闭连接 */
  public synchronized void stop() {
    closedByUser = true;
    cancelScheduled();
    // The field is cleared before closing. isReplaced() is then false for the old socket, so its
    // final onClosed still reports a status, and closedByUser keeps it from reconnecting.
    WebSocket ws = webSocket;
    webSocket = null;
    if (ws != null) {
      try { ws.close(1000, "client stop"); } catch (Exception ignored) {}
    }
    // 释放 OkHttp 内部线程池
    try { okHttpClient.dispatcher().executorService().shutdown(); } catch (Exception ignored) {}
  }

  private synchronized void connectInternal() {
    // Cancels any pending ping or reconnect and closes the previous socket. Once the field holds
    // the new socket, isReplaced() filters out the old socket's late callbacks.
    cancelScheduled();
    if (webSocket != null) webSocket.close(1000, null);
    Request request = new Request.Builder().url(wsUrl).build();
    Log.i(TAG, "Connecting to " + redactUrl(wsUrl));
    // Returns at once; the handshake runs asynchronously and ends in onOpen or onFailure.
    webSocket = okHttpClient.newWebSocket(request, new SocketListener());
  }

  private synchronized void scheduleReconnect() {
    if (closedByUser) return;
    cancelScheduled();
    reconnectAttempts += 1;
    // The shift is capped at 6 and the delay at 60s: attempt 1 gives 4000ms, 2 gives 8000ms, 3
    // gives 16000ms, 4 gives 32000ms, and 5 or more gives 2000<<5 = 64000ms, which is capped to
    // 60000ms.
    long delay = Math.min(RECONNECT_MAX_DELAY_MS, RECONNECT_BASE_DELAY_MS * (1L << Math.min(reconnectAttempts, 6)));
    Log.i(TAG, "Reconnect in " + delay + "ms (attempt " + reconnectAttempts + ")");
    // Runs on the main thread after the delay. connectInternal is synchronized with start/stop, so
    // the runnable cannot interleave with them.
    reconnectRunnable = this::connectInternal;
    mainHandler.postDelayed(reconnectRunnable, delay);
  }

  /**
   * Called on the main thread after each open. cancelPing() first ensures only one self-reposting
   * heartbeat chain exists.
   */
  private void schedulePing() {
    cancelPing();
    pingRunnable = new Runnable() {
      @Override
      public void run() {
        WebSocket ws = webSocket;
        // With no socket the runnable returns before reposting, which ends the chain.
        if (ws == null) return;
        try {
          JSONObject ping = new JSONObject();
          ping.put("relay", "ping");
          ping.put("ts", System.currentTimeMillis());
          ws.send(ping.toString());
        } catch (JSONException e) {
          Log.w(TAG, "Failed to build ping frame", e);
        }
        // Reposts itself even when building the frame failed; only cancelPing() or a null socket
        // stops the heartbeat.
        mainHandler.postDelayed(this, PING_INTERVAL_MS);
      }
    };
    mainHandler.postDelayed(pingRunnable, PING_INTERVAL_MS);
  }

  private void cancelPing() {
    if (pingRunnable != null) {
      mainHandler.removeCallbacks(pingRunnable);
      pingRunnable = null;
    }
  }

  private void cancelReconnect() {
    if (reconnectRunnable != null) {
      mainHandler.removeCallbacks(reconnectRunnable);
      reconnectRunnable = null;
    }
  }

  /**
   * Used by stop, connectInternal and scheduleReconnect so that no stale timer fires against a new
   * or closed socket.
   */
  private void cancelScheduled() {
    cancelPing();
    cancelReconnect();
  }

  /** 发送订阅消息，订阅机器级事件 */
  private void sendSubscribe() {
    WebSocket ws = webSocket;
    if (ws == null) return;
    try {
      JSONObject envelope = new JSONObject();
      envelope.put("relay", "client:subscribe-machine");
      envelope.put("ts", System.currentTimeMillis());
      JSONObject payload = new JSONObject();
      payload.put("machineId", machineId);
      envelope.put("payload", payload);
      // "subscribed" is reported as soon as the frame is handed to send, without waiting for any
      // reply from the server.
      ws.send(envelope.toString());
      Log.i(TAG, "Subscribed machine: " + machineId);
      notifyStatus("subscribed");
    } catch (JSONException e) {
      Log.w(TAG, "Failed to build subscribe frame", e);
    }
  }

  private void notifyStatus(String status) {
    // Listener exceptions are swallowed so that a faulty status handler cannot break socket
    // callbacks or the reconnect path.
    try { listener.onStatusChanged(status); } catch (Exception ignored) {}
  }

  /**
   * 处理来自服务端的内层消息（已解开 relay 包装）
   *
   * 仅处理当前 Native 层关心的事件类型，其余事件忽略
   */
  private void handleInnerMessage(String type, JSONObject payload) {
    // Runs on the main thread. Exceptions from the session callbacks below are caught and logged
    // by the outer catch rather than propagated.
    if (payload == null) return;

    try {
      switch (type) {
        case "session:status": {
          // waiting_input 状态视为会话等待输入
          String sessionId = payload.optString("sessionId", "");
          String status = payload.optString("status", "");
          // Any status other than waiting_input, or a frame without sessionId, is ignored.
          if (!sessionId.isEmpty() && "waiting_input".equals(status)) {
            listener.onSessionWaitingInput(sessionId, resolveSessionName(sessionId));
          }
          break;
        }
        case "session:tool-status": {
          String sessionId = payload.optString("sessionId", "");
          JSONObject toolStatus = payload.optJSONObject("toolStatus");
          if (sessionId.isEmpty() || toolStatus == null) break;
          String toolStatusType = toolStatus.optString("type", "");
          // type=pending_confirmation 或 needsConfirmation=true 均视为待确认
          boolean needsConfirm = toolStatus.optBoolean("needsConfirmation", false);
          // Either signal suffices; for example {"type":"running","needsConfirmation":true} still
          // fires onPendingConfirm.
          if ("pending_confirmation".equals(toolStatusType) || needsConfirm) {
            // The tool name falls back from toolName to name and then to a fixed label, so it is
            // never empty.
            String toolName = firstNonEmpty(
              toolStatus.optString("toolName", ""),
              toolStatus.optString("name", ""),
              "权限请求"
            );
            listener.onPendingConfirm(sessionId, resolveSessionName(sessionId), toolName);
          }
          break;
        }
        case "session:activity": {
          String sessionId = payload.optString("sessionId", "");
          JSONObject event = payload.optJSONObject("event");
          if (sessionId.isEmpty() || event == null) break;
          String evType = event.optString("type", "");
          if ("waiting_confirmation".equals(evType)) {
            JSONObject metadata = event.optJSONObject("metadata");
            String toolName = metadata != null
              ? firstNonEmpty(metadata.optString("toolName", ""), "权限请求")
              : "权限请求";
            listener.onPendingConfirm(sessionId, resolveSessionName(sessionId), toolName);
          } else if ("waiting_ask_question".equals(evType)) {
            // Question prompts are reported through the confirm callback with the fixed tool name
            // AskUserQuestion.
            listener.onPendingConfirm(sessionId, resolveSessionName(sessionId), "AskUserQuestion");
          }
          break;
        }
        case "session:created": {
          // Creation frames carry the id under "id", whereas title frames use "sessionId".
          String sessionId = payload.optString("id", "");
          String name = payload.optString("name", "");
          if (!sessionId.isEmpty() && !name.isEmpty()) {
            sessionNames.put(sessionId, name);
          }
          break;
        }
        case "session:title": {
          String sessionId = payload.optString("sessionId", "");
          String name = payload.optString("name", "");
          if (!sessionId.isEmpty() && !name.isEmpty()) {
            sessionNames.put(sessionId, name);
          }
          break;
        }
        default:
          // 其它事件忽略
          break;
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to handle message type=" + type, e);
    }
  }

  private String resolveSessionName(String sessionId) {
    String name = sessionNames.get(sessionId);
    // Unknown or empty names become a fixed placeholder, so callbacks never receive null.
    return (name != null && !name.isEmpty()) ? name : "未知会话";
  }

  private static String firstNonEmpty(String... values) {
    for (String v : values) {
      if (v != null && !v.isEmpty()) return v;
    }
    // Returns "" only if every value is null or empty; the callers here always pass a non-empty
    // last value.
    return "";
  }

  /** A socket that connectInternal() has replaced reports nothing more. */
  private synchronized boolean isReplaced(WebSocket ws) {
    // Only a different non-null current socket counts as replaced. While the field is null, for
    // example after stop(), callbacks are still processed.
    return webSocket != null && webSocket != ws;
  }

  private static String redactUrl(String url) {
    // 日志中隐藏 token，避免泄漏
    return url.replaceAll("token=[^&]+", "token=***");
  }

  private final class SocketListener extends WebSocketListener {
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      if (isReplaced(webSocket)) return;
      Log.i(TAG, "WS open");
      // Resetting here makes the next failure after a successful open start again at the 4s delay.
      reconnectAttempts = 0;
      notifyStatus("open");
      // 切到主线程发订阅（OkHttp 回调本身在工作线程）
      mainHandler.post(() -> {
        sendSubscribe();
        schedulePing();
      });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      if (isReplaced(webSocket)) return;
      try {
        JSONObject obj = new JSONObject(text);
        // 消息可能包装为 { relay, ts, inner: { type, payload } }，
        // 也可能直接 { type, payload }，这里两种都兼容
        String type;
        JSONObject payload;
        // A frame is treated as wrapped only when it has both relay and ts. Heartbeat pongs and
        // wrappers without an inner object are dropped.
        if (obj.has("relay") && obj.has("ts")) {
          String relay = obj.optString("relay", "");
          if ("pong".equals(relay)) return;
          JSONObject inner = obj.optJSONObject("inner");
          if (inner == null) return;
          type = inner.optString("type", "");
          payload = inner.optJSONObject("payload");
        } else {
          type = obj.optString("type", "");
          payload = obj.optJSONObject("payload");
        }
        if (!type.isEmpty()) {
          // Handling moves to the main thread, so sessionNames and the session callbacks are
          // touched from only that thread.
          mainHandler.post(() -> handleInnerMessage(type, payload));
        }
      } catch (JSONException e) {
        Log.w(TAG, "Malformed JSON frame", e);
      }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
      // 二进制帧忽略
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      if (isReplaced(webSocket)) return;
      Log.w(TAG, "WS failure: " + t.getMessage());
      // The heartbeat stops at once; a new one starts only after the next onOpen.
      cancelPing();
      notifyStatus("failure:" + t.getClass().getSimpleName());
      if (!closedByUser) scheduleReconnect();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      Log.i(TAG, "WS closing code=" + code + " reason=" + reason);
      // Answers the server's close with 1000 to complete the close handshake, after which onClosed
      // follows.
      try { webSocket.close(1000, null); } catch (Exception ignored) {}
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
      if (isReplaced(webSocket)) return;
      Log.i(TAG, "WS closed code=" + code + " reason=" + reason);
      cancelPing();
      notifyStatus("closed:" + code);
      // A close not caused by stop(), including a normal server-initiated one, is retried with
      // backoff just as a failure is.
      if (!closedByUser) scheduleReconnect();
    }
  }
}
