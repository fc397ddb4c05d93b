/*
 * Builds synthetic NV21 preview frames, either blank or carrying a QR code, and feeds them to
 * QRCodeScanActivity through Robolectric's shadow camera. scan creates the surface by hand, which
 * opens the camera, then delivers one frame. scanFromDialog presses the scan button in
 * MainActivity's address dialog and relays the scanner's result code and intent back as the
 * activity result. The tests check that a URL code fills the address field with host and port,
 * that other text clears it with a toast, and that a blank frame keeps the scanner open until back
 * cancels.
 */
package zy.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {
	/**
	 * The activity takes the frame size from the camera parameters, so frames built here must
	 * match it.
	 */
	static final int WIDTH = 640, HEIGHT = 480; //相机默认预览尺寸

	/** 一帧 NV21 预览图像，中间是 text 的二维码；text 为 null 时是空白帧 */
	static byte[] frame(String text) throws Exception {
		// NV21 holds a 640*480 = 307200-byte luma plane plus half that in interleaved chroma,
		// 460800 bytes in all.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		// The luma is set to white (255) and the chroma to neutral (128). The decoder reads only
		// the luma.
		Arrays.fill(nv21, (byte) 255);
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					// Dark modules become luma 0. The offsets 170 and 90 center the 300x300 code:
					// (640-300)/2 and (480-300)/2.
					if (code.get(x, y)) nv21[(y + 90) * WIDTH + x + 170] = 0;
				}
			}
		}
		return nv21;
	}

	/** 打开扫描页面，显示区域创建后送入一帧 */
	static QRCodeScanActivity scan(Intent intent, byte[] frame) {
		QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup().get();
		SurfaceView surface = scanner.findViewById(R.id.surfaceview);
		// Each registered callback, including the activity, gets surfaceCreated, which opens the
		// camera and sets the preview callback.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// The activity's private camera is read by reflection so its shadow can deliver the frame
		// to onPreviewFrame.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame);
		return scanner;
	}

	/** 地址对话框中点"扫描"，扫描页面的结果交回 MainActivity */
	static void scanFromDialog(MainActivity activity, AlertDialog dialog, String text) throws Exception {
		((LinearLayout) shadowOf(dialog).getView()).getChildAt(1).performClick();
		// Child 1 of the dialog view is the scan button, which starts the scanner for a result.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		QRCodeScanActivity scanner = scan(started.intent, frame(text));
		assertTrue(scanner.isFinishing());
		// The scanner's result code and intent are handed to MainActivity as if the started
		// activity had returned.
		shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test public void scannedCodeFillsTheAddressField() throws Exception {
		MainActivity activity = MainActivityTest.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A URL code fills the field with its host and port only. Text that is not such a URL
		// empties the field and shows "错误二维码".
		scanFromDialog(activity, dialog, "http://127.0.0.1:8080/resource/mobile/zymobile.apk");
		assertEquals("127.0.0.1:8080", MainActivityTest.addressField(dialog).getText().toString());
		scanFromDialog(activity, dialog, "其它文字");
		assertEquals("", MainActivityTest.addressField(dialog).getText().toString());
		assertEquals("错误二维码", ShadowToast.getTextOfLatestToast());
	}

	@Test public void scannerWaitsForACodeAndBackCancels() throws Exception {
		// A blank frame decodes nothing, so the scanner stays open. Back then returns
		// RESULT_CANCELED with no intent.
		QRCodeScanActivity scanner = scan(new Intent(), frame(null));
		assertFalse(scanner.isFinishing());
		scanner.findViewById(R.id.btnBack).performClick();
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertNull(shadowOf(scanner).getResultIntent());
	}
}
