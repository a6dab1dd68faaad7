/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth, com.tencent.connect), which is not served: receives the sign-in result.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
