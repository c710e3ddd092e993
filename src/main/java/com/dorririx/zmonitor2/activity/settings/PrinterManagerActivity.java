/*
 * Manages the list of secondary network printers, kept as a JSON array of PrinterConfig under a
 * single preference key. Adding and editing both open PrinterPreferenceActivity and pass values
 * through a fixed set of prefSecondary preference keys. addPrinter clears those keys, editPrinter
 * fills them from the chosen printer, and on a RESULT_OK return onActivityResult reads them into a
 * new PrinterConfig. savePrinter merges that config into the list using the key extra sent back by
 * the preference screen, writes the JSON and rebuilds the list view, where each row can be tapped
 * to edit or deleted.
 */
package com.dorririx.zmonitor2.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.PrinterConfig;
import com.dorririx.zmonitor2.util.Global;

import java.util.ArrayList;
import java.util.HashSet;

public class PrinterManagerActivity extends AppCompatActivity {

    /**
     * One request code serves both add and edit, and the launcher callback always reports it.
     */
    private static final int REQUEST_ADD_PRINTER = 5001;
    /**
     * Preference key that holds the JSON array of printers.
     */
    private static final String PREF_KEY = "SecondaryPrinters";
    ListView printerList;
    Gson gson;
    SharedPreferences prefs;

    /**
     * In-memory copy of the stored list, replaced each time the list is reloaded or saved.
     */
    ArrayList<PrinterConfig> printers;
    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; the callback sends results into onActivityResult.
     */
    public final ActivityResultLauncher<Intent> addPrinterLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            PrinterManagerActivity.this.onActivityResult(REQUEST_ADD_PRINTER, result.getResultCode(), result.getData());


        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);  // Esconde o ícone da action bar
        }
        setContentView(R.layout.activity_printer_manager);

        printerList = findViewById(R.id.printerList);
        gson = new Gson();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        reloadPrinterList();
    }


    private void reloadPrinterList() {
        // A missing key falls back to an empty JSON array, which gives an empty list instead of
        // null.
        String printersJson = prefs.getString(PREF_KEY, "[]");
        printers = gson.fromJson(printersJson, new TypeToken<ArrayList<PrinterConfig>>() {
        }.getType());

        ArrayAdapter<PrinterConfig> adapter = new ArrayAdapter<PrinterConfig>(this, R.layout.linha_impressora, printers) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.linha_impressora, null);
                }

                PrinterConfig config = printers.get(position);
                TextView description = convertView.findViewById(R.id.description);
                String ipAddress = config.getIPAddress();
                String slabels = ipAddress;
                // Collects names in AllCentros order for each centre whose code, as text, is in
                // the printer's set. Codes not found in AllCentros are skipped, so a set with no
                // known codes shows empty parentheses. Example: the set {2} with centre 2
                // described as Bar shows the address followed by (Bar).
                if (config.getCentrosProd() != null && config.getCentrosProd().size() > 0) {
                    String s = "";
                    for (CentroProducao c : Global.getInstance().AllCentros) {
                        for (String cod : config.getCentrosProd()) {
                            if (String.valueOf(c.getCodigo()).equals(cod)) {
                                if (!s.isEmpty()) s += ", ";
                                s += c.getDescricao();
                            }
                        }
                    }
                    slabels += " (" + s + ")";
                } else {
                    slabels += " (Sem Centro)";
                }
                description.setText(slabels);
                // Disabled printers are shown in red.
                if (!config.isEnabled()) description.setTextColor(Color.RED);
                else description.setTextColor(Color.WHITE);

                // Listeners are set again on every getView call, so a recycled row acts on the
                // printer it currently shows.
                description.setOnClickListener(view -> {
                    editPrinter(config);
                });

                ImageButton deleteButton = convertView.findViewById(R.id.delete);
                deleteButton.setOnClickListener(view -> {
                    deletePrinter(config);
                });

                return convertView;
            }
        };

        printerList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * key is the address the printer had when editing began, or empty for a new printer.
     */
    private void savePrinter(String key, PrinterConfig printer) {
        boolean ex = false;
        // Every stored printer whose address equals the new address or the old key is overwritten
        // in place. Example: if entry A changes its address to one that entry B already uses, both
        // entries match and are overwritten, and the pass below keeps only the first.
        for (PrinterConfig c : printers) {
            if (printer.getIPAddress().equals(c.getIPAddress())|| key.equals(c.getIPAddress())) {
                c.IPAddress = printer.IPAddress;
                c.centrosProd = printer.centrosProd;
                c.enabled = printer.enabled;
                c.paperCut = printer.paperCut;
                c.linesCut = printer.linesCut;
                c.charsLine = printer.charsLine;
                ex = true;
            }
        }
        // No match means a new printer, which is appended at the end.
        if (!ex) printers.add(printer);
        // Keeps the first entry for each address and preserves order, so the saved list has unique
        // addresses.
        ArrayList<PrinterConfig> newprinters = new ArrayList<>();
        for (PrinterConfig c : printers) {
            boolean adduc = true;
            for (PrinterConfig cc : newprinters) {
                if (cc.getIPAddress().equals(c.getIPAddress())) {
                    adduc = false;
                    break;
                }
            }
            if (adduc) newprinters.add(c);

        }
        printers = newprinters;
        String printersJson = gson.toJson(newprinters);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY, printersJson);
        editor.apply();

        // The reload reads the preference again; apply() has already updated the in-memory value,
        // so it gets the JSON just written.
        reloadPrinterList();
    }

    /**
     * Copies the printer into the prefSecondary keys so the preference screen opens with its
     * values. Numbers are stored as text, which matches how onActivityResult parses them.
     */
    private void editPrinter(PrinterConfig printer) {

        // let's use the shared preferences to edit the printer with the same code as adding the printer
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefSecondaryPrintEnable", printer.isEnabled());
        editor.putBoolean("prefSecondaryPrintCut", printer.isPaperCut());
        editor.putString("prefSecondaryTCPPrintDevice", printer.getIPAddress());
        editor.putStringSet("prefSecondaryPrinterCentros", printer.getCentrosProd());
        editor.putString("prefSecondaryPrintMaxCharsLine", String.valueOf(printer.getCharsLine()));
        editor.putString("prefSecondaryPrintLinesBeforeCut", String.valueOf(printer.getLinesCut()));
        editor.apply();

        // Start PrinterPreferenceActivity
        Intent intent = new Intent(this, PrinterPreferenceActivity.class);
        // The current address goes out as key so savePrinter can find this entry even if the
        // address is changed.
        intent.putExtra("key", printer.getIPAddress());
        addPrinterLauncher.launch(intent);
    }

    private void deletePrinter(PrinterConfig printer) {

        // Removes this row's object from the list, stores the rest and refreshes the view.
        printers.remove(printer);
        String printersJson = gson.toJson(printers);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY, printersJson);
        editor.apply();

        reloadPrinterList();
    }

    public void addPrinter(View view) {
        // Clearing the transfer keys makes a new printer start from the preference screen's
        // defaults and the fallbacks in onActivityResult.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("prefSecondaryPrintEnable");
        editor.remove("prefSecondaryPrintCut");
        editor.remove("prefSecondaryTCPPrintDevice");
        editor.remove("prefSecondaryPrinterCentros");
        editor.remove("prefSecondaryPrintMaxCharsLine");
        editor.remove("prefSecondaryPrintLinesBeforeCut");
        editor.apply();

        Intent intent = new Intent(this, PrinterPreferenceActivity.class);
        // With an empty key, savePrinter matches an existing entry only by the entered address.
        intent.putExtra("key", "");
        addPrinterLauncher.launch(intent);
    }

    public void closeManager(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result other than RESULT_OK leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_PRINTER) {
                // Handle the result for adding a printer

                PrinterConfig c = new PrinterConfig();
                // Reads what the preference screen left in the shared keys, with the given
                // defaults for any key it never wrote. The two numeric settings are stored as text
                // and parsed, so text that is not an integer throws NumberFormatException.
                c.setEnabled(prefs.getBoolean("prefSecondaryPrintEnable", false));
                c.setIPAddress(prefs.getString("prefSecondaryTCPPrintDevice", "127.0.0.1"));
                c.setCharsLine(Integer.parseInt(prefs.getString("prefSecondaryPrintMaxCharsLine", "42")));
                c.setLinesCut(Integer.parseInt(prefs.getString("prefSecondaryPrintLinesBeforeCut", "5")));
                c.setPaperCut(prefs.getBoolean("prefSecondaryPrintCut", true));

                c.setCentroProd(prefs.getStringSet("prefSecondaryPrinterCentros", new HashSet<>()));

                // key comes from the extras of the returned intent.
                savePrinter(data.getStringExtra("key"), c);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
