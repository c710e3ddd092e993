/*
 * Builds the app's main settings screen and carries out its actions. The activity puts a
 * PreferenceFragment over the whole content area, titles itself with the package version, and owns
 * two activity-result launchers. The fragment starts those launchers for document picks, and both
 * feed onActivityResult with a request code. That code decides whether the picked file is copied
 * to background_logo.png or client_logo.png and which preference key stores its path. The fragment
 * also wires test buttons, opens separate activities for secondary printers, centres and zones,
 * and keeps the printer and server sections enabled to match the chosen device type and connection
 * mode.
 */
package com.dorririx.zmonitor2.activity.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.action.SelectCentrosActivity;
import com.dorririx.zmonitor2.activity.action.SelectZonasActivity;
import com.dorririx.zmonitor2.db.RepositoryManager;
import com.dorririx.zmonitor2.printer.PosPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Private request codes used only to tell the two launcher callbacks apart inside
     * onActivityResult.
     */
    private static final int PICK_LOGO = 2001;
    private static final int PICK_WALLPAPPER = 2002;

    /**
     * Launchers must be registered before the activity reaches STARTED, so they are created as
     * field initialisers, which run during construction.
     */
    public final ActivityResultLauncher<Intent> wallpaperPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The call is qualified because, inside the anonymous callback, the bare name
                    // would resolve only to the callback's own onActivityResult(ActivityResult)
                    // and would not compile.
                    SettingsActivity.this.onActivityResult(PICK_WALLPAPPER, result.getResultCode(), result.getData());
                }
            });

    public final ActivityResultLauncher<Intent> logoPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Inside a lambda, this is the activity, so the unqualified call reaches the
                // activity's onActivityResult(int, int, Intent).
                onActivityResult(PICK_LOGO, result.getResultCode(), result.getData());
            });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // android.R.id.content places the fragment over the whole window content, so no layout is
        // inflated here.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment())
                        .commit();


        try {
            // Flag 0 asks only for basic package info. The title then reads "ZSMonitor v", then
            // versionName, then "b", then versionCode.
            PackageInfo version = getPackageManager().getPackageInfo(getPackageName(), 0);

            setTitle("ZSMonitor v" + version.versionName + "b" + String.valueOf(version.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package isn't found, the exception is only logged and the default
            // title stays.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are handled only by the superclass call above.
        if ((requestCode != PICK_WALLPAPPER) && (requestCode != PICK_LOGO))
            return;

        if (resultCode == RESULT_OK) {
            // Copy the picked file into the app's files directory
            Uri targetUri = data.getData();
            // A null Uri skips the copy and leaves both preferences unchanged.
            if (targetUri != null) {
                // try-with-resources closes the stream even if the copy throws; openInputStream
                // may return null, which is checked next.
                try (InputStream inputStream = getContentResolver().openInputStream(targetUri)) {
                    if (inputStream != null) {
                        // The file name depends only on the request code, so each pick overwrites
                        // the previous copy of the same kind instead of adding a new file.
                        File file = new File(this.getFilesDir(), requestCode == PICK_WALLPAPPER ? "background_logo.png" : "client_logo.png");
                        try (FileOutputStream fo = new FileOutputStream(file)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;

                            // Copies in 1 KB chunks until read returns -1 at end of stream. For
                            // example, a 2,500-byte file is written as 1024, 1024 and 452 bytes.
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                fo.write(buffer, 0, bytesRead);
                            }
                        }

                        // The preference stores the absolute path of the local copy, not the
                        // picked Uri, so later readers can open it as a plain file.
                        SharedPreferences.Editor edit =  PreferenceManager.getDefaultSharedPreferences(this).edit();
                        if (requestCode == PICK_WALLPAPPER)
                            edit.putString("prefBackgroundLogo", file.getAbsolutePath());

                        if (requestCode == PICK_LOGO)
                            edit.putString("prefClientLogo", file.getAbsolutePath());

                        edit.apply();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure, the key matching the request is reset to an empty string
                    // and a short toast reports the failure.
                    SharedPreferences.Editor edit =  PreferenceManager.getDefaultSharedPreferences(this).edit();
                    edit.putString(requestCode == PICK_WALLPAPPER ? "prefBackgroundLogo" : "prefClientLogo", "");
                    edit.apply();
                    Toast.makeText(this, "Unable to copy the selected file", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling the picker also clears the matching path, so backing out drops a
            // previously chosen image. Any other result code leaves the preferences unchanged.
            SharedPreferences.Editor edit =  PreferenceManager.getDefaultSharedPreferences(this).edit();
            if (requestCode == PICK_WALLPAPPER) {
                edit.putString("prefBackgroundLogo", "");
            }

            if (requestCode == PICK_LOGO) {
                edit.putString("prefClientLogo", "");
            }
            edit.apply();
        }
    }

    /**
     * Fragment to hold all the preferences of the app.
     */
    public static class Fragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Every key looked up below must exist in R.xml.definicoes with the type it is cast
            // to, because the listener calls below assume each preference is present.
            addPreferencesFromResource(R.xml.definicoes);

            final ListPreference prefPrintDeviceType = (ListPreference)findPreference("prefPrintDeviceType");
            final ListPreference prefUSBPrintDevice = (ListPreference)findPreference("prefPrintDevice");
            final Preference prefPrintBgImg = (Preference)findPreference("prefBackgroundLogo");
            final Preference prefClientLogo = (Preference)findPreference("prefClientLogo");
            final Preference prefPrinter = (Preference)findPreference("prefPrimaryPrinterTest");
            final Preference prefSecondaryPrinters = (Preference)findPreference("prefSecondaryPrinters");
            final Preference prefSelectCentros = (Preference)findPreference("prefCentrosProducao");
            final Preference prefSelectZonas = (Preference)findPreference("prefZonas");
            final Preference prefDBTest = (Preference)findPreference("prefDatabaseTest");
            final Preference prefMqttTest = (Preference)findPreference("prefMqttTest");
            final Preference prefGroupQty = (Preference)findPreference("prefGroupQty");
            final Preference prefShowUntilSetAllReady = (Preference)findPreference("prefShowUntilSetAllReady");
            final ListPreference prefConnectionMode = (ListPreference)findPreference("prefConnectionMode");

            prefPrinter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Uses the PosPrinter constructor that takes a boolean, unlike the secondary
                    // test, which passes a PrinterConfig. As there, each font call comes before
                    // the text it styles, and the port is closed after the cut.
                    PosPrinter posTest = new PosPrinter(getActivity(),true);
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
                    return false;
                }
            });

            // This and the next two listeners only start another activity; returning false keeps
            // the default click handling.
            prefSecondaryPrinters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent printerManager = new Intent(getActivity(), PrinterManagerActivity.class);
                    startActivity(printerManager);
                    return false;
                }
            });

            prefSelectCentros.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent selectCentros = new Intent(getActivity(), SelectCentrosActivity.class);
                    startActivity(selectCentros);
                    return false;
                }
            });
            prefSelectZonas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent selectZonas = new Intent(getActivity(), SelectZonasActivity.class);
                    startActivity(selectZonas);
                    return false;
                }
            });




            prefUSBPrintDevice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // refreshUi gets newValue explicitly because the preference still holds the
                    // old value while the change listener runs; returning true lets the new value
                    // be saved.
                    refreshUi(preference, newValue);
                    return true;

                }
            });

            prefPrintDeviceType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    refreshUi(preference, newValue);
                    return true;
                }
            });

            prefPrintBgImg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for a document that can
                        // be opened as a stream, which onActivityResult then copies. The
                        // background accepts any MIME type.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        photoPickerIntent.setType("*/*");
                        ((SettingsActivity)getActivity()).wallpaperPicker.launch(photoPickerIntent);
                    } catch (Exception e) {
                        // Launch failures, such as no app able to handle the intent, are only
                        // logged.
                        e.printStackTrace();
                    }

                    // Returning true marks the click as handled.
                    return true;
                }
            });

            prefClientLogo.setOnPreferenceClickListener(preference -> {
                try {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The client logo picker is limited to image MIME types.
                    photoPickerIntent.setType("image/*");
                    ((SettingsActivity)getActivity()).logoPicker.launch(photoPickerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            });


            prefDBTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    testDatabase();
                    return true;
                }
            });

            prefMqttTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    testDatabase();
                    return true;
                }
            });

            prefConnectionMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the list's entry-value string, such as "1", which
                    // updateServerConfigUI maps to the enabled screens.
                    updateServerConfigUI((String)newValue);
                    return true;
                }
            });

            prefGroupQty.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The warning is shown only when the option is switched on; switching it off
                    // saves silently. The cast assumes a boolean preference.
                    if ((Boolean)newValue == true)
                        showPerformanceWarning();
                    return true;
                }
            });

            prefShowUntilSetAllReady.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean)newValue == true)
                        showPerformanceWarning();
                    return true;
                }
            });


            // Runs once with nulls, so the controls match the stored values before any change is
            // made.
            refreshUi(null, null);
            // The screens are enabled for the stored mode first. setValue below saves mode 2
            // without firing the change listener, so this is not rerun, and mode 2 enables the
            // same SQL screen as mode 0.
            updateServerConfigUI(prefConnectionMode.getValue());

            // Switch connection mode 0 to mode 2
            if (prefConnectionMode.getValue().equals("0"))
                prefConnectionMode.setValue("2");
        }

        public void showPerformanceWarning() {
            // The dialog can't be cancelled, so the user must press OK; the null listener just
            // dismisses it.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_WarningPerformanceTitle).setMessage(R.string.pref_WarningPerformanceMsg).setCancelable(false).setPositiveButton(R.string.ok, null).show();
        }


        public void updateServerConfigUI(String value) {
            PreferenceScreen prefScreenSQL = (PreferenceScreen)findPreference("prefSQLConfiguration");
            PreferenceScreen prefScreenMQTT = (PreferenceScreen)findPreference("prefMQTTConfiguration");

            // Modes "0" and "2" enable the SQL screen and "1" the MQTT screen; any other value
            // disables both. For example, "2" gives SQL on and MQTT off.
            prefScreenSQL.setEnabled(value.equals("0") || value.equals("2"));
            prefScreenMQTT.setEnabled(value.equals("1"));
        }

        public void testDatabase() {
            // The connection attempt runs on a new thread so the UI thread isn't blocked; only the
            // toast is posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RepositoryManager.getInstance(getActivity()).forceReload();
                        RepositoryManager.destroy();
                        // The connection opened by the test is closed at once; only the boolean
                        // from connect is reported.
                        boolean result = RepositoryManager.getInstance(getActivity()).connect(getActivity());
                        RepositoryManager.getInstance(getActivity()).closeConnection();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == true)
                                    Toast.makeText(getActivity(), getString(R.string.pref_databasetest_success), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getActivity(), getString(R.string.pref_databasetest_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        // Any exception is only logged, and no toast is shown when the test fails
                        // this way.
                        e.printStackTrace();
                    }
                }
            }).start();
        }


        public void refreshUi(Preference p, Object newV) {
            PreferenceScreen prefUSBCategory = (PreferenceScreen)findPreference("prefCatPrintUsb");
            PreferenceScreen prefPrimaryPrinterCategory = (PreferenceScreen)findPreference("prefPrimaryPrinter");
            Preference prefSecondaryPrinterCategory = findPreference("prefSecondaryPrinters");

            final ListPreference prefPrintDeviceType = (ListPreference)findPreference("prefPrintDeviceType");
            final EditTextPreference pEtTCPIP = (EditTextPreference)findPreference("prefTCPPrintDevice");
            final ListPreference prefUSBPrintDevice = (ListPreference)findPreference("prefPrintDevice");
            PreferenceScreen prefSerialCategory = (PreferenceScreen)findPreference("prefCatPrintSerial");

            int printDeviceType = 0;

            // The type defaults to 0 when nothing is stored. A stored value must be numeric text,
            // or parseInt throws.
            if (prefPrintDeviceType.getValue() != null)
                printDeviceType = Integer.parseInt(prefPrintDeviceType.getValue());

            // On the initial call, p and newV are null. A change from the type list overrides the
            // stored type, because the stored value isn't updated yet.
            if (p != null && newV != null && p == prefPrintDeviceType) {
                printDeviceType = Integer.parseInt((String)newV);
            }

            List<String> usbDeviceList = new ArrayList<String>();
            List<String> usbDeviceListValues = new ArrayList<String>();
            // Type 0 lists attached USB devices. For example, vendor 1234 and product 5678 store
            // the value "1234:5678" and show the entry "VID:1234 PID:5678".
            if (printDeviceType == 0) {
                UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                for (String key : deviceList.keySet()) {
                    UsbDevice device = deviceList.get(key);
                    usbDeviceListValues.add(device.getVendorId() + ":" + device.getProductId());
                    usbDeviceList.add("VID:" + device.getVendorId() + " PID:" + device.getProductId());
                }
                prefUSBPrintDevice.setIcon(R.drawable.usb);

                new PosPrinter(getActivity(),true);
            }

            // Type 1 lists bonded Bluetooth devices by name and address and saves the address as
            // the value; a missing adapter gives an empty set.
            if (printDeviceType == 1) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // From API level S onward, reading bonded devices needs BLUETOOTH_CONNECT.
                // Returning early skips everything below, so the entries and enabled states stay
                // as they were.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        // Paired devices can't be listed without this permission
                        return;
                    }
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter != null ? mBluetoothAdapter.getBondedDevices() : new HashSet<BluetoothDevice>();
                for(BluetoothDevice bt : pairedDevices) {
                    usbDeviceList.add(bt.getName() + " (" +  bt.getAddress() + ")");
                    usbDeviceListValues.add(bt.getAddress());

                    Log.d("log", bt.getAddress());
                }

                prefUSBPrintDevice.setIcon(R.drawable.bluetooth);
            }



            // Types other than 0 and 1 leave both lists empty, so the device list ends up with no
            // entries.
            String[] arr = new String[usbDeviceList.size()];
            usbDeviceList.toArray(arr);

            String[] arrValues= new String[usbDeviceListValues.size()];
            usbDeviceListValues.toArray(arrValues);

            prefUSBPrintDevice.setEntries(arr);
            prefUSBPrintDevice.setEntryValues(arrValues);

            // Enable the controls
            prefPrimaryPrinterCategory.setEnabled(true);
            prefSecondaryPrinterCategory.setEnabled(true);
            prefPrintDeviceType.setEnabled(true);
            // The device list is enabled only when at least one device was found.
            prefUSBPrintDevice.setEnabled(usbDeviceList.size() > 0);

            // The USB screen needs both a found device and type 0.
            prefUSBCategory.setEnabled(usbDeviceList.size() > 0 && printDeviceType == 0);
            // Enabled only for type 2 while the USB screen is off; for example, type 2 with no
            // devices found enables the IP field and disables the USB screen.
            pEtTCPIP.setEnabled(!prefUSBCategory.isEnabled() && printDeviceType == 2);

            // The serial settings screen is enabled only for type 6.
            prefSerialCategory.setEnabled(printDeviceType == 6);
        }
    }
}
