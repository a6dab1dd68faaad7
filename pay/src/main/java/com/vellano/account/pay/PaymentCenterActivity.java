/*
 * Shows a checkout screen for an order passed in by Intent extras and lets the user pick one of
 * two pay types from a grid. A tap on a grid item runs payByThirdPart on a worker thread. That
 * method posts the order to the init-order URL, keeps the returned OrderSerial and starts a
 * payment activity inside this package for a result. onActivityResult hands that result to
 * handleOnPaymentResult, which maps it to a status code and, only when an OrderSerial was stored,
 * reports the order back to the server. All UI work from worker threads is posted through
 * mHandler.
 */
package com.vellano.account.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellano.account.login.LoginHelper;
import com.vellano.account.login.LoginManager;
import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaymentCenterActivity extends Activity {
    private List<PayAccount> accounts = new ArrayList<PayAccount>();

    private LayoutInflater mInflater;

    /**
     * -1 means no app id was passed; payByThirdPart then replaces it with the payment_app_id
     * integer resource before the first order request.
     */
    private int paymentAppid = -1;

    private float paymentAmount = 0.0f;// 充值总额

    private String paymentItemName;// 商品名称

    private int paymentItemAccount;// 商品数量

    private String paymentOrderId;
    private String paymentOrderSign;


    /**
     * Set from the tapped PayAccount key just before an order request, and passed along when the
     * payment result comes back.
     */
    private int paymentType;

    /**
     * Written on a worker thread by payByThirdPart after a successful order request and read by
     * reportOrderStatus; while it is empty no status report is sent.
     */
    private String orderSerial;//业务订单流水号，服务端返回

    public ProgressDialog mLoadingProgress;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads run on the UI thread, where dialogs, toasts and activities may be touched.
     */
    private Handler mHandler = new Handler();

    /**
     * Used both to start the payment activity and to recognise its result in
     * handleOnPaymentResult.
     */
    public static final int REQUEST_CODE_PAYMENT = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_center_activty);

        mInflater = LayoutInflater.from(this);

        paymentAppid = getIntent().getIntExtra("pay_appid", -1);
        paymentAmount = getIntent().getFloatExtra("pay_amount", 0.0F);
        paymentItemName = getIntent().getStringExtra("pay_item_name");
        paymentItemAccount = getIntent().getIntExtra("pay_item_amount", 0);
        paymentOrderId = getIntent().getStringExtra("pay_order_id");
        paymentOrderSign = getIntent().getStringExtra("pay_order_sign");

        // A non-positive amount or a missing order id or sign asks the screen to close, since no
        // order request can be built without them.
        if (paymentAmount <= 0.0F || TextUtils.isEmpty(paymentOrderId) || TextUtils.isEmpty(paymentOrderSign)) {
            finish();
        }

        // Falls back to the generic recharge item name when none was given; a positive item count
        // is then prefixed to the shown name, e.g. count 5 and name "coins" display "5coins".
        if (TextUtils.isEmpty(paymentItemName)) {
            paymentItemName = getString(R.string.recharge_good_name);
        }

        ((TextView) findViewById(R.id.payment_item_name)).setText((paymentItemAccount > 0? (paymentItemAccount + paymentItemName) : paymentItemName));
        ((TextView) findViewById(R.id.payment_item_price)).setText(subZeroAndDot(paymentAmount + "") + getString(R.string.payment_yuan));

        // When no user is logged in, the user name line keeps its layout text.
        if (LoginManager.getInstance().getCurrentUserInfo() != null) {
            ((TextView) findViewById(R.id.payment_center_user_name)).setText(getString(R.string.account_text) + LoginManager.getInstance().getCurrentUserInfo().nickName);
        }

        mLoadingProgress = new ProgressDialog(this);
        mLoadingProgress.setMessage(getString(R.string.account_loading));
        // Shown when a pay type is tapped and dismissed by each posted outcome of the order
        // request.
        mLoadingProgress.setCancelable(true);

        GridView gridview = (GridView) findViewById(R.id.account_info_gridview);
        PayAccountAdapter adapter = new PayAccountAdapter();
        gridview.setAdapter(adapter);

        findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter reads the accounts list by reference, so filling it after setAdapter still
        // shows both entries when the grid first lays out.
        initPayAccounts();
    }

    /**
     * 使用java正则表达式去掉多余的.与0
     */

    private String subZeroAndDot(String s) {
        // Only strings with a dot after the first character are trimmed, so whole numbers like
        // "100" keep their zeros. Example: 12.5f prints as "12.5" and stays; 10.0f prints as
        // "10.0", loses the trailing zero to give "10." and then the dot to give "10".
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }


    private void initPayAccounts() {
        // Grid order follows insertion order, and each key becomes the PayType of the order
        // request.
        accounts.add(new PayAccount(Constant.PAY_TYPE_ZHIFUBAO, getString(R.string.payment_zhifubao), R.drawable.paycenter_zhifubao));
        accounts.add(new PayAccount(Constant.PAY_TYPE_WEIXIN, getString(R.string.payment_weixin), R.drawable.paycenter_weixin));
    }

    /**
     * 支付完成后返回结果时调用
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleOnPaymentResult(requestCode, resultCode, data, this,paymentType);
    }

    /**
     * Only a RESULT_OK answer to REQUEST_CODE_PAYMENT is processed; anything else, including the
     * user backing out of the payment activity, shows the payment error toast.
     */
    public void handleOnPaymentResult(int requestCode, int resultCode, Intent data, Activity act, int paymentType) {
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode == Activity.RESULT_OK) {
            String result = data.getExtras().getString("pay_result");
            // A pay_result text other than the four known words keeps status at -1, which is still
            // passed on.
            int status = -1;
            if("success".equalsIgnoreCase(result)) {
                status = PayManager.PAY_RESULT_CODE_SUCCESS;
            } else if("fail".equalsIgnoreCase(result)) {
                status = PayManager.PAY_RESULT_CODE_FAIL;
            } else if("cancel".equalsIgnoreCase(result)) {
                status = PayManager.PAY_RESULT_CODE_CANCEL;
            } else if("invalid".equalsIgnoreCase(result)) {
                status = PayManager.PAY_RESULT_CODE_INVALID;
            }

            PayHandler.paySuccessOnResult(act, mHandler, status, paymentItemName, paymentOrderId);
            // Reports back whatever the status was, using the OrderSerial stored by the preceding
            // order request.
            reportOrderStatus(this);
        } else {
            Toast.makeText(act,
                    R.string.payment_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the network request off the main thread; every branch that touches the dialog, toasts
     * or activities posts back through mHandler.
     */
    private void payByThirdPart(final Activity ctx, final Handler mHandler, final int payType, final String partnerOdSerial, final String goodName, final String goodEx, final float amount, final ProgressDialog mLoadingProgress) {

        ThreadUtil.executeMore(new Runnable() {
            public void run() {
                try {
                    // Without a usable login session the order is not sent: the dialog is closed,
                    // the user is sent to log in and this screen finishes.
                    if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingProgress.dismiss();
                                Toast.makeText(ctx.getApplicationContext(), R.string.account_session_timeout, Toast.LENGTH_SHORT).show();
                                LoginManager.getInstance().login(ctx, null);
                                ctx.finish();
                            }
                        });
                        return;
                    }
                    if (paymentAppid < 0) {
                        paymentAppid = ctx.getResources().getInteger(R.integer.payment_app_id);
                    }
                    // The request body carries the pay type, partner id, order id and sign, and
                    // the amount as text; for example, 12.5f is sent as "12.5".
                    JSONObject json = new JSONObject();
                    json.put("PayType", payType);
                    json.put("PartnerId", paymentAppid);
                    json.put("PartnerOdSerial", partnerOdSerial);
                    json.put("OrderSign", paymentOrderSign);
                    json.put("GoodName",goodName);
                    json.put("GoodEx", goodEx);
                    json.put("Amount",amount+"");
                    String jsonStr=json.toString();

                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    HttpCommon http = new HttpCommon(Constant.INIT_ORDER_URL);
                    // Adds the shared request values to paramsMap, computed with the JSON body,
                    // before the POST.
                    LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
                    final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

                    if (csResult.isRequestOK()) {

                        String result = csResult.getResponseJson();
                        JSONObject resultjson = new JSONObject(result);
                        // Kept for reportOrderStatus once the payment activity returns.
                        orderSerial =  resultjson.optString("OrderSerial");
                        // PayParam is handed unchanged to the payment activity as its charge
                        // extra.
                        final String  PayParam = resultjson.getString("PayParam");
                        Log.e("xxxgetorderSerial",orderSerial);
                        // 支付接口请求成功，调用支付界面
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingProgress.dismiss();
                                Intent intent = new Intent();
                                String packageName = ctx.getPackageName();
                                // The payment activity is addressed by a class name under this
                                // app's package, so it has to be declared in this app's manifest
                                // for the start to succeed.
                                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                                intent.setComponent(componentName);
                                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", PayParam);
                                // Starting it on ctx delivers the result to ctx's onActivityResult
                                // under REQUEST_CODE_PAYMENT.
                                ctx.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                            }
                        });
                    } else {
                        // 支付接口请求失败
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingProgress.dismiss();
                                // Shows the server's result message for a rejected order.
                                Toast.makeText(ctx, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the stored OrderSerial to the report URL in the background; the outcome only goes to
     * the log, and the UI is touched only when the session has lapsed.
     */
    private void reportOrderStatus(final Activity ctx) {
        // There is nothing to report when no order request succeeded in this activity.
        if (TextUtils.isEmpty(orderSerial)) return;
        ThreadUtil.executeMore(new Runnable() {
            public void run() {
                try {
                    if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingProgress.dismiss();
                                Toast.makeText(ctx.getApplicationContext(), R.string.account_session_timeout, Toast.LENGTH_SHORT).show();
                                LoginManager.getInstance().login(ctx, null);
                                ctx.finish();
                            }
                        });
                        return;
                    }
                    JSONObject json = new JSONObject();
                    json.put("OrderSerial", orderSerial);
                    Log.e("xxxreportOrderStatus", json.toString());
                    String jsonStr=json.toString();

                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    HttpCommon http = new HttpCommon(Constant.REPORT_ORDER_URL);
                    LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
                    ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

                    if (csResult.isRequestOK()) {
                        Log.e("reportOrderStatus", "success");
                    } else {
                        Log.e("reportOrderStatus", "fail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One selectable pay type: the key sent as PayType, plus its label and its icon.
     */
    class PayAccount {
        public PayAccount(int key, String name, int drawableId) {
            this.key = key;
            this.name = name;
            this.iconDrawableId = drawableId;
        }

        public int key;

        public String name;

        public int iconDrawableId;
    }

    /**
     * Caches the two child views of a grid cell in the cell's tag, so recycled cells skip
     * findViewById.
     */
    public class PayAccountViewHolder {
        public ImageView mImageView;

        public TextView mTitleView;
    }

    /**
     * Serves the accounts list to the grid, with the position doubling as the item id.
     */
    class PayAccountAdapter extends BaseAdapter {

        public int getCount() {
            return accounts.size();
        }

        public Object getItem(int position) {
            return accounts.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid offers one, otherwise inflates a new cell and stores a
         * holder in its tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PayAccountViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.payment_center_item, null);

                holder = new PayAccountViewHolder();
                holder.mImageView = (ImageView) view.findViewById(R.id.image);
                holder.mTitleView = (TextView) view.findViewById(R.id.title);

                view.setTag(holder);
            } else {
                holder = (PayAccountViewHolder) view.getTag();
            }

            final PayAccount item = accounts.get(position);
            holder.mTitleView.setText(item.name);
            holder.mImageView.setImageResource(item.iconDrawableId);

            // The listener is replaced on every bind, so a recycled cell always pays with the item
            // now at its position.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Rechecks the amount before showing the dialog; a non-positive amount only
                    // gets a toast.
                    if (paymentAmount <= 0.0F) {
                        Toast.makeText(PaymentCenterActivity.this, getString(R.string.payment_wrong_amount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mLoadingProgress.show();
                    paymentType = item.key;
                    // The item name is sent as both GoodName and GoodEx.
                    payByThirdPart(PaymentCenterActivity.this, mHandler, item.key, paymentOrderId, paymentItemName, paymentItemName, paymentAmount, mLoadingProgress);
                }
            });

            return view;
        }
    }

}
