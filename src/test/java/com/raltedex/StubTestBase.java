package com.raltedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.raltedex.activity.RaltedexApplication;
import com.raltedex.stub.StubServer;
import com.raltedex.utils.MyActivityManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stub server (fresh data, on a free port that the app's host setting then names)
 * before each test, and closes the app's activities after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0);
		app().getConfig().put("host", "http://localhost:" + server.port());
	}

	@After
	public void stopServer() {
		MyActivityManager.getActivityManager().removeAllActivity();
		if (server != null) {
			server.stop();
		}
	}

	protected RaltedexApplication app() {
		return (RaltedexApplication) RuntimeEnvironment.getApplication();
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Pulls a pull-to-refresh list down past its header. */
	protected static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 200, 0));
	}

	/** Runs the main looper until cond holds (background tasks post their results there). */
	protected void waitFor(BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out waiting", cond.getAsBoolean());
	}
}
