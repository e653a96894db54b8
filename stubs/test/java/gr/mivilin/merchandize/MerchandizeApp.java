/*
 * Stand-in for the merchandize app (gr.mivilin.merchandize), the host program that starts the
 * field service app. It is not the real app: under Robolectric it installs the package name, writes
 * its PREFERENCES (offline mode, database path), creates its database from stubs/demo-database.sql
 * and starts FieldServiceActivity with the extras the main app passes. Run as a program it prints
 * what the screen shows and saves a PNG of the window; tests use it to set their data up.
 */
package gr.mivilin.merchandize;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import gr.mivilin.field_service.FieldServiceActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchandizeApp {
	public static final String PACKAGE = "gr.mivilin.merchandize";
	public static final String SLMID = "1";
	public static final String SCID = "77D1773E-9798-435C-AB50-0BC0F92FBB6D";
	public static final String SOID = "c25c93c3-3588-41c9-95b1-d54518eff09d";
	public static final String DAMAGE_RECORD_ID = "BE03AC95-F3EB-4AA3-8416-6F9FCC8DF81F";

	private static PausedExecutorService executor;

	/** Runs the start below as a program: mvn -q test-compile exec:java [-Dnoextras] [-Dtab=index]. */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(MerchandizeApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		install().close();
		FieldServiceActivity activity = start(System.getProperty("noextras") == null ? extras() : null).get();
		if (System.getProperty("tab") != null) {
			activity.getSupportActionBar().setSelectedNavigationItem(Integer.parseInt(System.getProperty("tab")));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager's scroll
			settle();
		}
		System.out.println(describe(activity));
		File png = new File("target/field-service.png");
		savePng(activity, png);
		System.out.println("window saved to " + png.getAbsolutePath());
	}

	/**
	 * Installs the package, writes its preferences and creates the demo database; answers the
	 * database, open for a test to change its rows before the start.
	 */
	public static SQLiteDatabase install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.dataDir = new File(app.getFilesDir().getParentFile(), PACKAGE).getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(info);
		Context host = app.createPackageContext(PACKAGE, Context.CONTEXT_INCLUDE_CODE);
		File file = new File(info.applicationInfo.dataDir, "merchandize.db");
		file.getParentFile().mkdirs();
		file.delete();
		host.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
				.putInt("applicationmode", 2)
				.putString("databasepath", file.getAbsolutePath())
				.commit();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try (InputStream in = MerchandizeApp.class.getResourceAsStream("/demo-database.sql")) {
			String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			for (String statement : script.split(";\\s*\\n"))
				if (!statement.trim().isEmpty())
					db.execSQL(statement);
		}
		return db;
	}

	/** The extras the merchandize app puts on its intent for the demo record. */
	public static Bundle extras() {
		Bundle e = new Bundle();
		e.putString("slmid", SLMID);
		e.putInt("slmtype", 1);
		e.putString("scid", SCID);
		e.putString("damageRecordId", DAMAGE_RECORD_ID);
		e.putString("SOID", SOID);
		e.putInt("FACategoryID", 15);
		e.putInt("FAModelID", 61);
		e.putLong("startVisitDate", System.currentTimeMillis() - 3600000L);
		e.putInt("CheckServiceMinTime", 0);
		return e;
	}

	/** Starts FieldServiceActivity with these extras (none when null) and runs its start chain. */
	public static ActivityController<FieldServiceActivity> start(Bundle extras) {
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FieldServiceActivity.class);
		if (extras != null)
			intent.putExtras(extras);
		ActivityController<FieldServiceActivity> controller = Robolectric.buildActivity(FieldServiceActivity.class, intent).setup();
		settle();
		return controller;
	}

	/** Runs the queued AsyncTasks and the main looper until neither has work left. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		while (executor != null && executor.hasQueuedTasks()) {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The action bar title, the tabs, the current tab's rows and the dialogs on show. */
	public static String describe(FieldServiceActivity activity) {
		StringBuilder sb = new StringBuilder();
		ActionBar bar = activity.getSupportActionBar();
		sb.append("title: ").append(bar.getTitle()).append('\n');
		for (int i = 0; i < bar.getTabCount(); i++)
			sb.append(i == bar.getSelectedNavigationIndex() ? "tab*: " : "tab: ").append(bar.getTabAt(i).getText()).append('\n');
		ListView list = findList(activity.getWindow().getDecorView(), bar.getSelectedNavigationIndex());
		if (list != null && list.getAdapter() != null) {
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				sb.append("  row: ").append(texts(adapter.getView(i, null, list))).append('\n');
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing())
				continue;
			if (dialog instanceof AlertDialog)
				sb.append("dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" / ")
						.append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
			else
				sb.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
		}
		return sb.toString();
	}

	/** The ListView of the pager's page at this index, if it has one. */
	private static ListView findList(View root, int page) {
		View pager = root.findViewById(gr.mivilin.field_service.R.id.viewpagerid);
		if (!(pager instanceof androidx.viewpager.widget.ViewPager) || page < 0)
			return null;
		androidx.viewpager.widget.ViewPager viewPager = (androidx.viewpager.widget.ViewPager) pager;
		androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) viewPager.getAdapter().instantiateItem(viewPager, page);
		return fragment.getView() == null ? null : firstList(fragment.getView());
	}

	private static ListView firstList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = firstList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of a view's visible TextViews, joined by " | ". */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	private static void savePng(FieldServiceActivity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
