/*
 * Login screen activity. On start it loads a persistent per-install ID and fills the form from
 * stored credentials. The login button runs Loggin, which posts the credentials in the background,
 * stores the returned token and then chooses a path. If key.pem is missing from the files
 * directory, GetCert registers the device under that ID, downloads the key, certificate and CA
 * files, and then opens ControlHoms. Otherwise it opens ControlHoms directly. The second button
 * opens Register.
 */
package pl.calnetia.homsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.goebl.david.Response;
import com.goebl.david.Webb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.json.JSONObject;

public class Menu extends Activity {

    private static String TAG = "HOMS Menu";
    /**
     * Filled from getPrefUniqueId rather than from the telephony service; addDevice sends it as
     * the "mac" parameter.
     */
    String imei;
    private Context ctx;
    private CheckBox _zapamietaj;
    private EditText _login;
    private EditText _pass;
    private Button _zaloguj;
    private Button _zarejestruj;
    SharedPreferences sharedpreferences;
    AsyncTask<Void, Void, Response> loggin;
    TelephonyManager tm;

    /**
     * Name of the preferences file that holds login, password and also the session token written
     * by save_token.
     */
    private static final String logowanie_prefs = "LOGOWANIE";
    private static final String login_prefs = "login";
    private static final String password_prefs = "password";

    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    private final static int WANT_TO_READ_PHONE_STATE = 1;

    /**
     * Set to true by askForPermission or onRequestPermissionsResult and never reset to false.
     */
    private boolean READ_PHONE_STATE_granted = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.ctx = getApplicationContext();

        // Computed before the layout is set, so the ID exists before any button can start a
        // request.
        imei = Menu.getPrefUniqueId(this);

        sharedpreferences = getSharedPreferences(logowanie_prefs, Context.MODE_PRIVATE);
        // The default "" makes a missing entry read as an empty string rather than null.
        String login = sharedpreferences.getString(login_prefs, "");
        String pass = sharedpreferences.getString(password_prefs, "");


        setContentView(R.layout.menu);

        _zaloguj = findViewById(R.id.zaloguj);
        _zarejestruj = findViewById(R.id.zarejestruj);

        _pass = findViewById(R.id.pass_edittext);
        _login = findViewById(R.id.login);

        _zapamietaj = findViewById(R.id.checkbox);

        // Both values must be non-empty; if only one of them is stored, the fields stay blank and
        // the checkbox stays unchecked.
        if(!login.equals("") && login != null){
            if(!pass.equals("") && pass != null){
                _login.setText(login);
                _pass.setText(pass);
                _zapamietaj.setChecked(true);
            }
        }

