/*
 * Tests local notifications, which are scheduled by host calls through AlarmManager, and
 * notifications pushed by the host's push server, which the client joins by itself. Robolectric
 * shadows of the alarm and notification managers show what is scheduled and shown. m_host.runUntil
 * runs Android until its condition holds or the timeout passes. The push tests use the order of
 * the client's reads to know when a message has been handled.
 */
package com.pelnera.gaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Local notifications through alarms, and online ones pushed by the push server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends HostedTest {

	/**
	 * True once the push server has counted at least one join within the timeout. No host call is
	 * needed, since the client connects by itself.
	 */
	private boolean joinedWithin(long p_timeoutMs) throws InterruptedException {
		return m_host.runUntil(() -> m_host.m_pushServer.joinedCount() > 0, p_timeoutMs);
	}

	@Test
	public void localNotificationIsShownWhenItsAlarmFires() throws Exception {
		// Command 120 takes an id, the text and a last field; with 0 there, the alarm fires while
		// the host runs Android.
		m_host.call("120|7|Your daily reward is waiting!|0");
		assertTrue(m_host.runUntil(() -> !m_host.notifications().isEmpty(), 5000));
		// Shown notifications read as three parts joined by " | ": the text, the app's name, and
		// the text again.
		assertEquals("Your daily reward is waiting! | Downhill Dash | Your daily reward is waiting!", m_host.notifications().get(0));
		List<Notification> shown = shadowOf((NotificationManager) m_host.m_activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The icon is the drawable named "app_icon", looked up by name in the activity's own
		// package.
		assertEquals(m_host.m_activity.getResources().getIdentifier("app_icon", "drawable", m_host.m_activity.getPackageName()), shown.get(0).icon);
	}

	@Test
	public void cancelledLocalNotificationLeavesNoAlarm() throws Exception {
		m_host.call("120|7|Come back!|60");
		AlarmManager alarms = (AlarmManager) m_host.m_activity.getSystemService(Context.ALARM_SERVICE);
		// Scheduling with last field 60 leaves exactly one alarm pending.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// Command 121 cancels by the same id 7, so no alarm is left.
		m_host.call("121|7|");
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void pushedMessageIsShown() throws Exception {
		assertTrue(joinedWithin(10000));
		// The channel joined is named after the app.
		assertTrue(m_host.m_pushServer.m_received.contains("JOIN #downhilldash"));
		// Ending in "::", a message has no text where the client looks: it is passed over.
		m_host.m_pushServer.push("Night race|Downhill Dash|Starts at 8::");
		m_host.m_pushServer.push("Night race|Downhill Dash|Starts at 8");
		assertTrue(m_host.runUntil(() -> !m_host.notifications().isEmpty(), 10000));
		// The first shown entry is the second push, which proves that the "::" message showed
		// nothing.
		assertEquals("Night race | Downhill Dash | Starts at 8", m_host.notifications().get(0));
	}

	@Test
	public void pushWhileDisabledShowsNothing() throws Exception {
		// Command 122 with 0 is sent before the client joins, so it is already in force when the
		// push arrives.
		m_host.call("122|0");
		assertTrue(joinedWithin(10000));
		m_host.m_pushServer.push("Night race|Downhill Dash|Starts at 8");
		// The client reads in order: once the PING after the message is answered, the message was handled.
		m_host.m_pushServer.ping("after");
		assertTrue(m_host.runUntil(() -> m_host.m_pushServer.m_received.contains("PONG :after"), 10000));
		assertTrue(m_host.notifications().isEmpty());
	}

	@Test
	public void refusedNickJoinsNothing() throws Exception {
		// From now on the server answers every nick as taken.
		m_host.m_pushServer.m_isEveryNickInUse = true;
		// Two lines received means the client has tried to register before the join is checked.
		assertTrue(m_host.runUntil(() -> m_host.m_pushServer.m_received.size() >= 2, 10000));
		// The client sends JOIN right after the welcome, if it gets one.
		assertFalse(joinedWithin(2000));
	}
}
