/*
 * Hosts the settings screen for one secondary printer inside an activity whose two buttons only
 * set a result code and close. The nested fragment loads the secondary-printer preference XML and
 * handles two click actions. The test-print action builds a PrinterConfig from the stored keys and
 * sends four sample lines in different fonts. The centre action lists every production centre in
 * Global's AllCentros as a multi-choice dialog and writes the codes of the checked ones to the
 * prefSecondaryPrinterCentros string set. The test print reads that same set, so a selection saved
 * from the dialog is used by the next test.
 */
package com.dorririx.zmonitor2.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.model.CentroProducao;
import com.dorririx.zmonitor2.model.PrinterConfig;
import com.dorririx.zmonitor2.printer.PosPrinter;
import com.dorririx.zmonitor2.util.Global;
import com.dorririx.zmonitor2.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only a container: the preferences live in the nested Fragment, and the launching intent is
 * passed back as the result data on both exits.
 */
public class PrinterPreferenceActivity extends AppCompatActivity {
    /**
     * Shown when the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_preference);

        // Guarded because getActionBar returns null when the window has no platform action bar.
        if (getActionBar() != null)
            getActionBar().setDisplayShowHomeEnabled(false);

        // replace removes whatever fragment is already in fragContainer, such as one restored
        // after recreation, before a fresh Fragment is added.
        getFragmentManager().beginTransaction().replace(R.id.fragContainer, new Fragment())
                .commit();
    }

    /**
     *  Called when user clicks OK button.
     */
    public void finishOK(View v) {
        // The caller receives the same intent it launched with, so it gets back the extras it
        // sent.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     *  Called when user clicks CANCEL button.
     */
    public void finishCancel(View v) {
        // The data is the same intent as on OK, so only the result code tells the caller which
        // button was pressed.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }


    /**
     *  PreferenceFragment to handle printer preferences.
     */
    public static class Fragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in R.xml.secondary_printer, because
            // findPreference returns null for an unknown key and the listener calls would then
            // throw.
            addPreferencesFromResource(R.xml.secondary_printer);

            Preference prefPrinterTest = findPreference("prefSecondaryPrinterTest");
            prefPrinterTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Assemble a PrinterConfig from preferences
                    PrinterConfig prOpt = new PrinterConfig();
                    // Reads the fragment's own preference store, the one the XML preferences save
                    // to, so the test uses the values currently set on screen.
                    SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();

                    prOpt.setEnabled(sharedPref.getBoolean("prefSecondaryPrintEnable",false));
                    prOpt.setIPAddress(sharedPref.getString("prefSecondaryTCPPrintDevice","127.0.0.1"));
                    // Numeric settings are stored as strings. For example, "42" parses to 42
                    // characters per line, while text that isn't a whole number makes
                    // Integer.parseInt throw NumberFormatException.
                    prOpt.setCharsLine(Integer.parseInt(sharedPref.getString("prefSecondaryPrintMaxCharsLine","42")));
                    prOpt.setLinesCut(Integer.parseInt(sharedPref.getString("prefSecondaryPrintLinesBeforeCut","5")));
                    prOpt.setPaperCut(sharedPref.getBoolean("prefSecondaryPrintCut",true));
                    // With no saved selection, the default empty HashSet gives the config an empty
                    // centre set.
                    prOpt.setCentroProd(sharedPref.getStringSet("prefSecondaryPrinterCentros", new HashSet<>()));

                    // Each click opens a new printer connection from prOpt. Each font call must
                    // come before the write it styles, and closePort comes last, after the cut.
                    PosPrinter posTest = new PosPrinter(getActivity(), prOpt);
                    posTest.setFontBold();
                    posTest.write("TESTE BOLD" + PosPrinter.LF);
                    posTest.setFontBig();
                    posTest.write("TESTE BIG" + PosPrinter.LF);
                    posTest.setFontNormal();
                    posTest.write("TESTE NORMAL" + PosPrinter.LF);
                    posTest.setFontSmall();
                    posTest.write("TESTE PEQUENO" + PosPrinter.LF);
                    posTest.cutPaper();
                    posTest.closePort();
                    // Returning false leaves the click unhandled, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });

            Preference prefSelectCentros = findPreference("prefSecondaryPrinterCentroSelector");
            prefSelectCentros.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The adapter is only used to count the centres; the dialog itself is built
                    // from centrosProd.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                    // Both arrays are sized from AllCentros and filled in its iteration order, so
                    // index i in centrosProd, centrosSel and peds always refers to the same
                    // centre.
                    CharSequence[] centrosProd = new CharSequence[Global.getInstance().AllCentros.size()];
                    boolean[] centrosSel = new boolean[Global.getInstance().AllCentros.size()];
                    List<CentroProducao> peds = new ArrayList<>();
                    // Read again on each click, so the dialog opens with the last saved selection
                    // ticked.
                    Set<String> selectedValues = getPreferenceManager().getSharedPreferences().getStringSet("prefSecondaryPrinterCentros", new HashSet<String>());

                    int cnt = 0;
                    for (CentroProducao ce: Global.getInstance().AllCentros) {
                        arrayAdapter.add(ce.getDescricao());
                        centrosProd[cnt] = ce.getDescricao();
                        peds.add(ce);
                        // A linear search over the saved codes; break stops at the first match,
                        // since one match is enough to tick the box.
                        for(String s: selectedValues) {
                            // Saved codes are strings, so the centre's numeric code is converted
                            // with String.valueOf before comparing; for example, code 3 matches a
                            // stored "3".
                            if (s.equals(String.valueOf(ce.getCodigo()))) {
                                centrosSel[cnt] = true;
                                break;
                            }
                        }
                        cnt++;
                    }

                    // With no centres there is nothing to pick, so a warning message is shown
                    // instead of an empty dialog.
                    if (arrayAdapter.getCount() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


                        builder.setIcon(R.drawable.production);
                        builder.setTitle(getActivity().getString(R.string.pref_CentrosProd));

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null)
                                    try {
                                        // Exceptions from dismiss are only logged, so a failing
                                        // dismiss does not crash the click.
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                            }
                        });
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The set is rebuilt from centrosSel, so unchecking a centre
                                // removes its code. For example, boxes [true, false, true] save
                                // only the codes of the first and third centres.
                                Set<String> selCentros = new HashSet<String>();
                                for(int i=0; i < centrosSel.length; i++) {
                                    if (centrosSel[i] == true) {
                                        selCentros.add(String.valueOf(peds.get(i).getCodigo()));
                                    }
                                }

                                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                                edit.putStringSet("prefSecondaryPrinterCentros", selCentros);
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the next read of the key already sees
                                // the new set.
                                edit.apply();


                                if (dialog != null) {
                                    try {
                                        dialog.dismiss();
                                    }catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });


                        // The dialog updates centrosSel in place; the choice is saved on OK
                        builder.setMultiChoiceItems(centrosProd, centrosSel, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Utils.showmessage(getActivity(), R.drawable.alert, R.string.Warning, R.string.NoSelectedCentros, R.string.ok);
                    }
                    // Returning false again lets default click handling run after the dialog is
                    // shown.
                    return false;
                }
            });


        }

        @Override
        public void onResume() {
            super.onResume();

            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregistered before super.onPause to pair with the registration in onResume, so the
            // listener is attached only while the fragment is resumed.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }


        /**
         * Receives every key change while the fragment is resumed, but reacts to none.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }

    }

}
