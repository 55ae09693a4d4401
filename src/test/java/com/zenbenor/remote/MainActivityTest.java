package com.zenbenor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app's jobs, run through MainActivity against a MockWebServer relay on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final MockWebServer server = new MockWebServer();
  private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
  private final List<String> statuses = new ArrayList<>();
  private volatile WebSocket relay;
  private ActivityController<MainActivity> controller;
  private ShadowNotificationManager notifications;
  private long subscribedAt;

  @After
  public void tearDown() throws Exception {
    if (controller != null && !controller.get().isDestroyed()) controller.destroy();
    server.shutdown();
  }

  @Test
  public void startWithoutExtrasOpensScreenAndConnectsNowhere() throws Exception {
    server.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle().toString());
    assertEquals("", ((TextView) activity.findViewById(android.R.id.text1)).getText().toString());
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    assertEquals(activity.getString(R.string.app_name), manager.getNotificationChannels().get(0).getName());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
      shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    idle(Duration.ofSeconds(60));
    LockSupport.parkNanos(200_000_000L);
    assertEquals(0, server.getRequestCount());
  }

  @Test
  public void startSubscribesTheMachineAndShowsEachStatus() throws Exception {
    JSONObject subscribe = launchSubscribed();
    assertEquals("/ws", server.takeRequest().getPath());
    assertEquals("m1", subscribe.getJSONObject("payload").getString("machineId"));
    assertTrue(subscribe.getLong("ts") > 0);
    assertEquals(Arrays.asList("open", "subscribed"), statuses);
  }

  @Test
  public void waitingInputPostsNotificationForThatStatusOnly() throws Exception {
    launchSubscribed();
    sendEvent("session:created", "{\"id\":\"s1\",\"name\":\"构建\"}");
    sendEvent("session:status", "{\"sessionId\":\"s1\",\"status\":\"running\"}");
    sendEvent("session:status", "{\"sessionId\":\"s1\",\"status\":\"waiting_input\"}");
    assertNotification("s1", "构建", "会话等待输入");
    assertEquals(1, notifications.size());
  }

  @Test
  public void confirmationEventsNameTheTool() throws Exception {
    launchSubscribed();
    sendEvent("session:tool-status", "{\"sessionId\":\"x\",\"toolStatus\":{\"type\":\"running\",\"toolName\":\"Bash\"}}");
    sendEvent("session:activity", "{\"sessionId\":\"x\",\"event\":{\"type\":\"tool_use\"}}");
    String[][] cases = {
      {"session:tool-status", "toolStatus", "{\"type\":\"pending_confirmation\",\"toolName\":\"Bash\"}", "Bash"},
      {"session:tool-status", "toolStatus", "{\"needsConfirmation\":true,\"name\":\"Edit\"}", "Edit"},
      {"session:tool-status", "toolStatus", "{\"needsConfirmation\":true}", "权限请求"},
      {"session:activity", "event", "{\"type\":\"waiting_confirmation\",\"metadata\":{\"toolName\":\"Write\"}}", "Write"},
      {"session:activity", "event", "{\"type\":\"waiting_confirmation\"}", "权限请求"},
      {"session:activity", "event", "{\"type\":\"waiting_ask_question\"}", "AskUserQuestion"}};
    for (int i = 0; i < cases.length; i++) {
      sendEvent(cases[i][0], "{\"sessionId\":\"s" + i + "\",\"" + cases[i][1] + "\":" + cases[i][2] + "}");
      assertNotification("s" + i, "未知会话", "待确认：" + cases[i][3]);
    }
    assertEquals(cases.length, notifications.size());
    // A later event of the same session replaces its notification.
    sendEvent("session:status", "{\"sessionId\":\"s0\",\"status\":\"waiting_input\"}");
    assertNotification("s0", "未知会话", "会话等待输入");
    assertEquals(cases.length, notifications.size());
  }

  @Test
  public void createdAndTitleEventsNameSessions() throws Exception {
    launchSubscribed();
    sendEvent("session:created", "{\"id\":\"s1\",\"name\":\"旧名\"}");
    sendEvent("session:title", "{\"sessionId\":\"s1\",\"name\":\"新名\"}");
    sendEvent("session:title", "{\"sessionId\":\"s1\",\"name\":\"\"}");
    sendEvent("session:created", "{\"sessionId\":\"s2\",\"name\":\"错位\"}");
    sendEvent("session:status", "{\"sessionId\":\"s2\",\"status\":\"waiting_input\"}");
    sendEvent("session:status", "{\"sessionId\":\"s1\",\"status\":\"waiting_input\"}");
    assertNotification("s1", "新名", "会话等待输入");
    assertNotification("s2", "未知会话", "会话等待输入");
  }

  @Test
  public void oddFramesArePassedOverAndTheConnectionStaysUp() throws Exception {
    launchSubscribed();
    relay.send("{\"relay\":\"pong\",\"ts\":1,\"inner\":{\"type\":\"session:status\","
      + "\"payload\":{\"sessionId\":\"p\",\"status\":\"waiting_input\"}}}");
    relay.send(ByteString.encodeUtf8("{}"));
    relay.send("not json");
    relay.send("{\"relay\":\"event\",\"ts\":1}");
    relay.send("{\"type\":\"session:status\"}");
    relay.send("{\"type\":\"session:status\",\"payload\":{\"sessionId\":\"\",\"status\":\"waiting_input\"}}");
    relay.send("{\"type\":\"session:status\",\"payload\":{\"sessionId\":\"bare\",\"status\":\"waiting_input\"}}");
    assertNotification("bare", "未知会话", "会话等待输入");
    assertEquals(1, notifications.size());
    assertEquals(Arrays.asList("open", "subscribed"), statuses);
  }

  @Test
  public void pingsThirtySecondsAfterOpenThenEveryThirtySeconds() throws Exception {
    launchSubscribed();
    idle(Duration.ofMillis(subscribedAt + 29_999 - SystemClock.uptimeMillis()));
    assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
    for (int i = 0; i < 2; i++) {
      idle(Duration.ofMillis(i == 0 ? 1 : 30_000));
      JSONObject ping = nextFrame();
      assertEquals("ping", ping.getString("relay"));
      assertTrue(ping.getLong("ts") > 0);
    }
  }

  @Test
  public void reconnectsAfterCloseAndFailureWithBackoff() throws Exception {
    launchSubscribed();
    for (int i = 0; i < 4; i++) server.enqueue(new MockResponse().setResponseCode(500));
    acceptConnection();
    acceptConnection();
    closeFromServer();
    // The backoff doubles from 4 s and stops at 60 s; a successful open starts it over.
    long[] delays = {4_000, 8_000, 16_000, 32_000, 60_000, 4_000};
    for (int i = 0; i < delays.length; i++) {
      int requests = server.getRequestCount();
      LockSupport.parkNanos(100_000_000L);
      idle(Duration.ofMillis(delays[i] - 1));
      LockSupport.parkNanos(100_000_000L);
      assertEquals(requests, server.getRequestCount());
      idle(Duration.ofMillis(1));
      await(() -> server.getRequestCount() > requests);
      if (i < 4) {
        await(() -> statuses.remove("failure:ProtocolException"));
      } else if (i == 4) {
        assertEquals("client:subscribe-machine", nextFrame().getString("relay"));
        closeFromServer();
      }
    }
    assertEquals("client:subscribe-machine", nextFrame().getString("relay"));
  }

  @Test
  public void destroyClosesTheSocketAndStopsPingsAndReconnects() throws Exception {
    launchSubscribed();
    controller.pause().stop().destroy();
    assertEquals("close:1000", await(frames::poll));
    idle(Duration.ofMinutes(2));
    assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void startAgainReplacesTheSocketAndWorksAfterStop() throws Exception {
    launchSubscribed();
    NativeWsClient client = new NativeWsClient(server.url("/ws").toString(), "m2", null, controller.get());
    acceptConnection();
    client.start();
    nextFrame();
    acceptConnection();
    client.start();
    assertTrue(Arrays.asList(await(frames::poll), await(frames::poll)).contains("close:1000"));
    LockSupport.parkNanos(100_000_000L);
    idle(Duration.ofSeconds(20));
    assertEquals(3, server.getRequestCount());
    client.stop();
    assertEquals("close:1000", await(frames::poll));
    acceptConnection();
    client.start();
    nextFrame();
    client.stop();
  }

  private void acceptConnection() {
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        relay = webSocket;
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        frames.add(text);
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        frames.add("close:" + code);
        webSocket.close(code, null);
      }
    }));
  }

  private JSONObject launchSubscribed() throws Exception {
    acceptConnection();
    controller = RunApp.launch("ws://127.0.0.1:" + server.getPort() + "/ws", "m1", status -> {
      assertTrue(Looper.getMainLooper().isCurrentThread());
      statuses.add(status);
      if (status.equals("subscribed")) subscribedAt = SystemClock.uptimeMillis();
    });
    notifications = shadowOf(controller.get().getSystemService(NotificationManager.class));
    JSONObject subscribe = nextFrame();
    assertEquals("client:subscribe-machine", subscribe.getString("relay"));
    return subscribe;
  }

  /** The client answers the server's close with 1000 and shows the server's code. */
  private void closeFromServer() throws Exception {
    relay.close(1001, "going away");
    assertEquals("close:1000", await(frames::poll));
    await(() -> statuses.remove("closed:1001"));
  }

  private void sendEvent(String type, String payload) {
    relay.send("{\"relay\":\"event\",\"ts\":1,\"inner\":{\"type\":\"" + type + "\",\"payload\":" + payload + "}}");
  }

  private void assertNotification(String sessionId, String title, String text) throws Exception {
    Notification latest = await(() -> {
      Notification posted = notifications.getNotification(sessionId, 0);
      return posted != null && text.equals(posted.extras.getString(Notification.EXTRA_TEXT)) ? posted : null;
    });
    assertEquals(title, latest.extras.getString(Notification.EXTRA_TITLE));
  }

  private JSONObject nextFrame() throws Exception {
    String frame = await(frames::poll);
    return new JSONObject(frame);
  }

  private static void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** Runs the main looper until the condition gives a value other than null or false. */
  private static <T> T await(Callable<T> condition) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = condition.call();
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      LockSupport.parkNanos(10_000_000L);
    }
    throw new AssertionError("timed out");
  }
}
