// Stand-in for the online-audio content SDK (no server): the answer to one CommonRequest call, delivered on the main thread.
package com.ximalaya.ting.android.opensdk.datatrasfer;

public interface IDataCallBack<T> {

    void onSuccess(T result);

    void onError(int code, String message);
}