        _buttoms();

    } // public void onCreate(Bundle savedInstanceState)

    /**
     * Returns the stored random UUID without dashes, creating and committing one on first call.
     * Being static synchronized, concurrent first calls are serialized, so only one UUID is ever
     * generated. Example: "123e4567-e89b-12d3-a456-426614174000" is returned as the 32-character
     * "123e4567e89b12d3a456426614174000".
     */
    synchronized public static String getPrefUniqueId(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String id = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, id);
            // commit writes synchronously, so a later call in this process reads the same ID
            // instead of generating another.
            editor.commit();
        }
        String idd = id.replace("-","");
        Log.d(TAG, "uniqueID: " + idd);
        return idd;
    }

    /**
     * Overwrites both stored values together.
     */
    private void save_prefs(String login, String password) {

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(login_prefs, login);
        editor.putString(password_prefs, password);

        editor.commit();
    }

    /**
     * Login task. doInBackground calls login() off the UI thread, and onPostExecute decides
     * between an error dialog, certificate download and opening ControlHoms.
     */
    private class Loggin extends AsyncTask<Void, Void, Response> {

        ProgressDialog progressDialog;

        @Override
        protected Response doInBackground(Void... voids) {

            return login();

        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog= ProgressDialog.show(Menu.this,null,"Trwa logowanie...");
        }

        @Override
        protected void onPostExecute(Response response) {
            if (progressDialog!=null) progressDialog.dismiss();

            // A null response means login() threw. Only 200 or 302 is accepted, so any other
            // status, such as 400, shows the same error dialog.
            if (response != null && (response.getStatusCode() == 200 || response.getStatusCode() == 302)){
                JSONObject js;
                String token = null;
                try {
                    // The body must be JSON with a "token" string; bad JSON or a missing key shows
                    // the alert and returns without navigating.
                    js = new JSONObject(response.getBody().toString());
                    token = js.getString("token");
                    save_token(token);
                    Log.d(TAG, "TOKEN sesji: ***");
                } catch (Exception e) {
                    alert();
                    return;
                }

                // The presence of key.pem alone decides whether the device counts as set up;
                // cert.pem and ca.pem are not checked here.
                File file = new File(getFilesDir().getPath() + "/key.pem");
                if (!file.exists()){
                    new GetCert().execute(token);
                }
                else{
                        controlHoms();
                }

            } else {

                alert();
            }

        }
    }

    /**
     * Reads the form, optionally stores the credentials, and posts them as form parameters to the
     * token endpoint. It returns the raw response, or null on any exception.
     */
    public Response login() {

        String login = _login.getText().toString();
        Log.d(TAG, " login:" + login);
        String pass = _pass.getText().toString();
        Log.d(TAG, " pass: ***");

        // Credentials are stored before the server answers, so a rejected password is still
        // remembered when the checkbox is ticked.
        if(_zapamietaj.isChecked()) {
            save_prefs(login, pass);
        }

        try {

            Webb webb = Webb.create();
            webb.setFollowRedirects(true);
            return webb.post("https://api.service.example/users/api-token-auth/")
                    .param("username", login)
                    .param("password", pass)
                    .retry(1, false)
                    .asString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Registers this install's ID with the token in an Authorization header. The status is only
     * logged: the ID is returned whatever the status, so saveCert still runs after a rejected
     * registration. Network exceptions propagate to GetCert, which catches them.
     */
    public String addDevice(String token) {

        Log.d("Files", "imei: " + imei);

        Webb webb = Webb.create();
        webb.setFollowRedirects(true);

        webb.setDefaultHeader("Authorization", "Token " + token);

        Response response = webb.post("https://api.service.example/device/api/device/")
                .param("mac", imei)
                .param("location", "Aplikacja mobilna")
                .param("name", "Aplikacja mobilna")
                .retry(1, false)
                .asString();

        Log.d(TAG, "AddDevice: " + response.getStatusCode());
        return imei;
    }

    /**
     * Posts the ID without a token and, on 200 or 302, writes ssl_key, ssl_cer and ca to key.pem,
     * cert.pem and ca.pem in that order. A missing JSON field returns null, but files written
     * before it remain. For example, without "ca" both key.pem and cert.pem exist, and the next
     * login skips GetCert because key.pem is present.
     */
    public Response saveCert(String mac) {


        Webb webb = Webb.create();
        webb.setFollowRedirects(true);

        Response response = webb.post("https://api.service.example/device/api/certificates/")
                .param("mac", mac)
                .asString();

        Log.d(TAG, "getCert: " + response.getStatusCode());
        if(response.getStatusCode() != 200 && response.getStatusCode() != 302) { return null; }

        try{
            JSONObject com = new JSONObject(response.getBody().toString());
            String key = com.getString("ssl_key");
            writeToFile("key.pem", key);
            Log.d(TAG, "saveCert ssl_key ***");

            String cer = com.getString("ssl_cer");
            writeToFile("cert.pem", cer);
            Log.d(TAG, "saveCert ssl_cer" + cer);

            String ca = com.getString("ca");
            writeToFile("ca.pem", ca);
            Log.d(TAG, "saveCert ssl_ca" + ca);

        } catch (Exception e){
            return null;
        }

        return response;
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any existing file in the app's files directory. An
     * IOException is only logged, so saveCert carries on as if the write succeeded.
     */
    private void writeToFile(String nazwa, String dane) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(nazwa, Context.MODE_PRIVATE));
            outputStreamWriter.write(dane);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Stores the token under "token" in the same LOGOWANIE preferences as the credentials.
     */
    private void save_token(String token) {


        Log.i(TAG, "save_cookies: ***");

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("token", token);

        editor.commit();
    }

    private void _buttoms() {
        _zaloguj.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new Loggin is created on each click because an AsyncTask instance can be
                // executed only once.
                loggin = new Loggin().execute();
            }
        });

        _zarejestruj.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rejestracja();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, " Menu onBackPressed");
        finish();
    }

    /**
     * Single error dialog shared by every failure: no response, wrong status, unparsable token and
     * failed certificate download.
     */
    private void alert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Błąd");
        alertDialogBuilder
                .setMessage("Błędne hasło lub login\nlub błąd komunikacji z serwerem")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void rejestracja(){

        Intent i = new Intent(this, Register.class);
        startActivity(i);
    }

    private void controlHoms(){

        startActivity(new Intent(this, ControlHoms.class));
        // Finishing removes the login screen from the back stack, so leaving ControlHoms does not
        // return here.
        finish();

    }

    /**
     * Runs addDevice and then saveCert in the background, feeding the returned ID into saveCert as
     * its mac argument. Any exception becomes null, which shows the alert.
     */
    private class GetCert extends AsyncTask<String, Void, Response> {

        ProgressDialog progressDialog;

        @Override
        protected Response doInBackground(String... token) {
            try {
                return saveCert(addDevice(token[0]));
            } catch (Exception e) {
                return null;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog= ProgressDialog.show(Menu.this, null,"Trwa logowanie...");
        }

        @Override
        protected void onPostExecute(Response response) {
            // onPreExecute always creates progressDialog before this runs, so no null check is
            // needed here.
            progressDialog.dismiss();
            if (response == null) {
                alert();
                return;
            }
            // Only logs the files directory contents. If listFiles returns null, the exception is
            // swallowed, so navigation still happens.
            try {
                String path = getFilesDir().getPath();
                Log.d("Files", "Path: " + path);
                File directory = new File(path);
                File[] files = directory.listFiles();
                Log.d("Files", "Size: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    Log.d("Files", "FileName:" + files[i].getName());
                }
            } catch (Exception e){}

            controlHoms();
        }

    }

    /**
     * On API levels below M, or when the permission is already held, it only sets the flag.
     * Otherwise both branches request the permission, and the answer arrives in
     * onRequestPermissionsResult with the same requestCode.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            READ_PHONE_STATE_granted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WANT_TO_READ_PHONE_STATE: {

                // Any single granted entry is enough to set the flag; denials leave it unchanged.
                for(int i=0;i<grantResults.length;i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        READ_PHONE_STATE_granted = true;
                    }
                }
                break;
            }
        }
    }
}
