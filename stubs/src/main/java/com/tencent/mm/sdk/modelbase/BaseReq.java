/*
 * Stand-in for WeChat's sign-in SDK (com.tencent.mm.sdk), not served under this package: the base of a request to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
