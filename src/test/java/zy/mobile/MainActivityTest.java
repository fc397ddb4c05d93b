/*
 * Runs MainActivity under Robolectric against a local MobileServer on a free port, driving it
 * through its address dialog, the page-facing "Client" object, the back key and activity results.
 * Before each test, a server announcing version "1.0" with no apk is started; serve replaces it
 * when a test needs another version or an apk. Settings are read and written through the "Setting"
 * preferences, under the ServerAddress and Error keys. Work done off the main thread is waited for
 * with await, and dialogs and toasts are inspected through shadows.
 */
package zy.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zy.server.MobileServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Replaced by serve and stopped in tearDown. Its logs list holds each msg posted to Log.aspx.
	 */
	MobileServer server;
	String address;

	@Before public void setUp() throws IOException {
		// With version "1.0" and no apk, the update check reports the app is current ("已经是最新版本"),
		// so no upgrade dialog interferes with the other tests.
		serve("1.0", null);
	}

	@After public void tearDown() {
		server.stop();
	}

	void serve(String version, Path apk) throws IOException {
		// The old server is stopped first. Port 0 lets the JDK pick a free port, so address is
		// rebuilt from the new port.
		if (server != null) server.stop();
		server = new MobileServer(0, version, apk);
		address = "127.0.0.1:" + server.getPort();
	}

	static SharedPreferences setting() {
		// Mode 0 is MODE_PRIVATE. This is the same file the app keeps ServerAddress and Error in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0);
	}

	/** 轮询(有上限)，其间执行主线程消息 */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 s. Each round runs the main looper so results
		// posted from background threads get handled.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// A last idle and check after the loop means a timeout fails the test instead of passing
		// silently.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	/** 最新的对话框正在显示，标题或内容为 text */
	static boolean shows(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the newest dialog counts. An older dialog still showing does not satisfy the check.
		return dialog != null && dialog.isShowing()
				&& (text.equals(shadowOf(dialog).getTitle()) || text.equals(shadowOf(dialog).getMessage()));
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Running the looper lets work posted by the click, such as dismissing or opening dialogs,
		// finish before the test checks.
		ShadowLooper.idleMainLooper();
	}

	static EditText addressField(AlertDialog dialog) {
		// The dialog's view is a LinearLayout whose child 0 is the address field. Child 1 is the
		// scan button used by QRCodeScanActivityTest.
		return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
	}

	static MainActivity start() {
		// setup runs the lifecycle through resume. With no saved address, the address dialog is
		// open afterwards.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	MainActivity startWithAddress() {
		// commit writes synchronously, so the address is stored before the activity's onCreate
		// reads it.
		setting().edit().putString("ServerAddress", address).commit();
		return start();
	}

	static WebView webView(Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	static MainActivity.JavaScripdtInvokeFace client(Activity activity) {
		// The page-facing object is registered on the WebView under "Client", the name the
		// injected back-key script also calls.
		return (MainActivity.JavaScripdtInvokeFace) shadowOf(webView(activity)).getJavascriptInterface("Client");
	}

	/**
	 * Negative finishes the activity. A server that answers the code check gets its address saved,
	 * and MainActivity is restarted while the current one finishes.
	 */
	@Test public void addressDialogSavesTheServerThatAnswersTheCode() throws Exception {
		MainActivity cancelled = start();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());

		MainActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("服务器地址", shadowOf(dialog).getTitle());
		addressField(dialog).setText(address);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		await(() -> activity.isFinishing());
		assertEquals(address, setting().getString("ServerAddress", null));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void addressDialogRejectsAServerThatAnswersOtherwise() throws Exception {
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// MobileServer answers 404 for any unlisted path, so an address with an extra path segment
		// fails the code check.
		addressField(dialog).setText(address + "/other");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		await(() -> shows("填写的服务器地址不正确"));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// After the error is dismissed, the address dialog returns and nothing has been saved.
		await(() -> shows("服务器地址"));
		assertNull(setting().getString("ServerAddress", null));
	}

	@Test public void showsTheLoginPageWithClient() {
		MainActivity activity = startWithAddress();
		assertEquals("http://" + address + "/Mobile/Login.aspx?al=1", shadowOf(webView(activity)).getLastLoadedUrl());
		assertNotNull(client(activity));
	}

	@Test public void pageOpensUpdateCheckAndServerSetting() throws Exception {
		MainActivity activity = startWithAddress();
		// open("CheckUpdate") is called again in every poll round until the toast has shown.
		await(() -> {
			client(activity).open("CheckUpdate");
			return ShadowToast.showedToast("已经是最新版本");
		});
		client(activity).open("ServerSetting");
		// Idling lets the posted settings dialog appear. It is prefilled with the saved address.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("服务器地址", shadowOf(dialog).getTitle());
		assertEquals(address, addressField(dialog).getText().toString());
	}

	@Test public void photoComesBackToThePage() {
		// External storage is marked mounted before the activity starts, as the photo path
		// expects.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = startWithAddress();
		client(activity).setImagePreview();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The result carries an 8x8 bitmap in the "data" extra, like a camera thumbnail. The page
		// receives it as a base64 JPEG data URL passed to onSaveCallback.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, photo);
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("javascript:onSaveCallback(\"data:image/jpeg;base64,"));
	}

	@Test public void backKeyBeforeThePageLoadsLeavesOnTheSecondPress() {
		MainActivity activity = startWithAddress();
		// Before onPageFinished, the first back press only shows a toast, and the second finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次推出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test public void backKeyAfterThePageLoadsAsksThePageAndExitLeavesOnTheSecondCall() {
		MainActivity activity = startWithAddress();
		// onPageFinished is called by hand to mark the page loaded. Back is then handed to the
		// page via Client.onBack, and leaving takes two exit calls.
		shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), "http://" + address + "/Mobile/Login.aspx?al=1");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:(function(){ Client.onBack(); })();", shadowOf(webView(activity)).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		client(activity).exit();
		assertFalse(activity.isFinishing());
		client(activity).exit();
		assertTrue(activity.isFinishing());
	}

	@Test public void pageAnnouncesANumber() {
		MainActivity activity = startWithAddress();
		// Calling with "7" shows "7" and plays the fixed clips plus the pth_7 and gd_7 digit
		// clips. The digit-1 clips stay unplayed, which shows only the given digits are chosen.
		client(activity).call("7");
		assertEquals("7", ShadowToast.getTextOfLatestToast());
		// gs is private, so it is read by reflection to reach its soundPool.
		GameSound sound = ReflectionHelpers.getField(activity, "gs");
		for (int clip : new int[] {R.raw.prelude, R.raw.pth_qing, R.raw.pth_7, R.raw.pth_hao, R.raw.pth_jiucan, R.raw.gd_qing, R.raw.gd_7, R.raw.gd_hao, R.raw.gd_jiucan}) {
			assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(clip));
		}
		assertFalse(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.pth_1));
		assertFalse(shadowOf(sound.soundPool).wasResourcePlayed(R.raw.gd_1));
	}

	@Test public void updateInstallsOnlyAnApkSignedLikeTheApp() throws Exception {
		// Arbitrary bytes. The test only checks they land unchanged in zymobile.apk on external
		// storage.
		byte[] apk = {1, 2, 3, 4, 5};
		Path apkFile = Files.createTempFile("zymobile", ".apk");
		Files.write(apkFile, apk);
		serve("1.1", apkFile);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = new File(Environment.getExternalStorageDirectory(), "zymobile.apk").getAbsolutePath();
		// The installed package is signed with {7} while the downloaded archive reports {8}, so
		// the first install attempt must be refused.
		Signature ours = new Signature(new byte[] {7});
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("zy.mobile").signatures = new Signature[] {ours};
		PackageInfo archive = new PackageInfo();
		archive.packageName = "zy.mobile";
		archive.signatures = new Signature[] {new Signature(new byte[] {8})};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, archive);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		setting().edit().putString("ServerAddress", address).commit();
		MainActivity activity = controller.setup().get();
		await(() -> shows("版本升级"));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> ShadowToast.showedToast("安装包签名校验失败"));
		// After the refusal, the downloaded file is kept as sent and no install activity was
		// started.
		assertArrayEquals(apk, Files.readAllBytes(Path.of(path)));
		assertNull(shadowOf(activity).peekNextStartedActivity());

		// Now the archive's signature matches. Pausing and resuming makes the activity offer the
		// 1.1 upgrade again.
		archive.signatures = new Signature[] {ours};
		controller.pause().resume();
		await(() -> shows("版本升级"));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Install goes through ACTION_VIEW with the apk MIME type on the downloaded file.
		assertEquals(path, install.getData().getPath());

		// 下载时服务器已停止：提示下载异常，程序不崩溃
		controller.pause().resume();
		await(() -> shows("版本升级"));
		// The server is stopped after the dialog shows but before confirming, so the download
		// itself fails. Only a toast results, and no Error entry is recorded.
		server.stop();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载异常："));
		assertNull(setting().getString("Error", null));
	}

	@Test public void lastCrashIsReportedAtTheNextStart() throws Exception {
		startWithAddress();
		// An exception left uncaught on a plain thread is stored in the Error setting, which the
		// next start reports.
		Thread crash = new Thread(() -> { throw new IllegalStateException("崩溃测试"); });
		crash.start();
		crash.join();
		assertTrue(setting().getString("Error", "").contains("崩溃测试"));

		// ServerAddress is still saved. This start shows the "错误信息" dialog, and confirming posts
		// it to Log.aspx, clears Error, toasts and starts another activity.
		MainActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("错误信息", shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		await(() -> activity.isFinishing());
		// logs.get(0) is the first message this test's server received.
		assertTrue(server.logs.get(0).contains("崩溃测试"));
		assertNull(setting().getString("Error", null));
		assertTrue(ShadowToast.showedToast("已发送错误信息!"));
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}
}
