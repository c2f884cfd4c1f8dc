/*
 * Shows a fixed list of banks, each paired with a numeric code string, through BankListAdapter.
 * Tapping a row writes that bank's id and name into AddBankAccountActivity's static fields and
 * closes this screen, so the bank choice is handed back through shared static state rather than an
 * Intent result.
 */
package com.rd.grcf.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rd.grcf.R;

import java.util.ArrayList;
import java.util.List;

public class BankListActivity extends Activity implements
        AdapterView.OnItemClickListener {
    /**
     * Backing list handed to the adapter; it is filled in onCreate before the adapter is built,
     * and its insertion order is the display order.
     */
    List<Bank> mBanklist = new ArrayList<Bank>();
    BankListAdapter mbanklistAdapter;// 银行列表adapter
    ListView my_bank_list;// 银行列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_finance_bank_list);
        my_bank_list = (ListView) findViewById(R.id.my_bank_list);
        my_bank_list.setOnItemClickListener(this);

        // Each entry pairs a code string with a display name; the codes are the ids written back
        // to AddBankAccountActivity.
        mBanklist.add(new Bank("300", "工商银行"));
        mBanklist.add(new Bank("301", "中国银行"));
        mBanklist.add(new Bank("302", "建设银行"));
        mBanklist.add(new Bank("303", "农业银行"));

        mBanklist.add(new Bank("463", "交通银行"));
        mBanklist.add(new Bank("465", "广发银行"));
        mBanklist.add(new Bank("466", "招商银行"));
        mBanklist.add(new Bank("467", "平安银行"));
        mBanklist.add(new Bank("468", "兴业银行"));
        mBanklist.add(new Bank("469", "民生银行"));
        mBanklist.add(new Bank("470", "华夏银行"));
        mBanklist.add(new Bank("471", "浦发银行"));
        mBanklist.add(new Bank("472", "中信银行"));
        mBanklist.add(new Bank("1596", "邮政银行"));

        mbanklistAdapter = new BankListAdapter(this, mBanklist);
        my_bank_list.setAdapter(mbanklistAdapter);
    }

    /**
     * 每个项目点击事件监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (mBanklist.size() > 0) {
            // The cast requires the adapter's items to be Bank objects.
            Bank bank = (Bank) my_bank_list.getItemAtPosition(position);
            // The static fields are set before finish() so they already hold the choice when this
            // screen closes.
            AddBankAccountActivity.chonsebankID = bank.getId();
            AddBankAccountActivity.chonsebankname = bank.getName();
            finish();
        }
    }

}
