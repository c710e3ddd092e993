/*
 * Numeric keypad screen that builds a decimal quantity as text and, on confirm, stores it through
 * RepositoryManager for the consumption id given in the intent.
 */
package com.dorririx.zmonitor2.activity.action;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.BaseFullscreenActivity;
import com.dorririx.zmonitor2.db.RepositoryManager;

public class SetQtyActivity extends BaseFullscreenActivity {

    TextView display;
    /**
     * Keypad text: starts at 0 and holds at most one dot.
     */
    String qty = "0";
    /**
     * Read from the id_cons extra; 0 when the extra is missing.
     */
    int id_cons = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_qty);

        id_cons = getIntent().getIntExtra("id_cons",0);

        display = findViewById(R.id.display_panel);
        updateDisplay();
    }

    private void updateDisplay() {
        display.setText(qty);
    }

    private void handleKeypadInput(int value) {
        // Codes are -1 to reset to 0, -2 to add a dot unless one is present, and 0 to 9 to append
        // a digit, where a lone 0 is replaced. Example: 0,5,dot,2 gives 5, then 5., then 5.2. Dot
        // first gives 0., and 5 after that gives 0.5. Any other value only redisplays.
        if (value == -1) { // Clear button
            qty = "0";
        } else if (value == -2) { // Dot button
            if (qty.contains("."))
                return;
            qty += ".";
        } else if (value >= 0 && value <= 9) { // Number buttons
            if (qty.equals("0")) {
                qty = String.valueOf(value);
            } else {
                qty += String.valueOf(value);
            }
        }
        updateDisplay();
    }

    public void btPadClick(View view) {
        // Maps each button id to its keypad code; ids not listed do nothing.
        int viewId = view.getId();

        if (viewId == R.id.button_clear) {
            handleKeypadInput(-1);
        } else if (viewId == R.id.button_dot) {
            handleKeypadInput(-2);
        } else if (viewId == R.id.button0) {
            handleKeypadInput(0);
        } else if (viewId == R.id.button1) {
            handleKeypadInput(1);
        } else if (viewId == R.id.button2) {
            handleKeypadInput(2);
        } else if (viewId == R.id.button3) {
            handleKeypadInput(3);
        } else if (viewId == R.id.button4) {
            handleKeypadInput(4);
        } else if (viewId == R.id.button5) {
            handleKeypadInput(5);
        } else if (viewId == R.id.button6) {
            handleKeypadInput(6);
        } else if (viewId == R.id.button7) {
            handleKeypadInput(7);
        } else if (viewId == R.id.button8) {
            handleKeypadInput(8);
        } else if (viewId == R.id.button9) {
            handleKeypadInput(9);
        }
    }

    public void finishOK(View view) {
        // A trailing dot still parses, so 5. is saved as 5.0.
        double saveVal = Double.parseDouble(qty);

        RepositoryManager.setConsumptionQty(this,id_cons,saveVal);

        finish();
    }

    public void finishCancel(View view) {
        // Leaves without saving.
        finish();
    }
}
