/*
 * Shows the camera preview on the layout's surface and tries to decode a QR code from each preview
 * frame. The first frame that decodes ends the activity with RESULT_OK and the decoded text, while
 * the back button ends it with RESULT_CANCELED and no intent. The camera is opened in
 * surfaceCreated and released in surfaceDestroyed, so frames arrive only while the surface exists.
 */
package zy.mobile;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

//扫描二维码页面：识别出的文字以 "text" 返回
@SuppressWarnings("deprecation")
public class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Null until the surface is created and again after it is destroyed, which is why
	 * surfaceDestroyed checks it before releasing.
	 */
	private Camera camera;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code_scan);
		((SurfaceView)findViewById(R.id.surfaceview)).getHolder().addCallback(this);
		//返回
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	//显示区域创建后打开相机预览
	@Override public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Only the IOException from setPreviewDisplay is caught. The preview starts only after
			// the display and the frame callback are both set.
			camera=Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("error", e.getMessage());
		}
	}
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	@Override public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera!=null) {
			// The callback is cleared before stopPreview and release so that onPreviewFrame is not
			// invoked on a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera=null;
		}
	}
	//每一帧识别二维码，没有二维码则等待下一帧
	@Override public void onPreviewFrame(byte[] data, Camera camera) {
		// The size comes from the camera parameters, so frames must match it. The luminance source
		// covers the whole frame from offset 0,0 and reads only the leading width*height luma
		// bytes of the NV21 data (307200 for 640x480).
		Camera.Size size=camera.getParameters().getPreviewSize();
		try {
			// When no code is found, or the code is unreadable, the decoder throws a
			// ReaderException subclass. The catch below ignores it, so the activity waits for the
			// next frame.
			String text=new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// Dropping the callback means no later frame is decoded once the result has been set.
			camera.setPreviewCallback(null);
			Intent intent=new Intent();
			intent.putExtra("text", text);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			//没有二维码
		}
	}
}
