/*
 * Has no UI: onCreate passes the five order extras to PayService.pay and finishes at once. It sets
 * RESULT_PAID (9) on success and RESULT_CANCELED otherwise, so a caller using
 * startActivityForResult reads the outcome from resultCode.
 */
package com.lorrazo.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alipay.PayService;

/**
 * 支付: 按网页传来的订单(pay_trade_no, pay_subject, pay_total_fee, pay_body, pay_notify_url)通过支付服务付款,
 * 付款成功时返回RESULT_PAID
 */
public class PayActivity extends Activity {
	public static final int RESULT_PAID = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean paid = PayService.pay(intent.getStringExtra("pay_trade_no"), intent.getStringExtra("pay_subject"),
				intent.getStringExtra("pay_total_fee"), intent.getStringExtra("pay_body"), intent.getStringExtra("pay_notify_url"));
		setResult(paid ? RESULT_PAID : RESULT_CANCELED);
		finish();
	}
}
