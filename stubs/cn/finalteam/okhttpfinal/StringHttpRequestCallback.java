// Stand-in for okhttpfinal (cn.finalteam.okhttpfinal, not served): callback of a request whose body
// is read as a string. HttpRequest calls it on the main thread: onStart, then onSuccess(body) or
// onFailure(code, message), then onFinish.
package cn.finalteam.okhttpfinal;

public class StringHttpRequestCallback {
    public void onStart() {
    }

    protected void onSuccess(Object body) {
    }

    public void onFailure(int errorCode, String msg) {
    }

    public void onFinish() {
    }
}
