package okxx.sdk.model;

import android.os.Bundle;

/**
 * The result of an SDK call: onSuccess with its value, or onResult with a Bundle that says why not
 * (PayClient puts the code under "code" and the message under "msg").
 */
public interface PayCallback<T> {

    void onSuccess(T obj);

    void onResult(Bundle bundle);
}
