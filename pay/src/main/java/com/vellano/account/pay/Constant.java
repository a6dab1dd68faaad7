/*
 * Holds shared constants for the payment module: integer codes for four payment types, and the
 * server endpoints for creating an order and reporting its status.
 */
package com.vellano.account.pay;

public class Constant {
    //PAY 
    public static int PAY_TYPE_ZHIFUBAO = 1;
    public static int PAY_TYPE_WEIXIN = 2;
    public static int PAY_TYPE_YINHANGKA = 3;
    public static int PAY_TYPE_BAIDU = 4;
    
    public static final String HOST = "https://payapi.example";
    
    public static final String INIT_ORDER_URL = HOST + "/pay/InitOrder";
    
    public static final String REPORT_ORDER_URL = HOST + "/pay/ReportOrderStatus";
}
