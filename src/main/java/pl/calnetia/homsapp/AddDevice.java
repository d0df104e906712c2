/*
 * Registers a new device: the user enters a MAC and a name, and the button starts AddDeviceAsync.
 * AddDeviceAsync shows a progress dialog, calls addDevice off the main thread and gets back the
 * HTTP status. A status of 200 or 201 leads to a success dialog that opens ControlHoms, and any
 * other result leads to an error dialog. The auth token comes from the same "LOGOWANIE"
 * preferences that ControlHoms reads.
 */
package pl.calnetia.homsapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.goebl.david.Response;
import com.goebl.david.Webb;

public class AddDevice extends AppCompatActivity {
    private static String TAG = "Add Device";
    private Button _addDevice;
    private EditText _mac;
    private EditText _name;
    /**
     * Holds the most recently started task; each click replaces it with a new one.
     */
    AsyncTask<Void, Void, Integer> addDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device);
        _addDevice = findViewById(R.id.adddevice);
        _mac = findViewById(R.id.mac_edittext);
        _name = findViewById(R.id.name_edittext);
        _buttoms();
    }

    /**
     * Returns null if no token was saved, which turns the header into "Token null".
     */
    private String getPrefsToken() {
        SharedPreferences preferences = getSharedPreferences("LOGOWANIE", Context.MODE_PRIVATE);
        return preferences.getString("token", null);
    }

    /**
     * Blocking network call, so it is only invoked from doInBackground. It returns the raw HTTP
     * status code, and the name field is sent as both location and name.
     */
    public int addDevice() {
        String mac = _mac.getText().toString();
        Log.d(TAG, " mac:" + mac);
        String name = _name.getText().toString();
        Log.d(TAG, " name:" + name);

        Webb webb = Webb.create();
        webb.setFollowRedirects(true);
        webb.setDefaultHeader("Authorization", "Token " + getPrefsToken());
        // The request is a form POST allowing one retry with no exponential wait; only the status
        // code is kept and the body is discarded.
        Response<Void> response = webb.post("https://api.service.example/device/api/device/")
                .param("mac", mac)
                .param("location", name)
                .param("name", name)
                .retry(1, false)
                .asVoid();

        int responsebody = response.getStatusCode();

        Log.d(TAG, " responseBody: " + responsebody);
        return responsebody;
    }

    private void _buttoms() {
        _addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can run only once, so every click builds a fresh one.
                addDevice = new AddDeviceAsync().execute();

            }
        });
    }
    @Override
    public void onBackPressed() {
        Log.d(TAG, " Menu onBackPressed");
        finish();
    }

    /**
     * Shown for every result other than 200 or 201, including the 0 that a thrown exception
     * produces. It cannot be cancelled, so the user must press OK and then stays on the form.
     */
    private void alertError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddDevice.this);
        builder.setTitle("Błąd");
        builder.setMessage("Błędne hasło lub login")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        return;
    }

    /**
     * Pressing OK opens ControlHoms and finishes this screen, so Back does not return to the
     * filled-in form.
     */
    private void alertOK() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddDevice.this);
        builder.setTitle("Nowe Urządzenie");
        builder.setMessage("Urządzenie poprawnie dodane.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent i = new Intent(AddDevice.this, ControlHoms.class);
                        startActivity(i);
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        return;
    }
    /**
     * The progress dialog is opened in onPreExecute and closed in onPostExecute, both on the UI
     * thread, around the background call.
     */
    private class AddDeviceAsync extends AsyncTask<Void, Void, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Any exception becomes 0, which never equals 200 or 201, so failures take the
                // error path; the result is never null.
                return addDevice();
            } catch (Exception e) {
                // connection failure is reported as an error
                return 0;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(AddDevice.this, null, "Trwa logowanie...");
        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();
            if (integer == 200 || integer == 201) {
                alertOK();
            } else{
                alertError();
            }
        }
    }
}
