/*
 * Reuses InfoView's page and builds only the payment address, taking student, institute, message
 * and amount from the intent.
 */
package com.lorriza.g1230ac.activity;

import android.content.Intent;

/**
 * Payment page of the server for the tuition a Q&A message asks for.
 */
public class PayWebViewActivity extends InfoView {

	@Override
	String pageUrl() {
		Intent i = getIntent();
		return SERVER + "m/pay.php?sid=" + i.getIntExtra("StudentID", -1) + "&iid=" + i.getIntExtra("InstituteID", -1)
				+ "&mid=" + i.getIntExtra("MessageID", -1) + "&amount=" + i.getIntExtra("Amount", 0);
	}
}
