/* Stand-in for the afinal library's AjaxCallBack: the result of a FinalHttp request, delivered on the main thread. */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public boolean isProgress() {
        return true;
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, String strMsg) {
    }
}
