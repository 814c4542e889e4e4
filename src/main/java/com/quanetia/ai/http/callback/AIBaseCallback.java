package com.quanetia.ai.http.callback;

/**
 * Answer of a face service request, delivered on the main thread.
 */
public interface AIBaseCallback<T> {

    void onResponse(T t);

    /** msg: the reason to show; code: the service's result code, or -1 when it was not reached. */
    void onFail(String msg, String code);
}
