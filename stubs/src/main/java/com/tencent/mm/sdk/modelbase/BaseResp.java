/*
 * Stand-in for WeChat's sign-in SDK (com.tencent.mm.sdk), not served under this package: the base of an answer from the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
}
