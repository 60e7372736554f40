/*
 * Takes one camera frame and turns it into a cropped JPEG. start subscribes to the ListenerHub,
 * and each frame while subscribed is copied with its geometry and wakes waitForFrame, which then
 * unsubscribes and records whether it timed out. captureJpeg and captureToFile produce output only
 * if a frame was ready before the timeout. captureToFile also saves the JPEG in the cache folder
 * and uploads it, returning what CdnUploader gives back.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;

class FrameSnapshot {

  private ListenerHub listenerHub;

  public boolean timedOut;

  public volatile boolean frameReady;

  public byte[] frameData;

  public int captureWidth;

  public int captureHeight;

  public int[] viewPort;

  /**
   * Rotation passed to decoding, 90 until a frame supplies one.
   */
  public int windowRotation = 90;

  /**
   * Static, so all instances share it; it is refreshed before each capture.
   */
  private static Point screenSize;

  public final Object lock = new Object();

  private Context context;

  private ListenerHub.FrameListener contentListener = new ListenerHub.FrameListener() {
    @Override
    public void onPreviewStopped() {
      // Wakes the waiter early; frameReady stays false, so the wait ends as timed out.
      synchronized (lock) {
        lock.notifyAll();
      }
    }

    @Override
    public void onFrame(int[] viewPort, int captureWidth, int captureHeight, int cameraIndex,
                        boolean cameraIsFrontFacing, byte[] frameData, int rotation) {

      // Copied so later changes to the caller's arrays do not reach the snapshot.
      FrameSnapshot.this.viewPort = new int[viewPort.length];
      System.arraycopy(viewPort, 0, FrameSnapshot.this.viewPort, 0, viewPort.length);
      FrameSnapshot.this.captureWidth = captureWidth;
      FrameSnapshot.this.captureHeight = captureHeight;

      FrameSnapshot.this.windowRotation =
              CameraUtils.getDisplayOrientation(rotation, cameraIsFrontFacing);

      FrameSnapshot.this.frameData = Arrays.copyOf(frameData, frameData.length);

      synchronized (lock) {
        // A frame arriving after waitForFrame gave up is never marked ready, so captures stay
        // null.
        frameReady = !timedOut;
        lock.notifyAll();
      }
    }
  };

  FrameSnapshot(Context context, ListenerHub contentListenerHub) {
    listenerHub = contentListenerHub;
    this.context = context.getApplicationContext();
  }

  void start() {
    registerListener();
  }

  /**
   * Blocks up to timeout ms, then stops listening. timedOut is true unless a frame was ready.
   */
  void waitForFrame(long timeout) {
    synchronized (lock) {
      try {
        lock.wait(timeout);
      } catch (Exception e) {
        //ignore
      }
      timedOut = !frameReady;
    }
    unregisterListener();
  }

  /**
   * A null viewPort means the whole screen, and maxWidthOrHeight of 0 or less means no size limit.
   */
  byte[] captureJpeg(int maxWidthOrHeight, Rect viewPort) {
    byte[] snapshotJpeg = null;
    if (frameReady) {
      // refresh the screen size used to map the view port onto the frame
      updateScreenSize();
      snapshotJpeg =
              processFrame(frameData, captureWidth, captureHeight, screenSize.x, screenSize.y,
              viewPort, maxWidthOrHeight, windowRotation);
    }
    return snapshotJpeg;
  }

  String captureToFile(int maxWidthOrHeight, Rect viewPort) {
    String urlPath = null;
    byte[] watermarkJpeg;
    updateScreenSize();
    watermarkJpeg = captureJpeg(maxWidthOrHeight, viewPort);
    if (watermarkJpeg != null) {
      try {
        // Named by the current time in milliseconds, inside the app cache folder.
        String watermarkFile = System.currentTimeMillis() + ".jpg";
        String watermarkPath = context.getCacheDir().getAbsolutePath();
        FileUtils.writeBytesToFile(watermarkJpeg, watermarkPath, watermarkFile);
        String filePath = watermarkPath + File.separator + watermarkFile;
        CdnUploader tmpUploader = new CdnUploader();
        // Any failure in writing or uploading leaves urlPath null.
        urlPath = tmpUploader.upload("tmallscanlogo", filePath, "jpg", null);
      } catch (Exception e) {
        // dont care about
      }
    }
    return urlPath;
  }

  private void updateScreenSize() {
    if (screenSize == null) {
      screenSize = new Point();
    }
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    display.getSize(screenSize);
  }

  private void registerListener() {
    listenerHub.addListener(contentListener);
  }

  private void unregisterListener() {
    listenerHub.removeListener(contentListener);
  }

  private byte[] processFrame(byte[] data, int captureWidth, int captureHeight, int screenWidth,
                              int screenHeight, Rect formatElementLocation, int maxWidthOrHeight,
                              int windowRotation) {
    byte[] watermarkJpeg = null;
    try {
      if (formatElementLocation == null) {
        formatElementLocation = new Rect(0, 0, screenWidth, screenHeight);
      }
      int imageQuality = 80;
      //get jpeg data
      watermarkJpeg =
              ImageUtils.yuvToJpeg(data, ImageFormat.NV21, captureWidth, captureHeight, imageQuality);

      if (watermarkJpeg == null || watermarkJpeg.length == 0) {
        return null;
      }

      int[] targetSize = new int[2];
      int[] clipRect;
      Bitmap bitmap;
      // Reads as (limit set and frame larger than it) or rotation not 0, since && binds tighter
      // than ||, so any rotation forces a decode.
      if (maxWidthOrHeight > 0 && (maxWidthOrHeight < captureWidth || maxWidthOrHeight < captureHeight)
              || windowRotation != 0) {
        // Fills targetSize with the decoded, rotated size, and the crop is computed against that
        // size.
        bitmap = ImageUtils.decodeJpegScaled(watermarkJpeg, maxWidthOrHeight,
                windowRotation, targetSize);
        // crop image
        clipRect =
                computeCropRect(screenWidth, screenHeight, formatElementLocation, targetSize);

        // A crop covering the whole image just re-encodes the decoded bitmap.
        if (clipRect[0] == 0 && clipRect[1] == 0 && clipRect[2] == targetSize[0]
                && clipRect[3] == targetSize[1]) {
          return ImageUtils.bitmapToJpeg(bitmap, imageQuality);
        }
      } else // 不缩放
      {
        targetSize[0] = captureWidth;
        targetSize[1] = captureHeight;

        clipRect =
                computeCropRect(screenWidth, screenHeight, formatElementLocation, targetSize);

        if (clipRect[0] == 0 && clipRect[1] == 0 && clipRect[2] == targetSize[0]
                && clipRect[3] == targetSize[1]) {
          // With no scaling, no rotation and a full crop, the first JPEG is returned without
          // decoding it.
          return watermarkJpeg;
        }

        bitmap = ImageUtils.decodeJpegScaled(watermarkJpeg, -1, 0, targetSize);
      }

      //crop image
      if (bitmap == null) {
        return null;
      }
      // clipRect holds left, top, width and height, in that order.
      Bitmap croped =
              Bitmap.createBitmap(bitmap, clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      watermarkJpeg = ImageUtils.bitmapToJpeg(croped, imageQuality);

    } catch (Throwable e) {
      watermarkJpeg = null;
    }
    return watermarkJpeg;
  }

  /**
   * Maps the screen rectangle onto an image assumed centered and scaled to fill the screen. Screen
   * 1080x1920 and image 1280x720 give ratios 0.84 and 2.67; at 2.67 the visible part is 405x720,
   * offset (1280-405)/2 = 437, and the rectangle's left, top and size shrink by 2.67.
   */
  private int[] computeCropRect(int screenWidth, int screenHeight, Rect formatElementLocation,
                                int[] imageSize) {
    final int imageWidth = imageSize[0];
    final int imageHeight = imageSize[1];

    final int formatWidth = formatElementLocation.width();
    final int formatHeight = formatElementLocation.height();

    float xratio = 1.0f * screenWidth / imageWidth;
    float yratio = 1.0f * screenHeight / imageHeight;
    int resultFormatTop;
    int resultFormatLeft;
    int targetCaptureWidth;
    int targetCaptureHeight;
    int targetFormatWidth;
    int targetFormatHeight;
    int resultCx;
    int resultCy;
    // When the image is smaller in either direction, the larger ratio is used so the whole screen
    // fits inside the image.
    if (xratio > 1 || yratio > 1) { // screen is larger than image
      float ratio = Math.max(xratio, yratio);

      targetFormatWidth = (int) (formatWidth / ratio);
      targetFormatHeight = (int) (formatHeight / ratio);

      targetCaptureWidth = (int) (screenWidth / ratio);
      targetCaptureHeight = (int) (screenHeight / ratio);

      resultFormatLeft = (int) (formatElementLocation.left / ratio);
      resultFormatTop = (int) (formatElementLocation.top / ratio);

    } else // screen is smaller than image
    {
      // The image is at least as large as the screen both ways, so screen coordinates are used
      // unscaled.
      targetCaptureWidth = screenWidth;
      targetCaptureHeight = screenHeight;

      resultFormatLeft = formatElementLocation.left;
      resultFormatTop = formatElementLocation.top;

      targetFormatWidth = formatWidth;
      targetFormatHeight = formatHeight;
    }

    // Centers the visible area on the image, then adds the rectangle's own offset.
    resultCx = (imageWidth - targetCaptureWidth) / 2 + resultFormatLeft;
    resultCy = (imageHeight - targetCaptureHeight) / 2 + resultFormatTop;
    return new int[]{resultCx, resultCy, targetFormatWidth, targetFormatHeight};
  }

}
