/*
 * Lets the user pick an amount from a grid and passes the chosen amount on to PayActivity.
 * onCreate binds views, fills feeList with fixed amounts, attaches an adapter over that same list,
 * then wires listeners. A grid tap posts a message whose what is the tapped position; the handler
 * looks the amount up in feeList and writes it into totalFeeText, which the settle button reads
 * back, rejects if zero, and forwards as the total_fee extra.
 */
package com.belritro.xiaobo.ui.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;
import com.belritro.xiaobo.model.TextHolder;
import com.belritro.xiaobo.model.TrackDetail;

import java.util.ArrayList;
import java.util.List;

/***
 * 支付购物车
 */
public class WXShoppingCartActivity extends BaseActivity {
    private GridView gridView;
    /**
     * Backs both the adapter and the handler lookup, so a grid position indexes straight into it.
     */
    private List<TextHolder> feeList = new ArrayList<TextHolder>();//可选金额
    private TextView totalFeeText;
    private Button settleButton;
    
    /**
     * findViews must run first, since the other two steps use the views it binds.
     */
    private void initAll() {
        findViews();
        setupFeeGrid();
        setupListeners();
    }

    private void findViews() {
        gridView = (GridView) findViewById(R.id.list_pay_fen);
        totalFeeText = (TextView) findViewById(R.id.tv_total_fee);
        settleButton = (Button) findViewById(R.id.btn_settle_accounts);
    }

    private void setupFeeGrid() {
        titleBar.setTitle("随喜");

        //填充数据
        for (int i = 1; i < 10; i++) {
            TextHolder fee = new TextHolder();
            fee.setText(String.valueOf(i + 2));
            feeList.add(fee);
        }
        // Same list object, not a copy, so what the adapter shows always matches what the handler
        // reads.
        List<TextHolder> feeLists = feeList;
        for (int i = 0; i < feeLists.size(); i++) {
            Logger.d("feeLists: \n" + feeLists.get(i).getText());
        }
        //设置适配器
        FeeAdapter adapter = new FeeAdapter(this, feeLists);
        gridView.setAdapter(adapter);
    }

    private void setupListeners() {
        //金额选择
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is sent on, which works because the handler reads feeList, the
                // same list the adapter displays.
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof TextHolder) {
                    handler.sendMessage(handler.obtainMessage(position));
                }
            }
        });

        //结算
        settleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断选择的价格是不是0
                if (Integer.parseInt(totalFeeText.getText().toString()) == 0) {
                    Toast.makeText(getApplication(), "还没有选择金额", Toast.LENGTH_SHORT).show();
                }
                //若不是0，直接进入支付逻辑
                else {
                    Intent intent = new Intent(WXShoppingCartActivity.this, PayActivity.class);
                    // PayActivity reads this under total_fee and sends it as the order amount.
                    intent.putExtra("total_fee",totalFeeText.getText());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_shopping_cart);
        initAll();
    }

    /**
     * 收到事件时隐藏标题栏右侧图标和播放栏
     */
    @Override
    public void onEventMainThread(TrackDetail e) {
        titleBar.setRightImgVisibility(View.GONE);
        playerBar.setVisibility(View.GONE);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is a grid position, e.g. 4 selects the "7" entry.
            totalFeeText.setText(feeList.get(msg.what).getText());
        }
    };

    /**
     * Adapter over the fee list that reuses row views by keeping a ViewHolder in each row's tag.
     */
    private class FeeAdapter extends BaseAdapter {
        private Context context;
        private List<TextHolder> fees;

        FeeAdapter(Context context, List<TextHolder> fees) {
            this.context = context;
            this.fees = fees;
        }

        @Override
        public int getCount() {
            return fees.size();
        }

        @Override
        public Object getItem(int position) {
            return fees.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since entries have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when none is offered for reuse; recycled rows already carry
            // their holder in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_pay_fee, null);
                holder = new ViewHolder();
                holder.feeText = (TextView) convertView.findViewById(R.id.tv_fee);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TextHolder fee = (TextHolder) getItem(position);
            holder.feeText.setText(fee.getText());

            Logger.d("fee: " + fee.getText());
            return convertView;
        }

        private class ViewHolder {
            TextView feeText;
        }
    }


}
