/*
 * Starts a payment. Each overload stores the caller's callback in PayHandler, then launches a
 * screen with the order id and signature as intent extras. recharge opens PaymentActionActivity,
 * where the user chooses an amount first; pay opens PaymentCenterActivity directly with a known
 * amount and item name. The outcome arrives later through PayHandler.paySuccessOnResult, which
 * calls the stored callback and clears it.
 */
package com.vellano.account.pay;

import android.content.Context;
import android.content.Intent;

public class PayManager {
	/**
	 * Created eagerly and has no instance fields; the only state the methods touch is PayHandler's
	 * static callback.
	 */
	private static PayManager instance=new PayManager();
	
	 /**
     * <H2>支付成功</H2>
     */
    public static final int PAY_RESULT_CODE_SUCCESS = 0;
    
    /**
     * <H2>支付失败</H2>
     */
    public static final int PAY_RESULT_CODE_FAIL = 1;
    
    /**
     * <H2>用户取消支付</H2>
     */
    public static final int PAY_RESULT_CODE_CANCEL = 2;
    
    /**
     * <H2>无效token</H2>
     */
    public static final int PAY_RESULT_CODE_INVALID = 3;
    
	
	public static PayManager getInstance()
	{
		return instance;
	}
	
	/**
	 * No app id, good name, ratio or item list is sent, so PaymentActionActivity falls back to its
	 * resource defaults for the good name, ratio and items.
	 */
	public void recharge(final Context ctx, String orderId, String orderSign, PayHandler.PayCallBack callBack)
	{
	    PayHandler.mPayCallBack = callBack;
	    Intent intent = new Intent();
	    intent.setClass(ctx, PaymentActionActivity.class);
	    intent.putExtra("pay_order_id", orderId); 
	    intent.putExtra("pay_order_sign", orderSign);
        // NEW_TASK lets the activity start from a context that is not itself an activity, such as
        // an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
	}
	
	/**
	 * An empty goodName or rechargeItems, or a negative ratio, is still replaced by the resource
	 * defaults on the recharge screen. rechargeItems is read there as comma-separated item counts.
	 */
	public void recharge(final Context ctx, String orderId, String orderSign, int appid, String goodName,int ratio,String rechargeItems, PayHandler.PayCallBack callBack)
    {
        PayHandler.mPayCallBack = callBack;
        Intent intent = new Intent();
        intent.setClass(ctx, PaymentActionActivity.class);
        intent.putExtra("pay_appid", appid);
        intent.putExtra("pay_goodName", goodName);
        intent.putExtra("pay_ratio", ratio);
        intent.putExtra("pay_rechargeItems", rechargeItems);
        intent.putExtra("pay_order_id", orderId);
        intent.putExtra("pay_order_sign", orderSign);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
	
	/**
	 * The amount goes out as a float under pay_amount, and the name under pay_item_name, which is
	 * the same key the recharge screen uses when it forwards its choice.
	 */
	public void pay(final Context ctx,String name,float amount,String orderId, String orderSign, PayHandler.PayCallBack callBack)
	{
	    PayHandler.mPayCallBack = callBack;
		Intent intent = new Intent();
		intent.setClass(ctx, PaymentCenterActivity.class);
		intent.putExtra("pay_amount", amount);
		intent.putExtra("pay_item_name", name);
        intent.putExtra("pay_order_id", orderId); 
        intent.putExtra("pay_order_sign", orderSign);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
		ctx.startActivity(intent);
	}
	
	/**
	 * Same as the other pay overload, but also passes appid.
	 */
	public void pay(final Context ctx,String name,float amount,String orderId, String orderSign, int appid,  PayHandler.PayCallBack callBack)
    {
        PayHandler.mPayCallBack = callBack;
        Intent intent = new Intent();
        intent.setClass(ctx, PaymentCenterActivity.class);
        intent.putExtra("pay_appid", appid);
        intent.putExtra("pay_amount", amount);
        intent.putExtra("pay_item_name", name);
        intent.putExtra("pay_order_id", orderId);  
        intent.putExtra("pay_order_sign", orderSign);      
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
	
}
