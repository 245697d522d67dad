// Stand-in for okhttpfinal (cn.finalteam.okhttpfinal, not served): callback of HttpRequest.download,
// called on the main thread.
package cn.finalteam.okhttpfinal;

/**
 * okhttpfinal's download callback also has onStart and onProgress; this stub has only onDone and
 * onFailure, so no progress is ever reported.
 */
public class FileDownloadCallback {
    public void onDone() {
    }

    public void onFailure() {
    }
}
