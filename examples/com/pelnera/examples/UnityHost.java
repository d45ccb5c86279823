package com.pelnera.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelnera.downhilldash.gplay.UnityPlayerNativeActivity;
import com.pelnera.gaia.Gaia;
import com.pelnera.gaia.NativeHandler;
import com.pelnera.gaia.OnlineNotification;
import com.pelnera.gaia.Soteria;
import com.pelnera.gaia.server.GaiaServer;
import com.pelnera.gaia.server.PushServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts around the plug-in, under Robolectric: the host's (the Gaia and push server
 * stand-ins, and the settings that point the code at them), Android's (the launcher activity,
 * the main looper, services asked for, due alarms, notifications shown) and Unity's (calls from
 * its own thread, and the messages that come back).
 */
public class UnityHost implements AutoCloseable {

	public final GaiaServer m_gaiaServer;
	public final PushServer m_pushServer;
	public final UnityPlayerNativeActivity m_activity;
	private final List<ActivityController<? extends Activity>> m_activities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<String> m_activitiesStarted = new ArrayList<String>();
	private final Map<String, ServiceController<? extends Service>> m_services = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<Notification, Boolean> m_notificationsSeen = new IdentityHashMap<Notification, Boolean>();
	private final List<String> m_notifications = new ArrayList<String>();
	private int m_messagesRead = 0;
	private int m_startId = 0;
	private volatile boolean m_isRunning = true;

	public UnityHost() throws Exception {
		m_gaiaServer = new GaiaServer();
		m_pushServer = new PushServer();
		Gaia.LIVE_URL = m_gaiaServer.getUrl();
		OnlineNotification.SERVER_IP_RELEASE = "127.0.0.1";
		OnlineNotification.SERVER_PORT = m_pushServer.getPort();
		// The connectivity check asks a public host: it reaches the stand-in as a proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(m_gaiaServer.getPort()));
		UnityPlayer.s_messages.clear();
		// Android's clock runs as real time does, whatever the main thread is doing.
		Thread clock = new Thread(() -> {
			for (long last = System.nanoTime(); m_isRunning; ) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.nanoTime();
				ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
				last = now;
			}
		}, "Clock");
		clock.setDaemon(true);
		clock.start();
		ActivityController<UnityPlayerNativeActivity> launcher = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		m_activities.add(launcher);
		m_activity = launcher.get();
		runAndroid();
	}

	/** Calls the plug-in from Unity's thread, as Unity does, while Android's main thread runs. */
	public String call(String p_call) throws Exception {
		FutureTask<String> unity = new FutureTask<String>(() -> NativeHandler.onCallFromUnity(m_activity, p_call));
		new Thread(unity, "Unity").start();
		do {
			Thread.sleep(10);
			runAndroid();
		} while (!unity.isDone());
		return unity.get();
	}

	/** Runs Android's part until the condition holds; false if it didn't within the time. */
	public boolean runUntil(BooleanSupplier p_condition, long p_timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + p_timeoutMs;
		for (runAndroid(); !p_condition.getAsBoolean(); runAndroid()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** Runs Android's part until nothing new reaches Unity or the screen for a while. */
	public void runUntilQuiet(long p_quietMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		int seen = -1;
		long quietSince = 0;
		while (System.currentTimeMillis() < deadline) {
			runAndroid();
			int count = UnityPlayer.s_messages.size() + m_notifications.size();
			if (count != seen) {
				seen = count;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > p_quietMs) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** The last message that reached the named Unity object and method, or null. */
	public String lastMessage(String p_object, String p_method) {
		String last = null;
		for (String[] message : UnityPlayer.s_messages) {
			if (message[0].equals(p_object) && message[1].equals(p_method)) {
				last = message[2];
			}
		}
		return last;
	}

	/** The last answer to the call type that Unity's receiveNativeMessage heard from the index on, or null. */
	public String nativeMessage(int p_type, int p_from) {
		String prefix = String.format("%05d", p_type);
		String last = null;
		List<String[]> messages = UnityPlayer.s_messages;
		for (String[] message : messages.subList(p_from, messages.size())) {
			if ("receiveNativeMessage".equals(message[1]) && message[2].startsWith(prefix)) {
				last = message[2].substring(5);
			}
		}
		return last;
	}

	/** The Unity messages since the last call here. */
	public List<String[]> takeMessages() {
		List<String[]> all = UnityPlayer.s_messages;
		List<String[]> taken = new ArrayList<String[]>(all.subList(m_messagesRead, all.size()));
		m_messagesRead = all.size();
		return taken;
	}

	/** Every activity started so far, as its intent. */
	public List<String> activitiesStarted() {
		return m_activitiesStarted;
	}

	/** Every notification shown so far, as "ticker | title | text". */
	public List<String> notifications() {
		return m_notifications;
	}

	/**
	 * Android's part: the main looper, the app's activities started (and destroyed once finished),
	 * the services asked for, the alarms due, the notifications shown.
	 */
	@SuppressWarnings("unchecked")
	public void runAndroid() {
		shadowOf(Looper.getMainLooper()).idle();
		Application application = RuntimeEnvironment.getApplication();
		for (Intent intent = shadowOf(application).getNextStartedActivity(); intent != null; intent = shadowOf(application).getNextStartedActivity()) {
			m_activitiesStarted.add(intent.toString());
			if (intent.getComponent() != null) {
				try {
					m_activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (ActivityController<? extends Activity> activity : new ArrayList<ActivityController<? extends Activity>>(m_activities)) {
			if (activity.get().isFinishing()) {
				activity.pause().stop().destroy();
				m_activities.remove(activity);
			}
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}
		for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService()) {
			// A bind is recorded as a start too; only the app's own services are started.
			if (intent.getComponent() != null) {
				startService(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification notification : shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (m_notificationsSeen.put(notification, Boolean.TRUE) == null) {
				m_notifications.add(notification.tickerText + " | " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}

	/** Starts a service as Android does: created at its first start, then each start handed to it. */
	@SuppressWarnings("unchecked")
	public void startService(Intent p_intent) {
		String name = p_intent.getComponent().getClassName();
		ServiceController<? extends Service> service = m_services.get(name);
		try {
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), p_intent).create();
				m_services.put(name, service);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		service.withIntent(p_intent).startCommand(0, ++m_startId);
	}

	@Override
	public void close() throws Exception {
		m_isRunning = false;
		// The game's process ends, and with it Soteria's transaction check, which has no stop of its own.
		Field isGameRunning = Soteria.class.getDeclaredField("m_isGameRunning");
		isGameRunning.setAccessible(true);
		isGameRunning.setBoolean(Gaia.getInstance().get_service(Gaia.SOTERIA_SERVICE), false);
		for (ActivityController<? extends Activity> activity : m_activities) {
			activity.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : m_services.values()) {
			service.destroy();
		}
		m_gaiaServer.close();
		m_pushServer.close();
	}
}
