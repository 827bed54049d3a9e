package com.lanrotec.rms;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts DmApplication (Robolectric does) on a clean database; start() opens HplusActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The app's database file under Robolectric. Deleting it means the next DmDbHelper use starts
	 * from an empty database.
	 */
	protected static final File DB = new File("/data/data/com.lanrotec.rms/databases/rmsa.db");
	protected DmApplication app;
	protected MockWebServer server;

	@BeforeClass
	public static void cleanDatabase() {
		// Clears a file left by an earlier run; dropDatabase then clears it after each test.
		DB.delete();
	}

	@Before
	public void setUpApp() {
		app = (DmApplication) RuntimeEnvironment.getApplication();
		// whereTo is static and outlives a test in the same JVM, so every test starts with it
		// unset.
		HplusActivity.whereTo = null;
	}

	@After
	public void dropDatabase() {
		DB.delete();
	}

	protected HplusActivity start() {
		HplusActivity activity = Robolectric.buildActivity(HplusActivity.class).setup().get();
		// Runs the main-thread work posted during setup, such as page loading, before callers
		// touch the webview.
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String sql(String select) {
		return DmDbHelper.getInstance().selectSql(select);
	}

	protected static String exec(String... sqls) {
		return DmDbHelper.getInstance().executeSqls(sqls);
	}

	/** Starts the app's server (okhttp's mockwebserver) on the settings' address. */
	protected MockWebServer startServer() throws IOException {
		server = new MockWebServer();
		// The server must listen on the exact address and port the app reads from its resources,
		// or the app's requests miss it.
		server.start(InetAddress.getByName(app.getString(R.string.server_ip)),
				Integer.parseInt(app.getString(R.string.server_port)));
		return server;
	}

	@After
	public void stopServer() throws IOException {
		// Only tests that called startServer have a server to stop.
		if (server != null) {
			server.shutdown();
		}
	}

	/** Runs what reaches DmApplication.abort() with System.exit stopped, and answers the exit status. */
	protected static int exitStatusOf(Runnable run) {
		// Stays -1 if run never reaches System.exit.
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing cancels the exit and unwinds run back to the catch below.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			run.run();
		} catch (SecurityException e) {
		} finally {
			// Restored in finally, so later tests run without this manager even when run throws
			// something else.
			System.setSecurityManager(null);
		}
		return status[0];
	}

	/** A content provider that answers its one row under the columns asked for. */
	public static class Rows extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance. Set it before registering. Its
		 * length must equal the projection length, or MatrixCursor.addRow throws.
		 */
		static Object[] row;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Waits, running the main thread's tasks, until the condition holds. */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for at most 10 seconds. Each pass idles the main looper so callbacks
		// that satisfy the condition get to run.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits until the page was given a script containing text, and returns it. */
	protected static String awaitScript(IWebview webview, String text) throws InterruptedException {
		await(text + " in " + webview.getScripts(), () -> lastScript(webview, text) != null);
		return lastScript(webview, text);
	}

	protected static String lastScript(IWebview webview, String text) {
		String found = null;
		// The last match wins, so repeated calls to one callback return the newest script; no
		// match gives null.
		for (String script : webview.getScripts()) {
			if (script.contains(text)) {
				found = script;
			}
		}
		return found;
	}

	/** Waits until select answers rows, and returns them. */
	protected static String awaitRows(String select) throws InterruptedException {
		// selectSql answers JSON text, so "[{" means at least one row.
		await("rows of " + select, () -> sql(select).startsWith("[{"));
		return sql(select);
	}
}
