package com.zenbenor.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Starts the app, MainActivity, in Robolectric against the relay at -Dws.url for -Dmachine.id, runs its
 * main looper in real time for -Drun.seconds (300 by default) and prints each status and notification
 * that it shows. Not a test: surefire runs it only when asked, with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  /** Launches MainActivity with the extras, handing each status that its screen shows to the consumer. */
  static ActivityController<MainActivity> launch(String wsUrl, String machineId, Consumer<String> statuses) {
    Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("wsUrl", wsUrl).putExtra("machineId", machineId);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
    ((TextView) controller.get().findViewById(android.R.id.text1)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        statuses.accept(s.toString());
      }
    });
    return controller.start().resume().visible();
  }

  @Test
  public void run() {
    ActivityController<MainActivity> controller = launch(System.getProperty("ws.url"),
      System.getProperty("machine.id"), status -> System.out.println("status: " + status));
    ShadowNotificationManager notifications = shadowOf(controller.get().getSystemService(NotificationManager.class));
    List<Notification> printed = new ArrayList<>();
    long last = System.currentTimeMillis();
    long end = last + 1000L * Long.getLong("run.seconds", 300);
    while (last < end) {
      LockSupport.parkNanos(100_000_000L);
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
      for (Notification notification : notifications.getAllNotifications()) {
        if (printed.contains(notification)) continue;
        printed.add(notification);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
          + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
      }
    }
    controller.pause().stop().destroy();
  }
}
