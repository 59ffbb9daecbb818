/*
 * A single Robolectric test drives the whole start-up. It registers content providers for the
 * calendar and contacts authorities, starts a TasksServer and stores its root address in the
 * tasks_root_url preference, then builds MainActivity from the package's launch intent. After
 * draining the main looper it prints the action bar title, the tabs and any open dialog. It then
 * renders the decor view into a PNG, with a showing dialog drawn centred on top. The server is
 * stopped at the end.
 */
package mobi.dortelio.reminder;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import devicestubs.CalendarProvider;
import devicestubs.ContactsProvider;
import googletasks.TasksServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the Android launcher's part for the app, which Robolectric hosts. It registers
 * the device stand-ins, points the Tasks client at the Tasks server replacement, starts
 * MainActivity with the manifest's MAIN/LAUNCHER intent, prints what the screen shows and writes
 * a picture of it to target/screen.png. Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registered before MainActivity is built, so calendar and contacts queries made during
		// its start-up reach these providers.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		TasksServer tasks = new TasksServer();
		// commit is synchronous, so the setting is stored before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("tasks_root_url", tasks.start()).commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs work posted during setup, such as a dialog shown later, before the screen is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = main.getSupportActionBar();
		System.out.println("Action bar: " + bar.getTitle());
		for (int i = 0; i < bar.getTabCount(); i++)
			System.out.println("Tab: " + bar.getTabAt(i).getText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			System.out.println("  " + shadowOf(dialog).getMessage());
			System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
					+ "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		}

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// Example: a 1080x1920 screen and a 900x600 dialog window shift the canvas by 90 and
			// 660 before the dialog is drawn.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + file.getAbsolutePath());
		tasks.stop();
	}
}
