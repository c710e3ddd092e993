/*
 * Hosts the order summary screen. On first creation it adds an OrderSummaryFragment, built with
 * newInstance(true), into R.id.container. When the activity is recreated from saved state, the
 * fragment manager restores the fragment instead, and the field then stays null.
 */
package com.dorririx.zmonitor2.activity.action;

import android.os.Bundle;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ResumoPedidosActivity extends BaseFullscreenActivity {
    OrderSummaryFragment orderSummaryFragment;
    static NumberFormat nf = new DecimalFormat("##.###");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_resumo);
        if (savedInstanceState == null) {
            this.orderSummaryFragment = OrderSummaryFragment.newInstance(true);
            this.getSupportFragmentManager().beginTransaction().add(R.id.container, this.orderSummaryFragment).commit();
        }
    }
}
