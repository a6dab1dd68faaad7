/*
 * Recharge screen: the user picks an amount from a grid of preset items or types a number. The
 * submit button forwards the amount, with the order id and signature from the launching intent, to
 * PaymentCenterActivity. Preset items come from a comma-separated list of item counts, and each
 * count is divided by the ratio to get its price. Both the grid and the text field go through
 * setPaymentAmount, which sets paymentAmount and the highlighted label. The static paymentFinished
 * flag, set by PayHandler, makes this screen close itself once the user comes back after a payment
 * ends.
 */
package com.vellano.account.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellano.account.login.LoginManager;
import com.dian91.account.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentActionActivity extends Activity {
    private List<PayUnit> payUnits = new ArrayList<PayUnit>();
    private GridView payUnitGridView;
    private LayoutInflater mInflater;
    private PayUnitAdapter payUnitAdapter;

    /**
     * The PayUnit currently flagged as selected, so it can be cleared before another item is
     * picked or when the user types.
     */
    private PayUnit lastSelectedItem = null;

    private TextView showMaozhuaTextView = null;
    private TextView payHint1TextView = null;
    private TextView payHint2TextView = null;
    private EditText textInputEditText = null;
    /**
     * -1 means no app id was supplied; only a positive value is forwarded on submit.
     */
    private int paymentAppid = -1;
    /**
     * Price chosen from the grid or the text field; 0 means nothing valid is chosen and blocks
     * submission.
     */
    private int paymentAmount = 0;

    private String paymentOrderId;
    private String paymentOrderSign;
    
    private String paymentGoodName;
    /**
     * Units of the good per one unit of money; a negative value means none was supplied and is
     * replaced by the resource default.
     */
    private int ratio = -1;
    private String paymentRechargeItems;
    
    /**
     * Static so PayHandler can set it from another activity; onResume reads it and resets it.
     */
    public static boolean paymentFinished = false;
    
    public ProgressDialog mLoadingProgress;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_action_activty);
        paymentOrderId = this.getIntent().getStringExtra("pay_order_id");
        paymentOrderSign = this.getIntent().getStringExtra("pay_order_sign");
        // Both the order id and the signature are required; if either is empty the screen is
        // closed.
        if(TextUtils.isEmpty(paymentOrderId) || TextUtils.isEmpty(paymentOrderSign))
        {
            finish();
        }
        
        paymentAppid =this.getIntent().getIntExtra("pay_appid", -1);
        paymentGoodName = this.getIntent().getStringExtra("pay_goodName");
        ratio = this.getIntent().getIntExtra("pay_ratio", -1);
        paymentRechargeItems = this.getIntent().getStringExtra("pay_rechargeItems");
        
        if(TextUtils.isEmpty(paymentGoodName)){
            paymentGoodName = getString(R.string.recharge_good_name);
        }
        
        if(ratio < 0){
            ratio = getResources().getInteger(R.integer.recharge_ratio);
        }

        if(TextUtils.isEmpty(paymentRechargeItems)){
            paymentRechargeItems = getString(R.string.recharge_items);
        }
        
        paymentFinished = false;
        mInflater = LayoutInflater.from(this);
        
        if(LoginManager.getInstance().getCurrentUserInfo() != null){
            ((TextView) findViewById(R.id.payment_action_user_name)).setText(getString(R.string.account_text) + LoginManager.getInstance().getCurrentUserInfo().nickName);
        }
        showMaozhuaTextView = (TextView)findViewById(R.id.get_maozhua_amount);
        payHint1TextView = (TextView) findViewById(R.id.payment_action_hint_1); 
        payHint2TextView = (TextView) findViewById(R.id.payment_action_hint_2);
        textInputEditText = (EditText)findViewById(R.id.input_custom_pay);
        
        payUnitGridView = (GridView) findViewById(R.id.pay_unit_gridview);
        payUnitAdapter = new PayUnitAdapter();
        payUnitGridView.setAdapter(payUnitAdapter);
        
        mLoadingProgress = new ProgressDialog(PaymentActionActivity.this);
        mLoadingProgress.setMessage(getString(R.string.account_loading));
        mLoadingProgress.setCancelable(true);

        //设置相应的提示内容
        payHint1TextView.setText("请选择充值的" + paymentGoodName + "数量");
        payHint2TextView.setText(ratio + paymentGoodName + "=1元");
        
        // Example: items "60,120,300,600" with ratio 10 give four units priced 6, 12, 30 and 60,
        // laid out in 2 columns (half the item count).
        String[] payUnitName = paymentRechargeItems.split(",");
        int[] payUnitKey = new int[payUnitName.length];
        payUnitGridView.setNumColumns(payUnitName.length / 2);
        for(int i=0; i<payUnitName.length; i++){
            // Integer division rounds down, so 25 with ratio 10 gives 2. An entry that is not a
            // number makes Integer.valueOf throw NumberFormatException.
            payUnitKey[i] = Integer.valueOf(payUnitName[i]) / ratio;
            payUnits.add(new PayUnit(payUnitKey[i], payUnitName[i]));
        }

        // 设置默认的选项
        setNewSelectedItem(payUnits.get(0));
        this.findViewById(R.id.top_pannel_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentActionActivity.this.finish();
            }
        });
        
        this.findViewById(R.id.submit_payment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero amount comes from an empty or zero text field, or from a preset whose
                // count is below the ratio.
                if (paymentAmount <= 0) {
                    Toast.makeText(PaymentActionActivity.this, R.string.payment_choose_right_amount,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(PaymentActionActivity.this, PaymentCenterActivity.class);
                if(paymentAppid > 0){
                	intent.putExtra("pay_appid", paymentAppid);
                }
                // pay_amount is the price as a float and pay_item_amount is the count of the good;
                // price 6 with ratio 10 sends 6.0 and 60.
                intent.putExtra("pay_amount", paymentAmount * 1.0f);
                intent.putExtra("pay_item_name", paymentGoodName);
                intent.putExtra("pay_item_amount", paymentAmount * ratio);
                intent.putExtra("pay_order_id", paymentOrderId);
                intent.putExtra("pay_order_sign", paymentOrderSign);
                // Started from this activity, so no NEW_TASK flag is needed. This screen stays
                // open until onResume sees paymentFinished.
                startActivity(intent);
            }
        });
        
        // 设置更新监听事件
        textInputEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;// 监听前的文本
            private int editStart;// 光标开始位置
            private int editEnd;// 光标结束位置
            // Limit used on temp, the text captured before the edit: if that text was already
            // longer than this, the new character is removed.
            private final int charMaxNum = 5;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = textInputEditText.getSelectionStart();
                editEnd = textInputEditText.getSelectionEnd();
                // 超过最大长度时删除刚输入的字符
                if (temp != null && temp.length() > charMaxNum) {
                    // Removes the character just before the cursor. The cursor position is saved
                    // first because setText resets the selection.
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    textInputEditText.setText(s);
                    textInputEditText.setSelection(tempSelection);
                }

                // Typing clears the grid highlight. An empty field sets the amount to 0, and text
                // that is not a number makes Integer.valueOf throw.
                restoreSelectedItem();
                setPaymentAmount(TextUtils.isEmpty(s.toString()) ? 0 : Integer.valueOf(s.toString()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(paymentFinished)
        {
            paymentFinished = false;
            this.finish();
        }
    }

    /**
     * Formats the count into the payment_need_amount string and colours from index 4, exclusive of
     * 5 plus the digit count minus one. So count 0 colours one character, and count 30 colours
     * indices 4 to 6.
     */
    private void setPaymentAmount(int count) {
        SpannableStringBuilder builder = new SpannableStringBuilder(String.format(
                getString(R.string.payment_need_amount), "" + count));
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#ffffc52d"));
        
        // Negative counts are clamped to 0.
        if (count <= 0) {
            paymentAmount = 0;
            builder.setSpan(redSpan, 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            paymentAmount = count;
            builder.setSpan(redSpan, 4, 5 + String.valueOf(count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        showMaozhuaTextView.setText(builder);
    }

    /**
     * Clears only the flag; lastSelectedItem keeps its reference until setNewSelectedItem replaces
     * it.
     */
    private void restoreSelectedItem() {
        if (lastSelectedItem != null) {
            lastSelectedItem.isSelected = false;
            payUnitAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Callers clear the previous item first with restoreSelectedItem; otherwise two items would
     * show as selected.
     */
    private void setNewSelectedItem(final PayUnit item){
    	item.isSelected = true;
        lastSelectedItem = item;
        setPaymentAmount(item.key);
        payUnitAdapter.notifyDataSetChanged();
    }
    
    /**
     * key is the price for this item and name is the raw item count shown in the grid.
     */
    class PayUnit {
        public String name;
        public int key;
        public boolean isSelected;

        public PayUnit(int key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    public class PayUnitViewHolder {
        public TextView mTitleView;
    }

    /**
     * Renders payUnits, reusing recycled row views through the PayUnitViewHolder stored in each
     * view's tag.
     */
    class PayUnitAdapter extends BaseAdapter {

        public int getCount() {
            return payUnits.size();
        }

        public Object getItem(int position) {
            return payUnits.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PayUnitViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.payment_unit_item, null);

                holder = new PayUnitViewHolder();

                holder.mTitleView = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (PayUnitViewHolder) convertView.getTag();
            }
            final PayUnit item = payUnits.get(position);

            holder.mTitleView.setText(item.name);
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the field fires the text watcher, which sets the amount to 0, so
                    // selecting the item must come after it for the item's price to take effect.
                    textInputEditText.setText("");
                    restoreSelectedItem();
                    setNewSelectedItem(item);
                }
            });
            // The selected item is disabled, so it cannot be clicked again, and is drawn in a
            // different text colour from the others.
            if(item.isSelected)
            {
                convertView.setEnabled(false);
                holder.mTitleView.setTextColor(Color.parseColor("#ffffffff"));
            }
            else
            {
                convertView.setEnabled(true);
                holder.mTitleView.setTextColor(Color.parseColor("#00bcd5"));
            }
            return convertView;
        }
    }
}
