/*
 * Relays messages between a capture screen, reached through ICaptureInterface, and a background
 * DecodeThread started in the constructor. It runs on the looper of the thread that creates it.
 * Message 0 is copied to the decode thread, and 1 and 2 report a decoded result, or none, back to
 * the interface. Message 3 sets an intent as the host activity's OK result and finishes it, and 4
 * opens a URL in a viewer. stopDecoding posts 0 to the decode thread and clears pending results.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * This class handles all the messaging which comprises the state machine
 * for capture.
 */
public final class ScanHandler extends Handler {
  private static final String TAG = ScanHandler.class.getSimpleName();

  private final ICaptureInterface captureInterface;
  private final DecodeThread decodeThread;

  /**
   * The decode thread starts right away, with a result point callback that ignores possible
   * points.
   */
  public ScanHandler(ICaptureInterface captureInterface) {
    this.captureInterface = captureInterface;
    
    decodeThread = new DecodeThread(captureInterface, new ResultPointCallback() {
        @Override
        public void foundPossibleResultPoint(ResultPoint point) {
        }

    });
    decodeThread.start();
  }
  
  /**
   * Sends message 0 to the decode thread's handler and waits up to 500 ms for the thread to end.
   * It then drops queued 1 and 2 messages so no decode result reaches the interface after
   * stopping. An interrupt during the wait is swallowed and the cleanup still runs.
   */
  public void stopDecoding() {
      Message quit = Message.obtain(decodeThread.getHandler(), 0);
      quit.sendToTarget();

      try {
          decodeThread.join(500L);
      } catch (InterruptedException e) {
      }

      this.removeMessages(1);
      this.removeMessages(2);
  }

  @Override
  public void handleMessage(Message message) {
    Intent intent;
    switch (message.what) {
        case 0:
            // forward the request to the decode thread
            Message forward = new Message();
            // A fresh Message is built because the received one stays in use by this handler until
            // handleMessage returns and cannot be sent again.
            forward.what = 0;
            forward.obj = message.obj;
            forward.arg1 = message.arg1;
            forward.arg2 = message.arg2;
            decodeThread.getHandler().sendMessage(forward);
            break;

        case 1:
            message.getData();
            // The result is passed on with no second argument and a scale factor of 1.
            Result result = (Result)message.obj;
            float scaleFactor = 1.0f;
            this.captureInterface.onBarcodeDecoded(result, null, scaleFactor);
            break;

        // obj must be an Intent; it becomes the OK result before the host activity finishes.
        case 3:
            intent = (Intent) message.obj;
            this.captureInterface.getHostActivity().setResult(Activity.RESULT_OK, intent);
            this.captureInterface.getHostActivity().finish();
            break;

        // Reported to the interface as a null result with scale 0.
        case 2:
            this.captureInterface.onBarcodeDecoded(null, null, 0.0f);
            break;

        // obj must be a String URL; the default activity for viewing it is looked up to decide how
        // to launch.
        case 4:
            String url = (String) message.obj;
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setData(Uri.parse(url));
            ResolveInfo resolveInfo = captureInterface.getHostActivity().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String browserPackageName = null;

            if (null != resolveInfo && null != resolveInfo.activityInfo) {
                browserPackageName = resolveInfo.activityInfo.packageName;
                Log.d(TAG, "Using browser in package " + browserPackageName);
            }

            // Only for these two packages is the intent pinned to the resolved browser, started in
            // a new task, and given the application-id extra.
            if ("com.android.browser".equals(browserPackageName) || "com.android.chrome" .equals(browserPackageName)) {
                intent.setPackage(browserPackageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.android.browser.application_id", browserPackageName);
            }

            // If nothing handles the URI, the failure is only logged.
            try {
                captureInterface.getHostActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "Can't find anything to handle VIEW of URI " + url + "");
            }
    }
  }

}
