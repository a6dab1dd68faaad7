/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth, com.tencent.connect), which is not served: the request and result codes of the QQ app's sign-in screen.
 */
package com.tencent.connect.common;

import android.app.Activity;

public class Constants {
    public static final int REQUEST_LOGIN = 3101;
    public static final int ACTIVITY_OK = Activity.RESULT_OK;
}
