/*
 * Builds a chain of choices against a remote config endpoint. At start, DownloadHomsConfig fetches
 * the user's server entries with the saved token, stores the config URL from one category and
 * opens an MQTT connection for another. DownloadHoms then posts the choices made so far to that
 * URL. A reply that is a JSON string array becomes a new spinner, while "OK" or any failure shows
 * a dialog whose button calls clear_query to restart from an empty list. The selection listener
 * keeps spinners and values in step, and incoming MQTT messages feed a five-entry log view.
 */
package pl.calnetia.homsapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ControlHoms extends AppCompatActivity {
    LinearLayout ll;
    LinearLayout ll_spinner;
    /**
     * Spinners in display order; each spinner after the first was built from the reply to the
     * choices in values before it.
     */
    ArrayList<Spinner> spinners;
    /**
     * Choices sent to the server, in spinner order, one for each spinner the user has picked from.
     */
    ArrayList<String> values;
    private static String TAG = "HOMS ControlHoms";
    Button _adddevice;


    /**
     * Config endpoint, set once the server list arrives; every selection and every reset posts to
     * it.
     */
    String URL;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    MqttHelper mqttHelper;
    TextView mqttResiverTextView;
    ArrayList<String> logs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ControlHoms onCreate");
        setContentView(R.layout.activity_main);
        ll = findViewById(R.id.ll);
        ll_spinner = findViewById(R.id.ll_spinner);
        spinners = new ArrayList<Spinner>();
        values = new ArrayList<String>();
        _adddevice = findViewById(R.id.adddevice);
        logs = new ArrayList<>();
        _buttoms();
        mqttResiverTextView = findViewById(R.id.mqttLogTextView);
        new DownloadHomsConfig().execute("https://api.service.example/services/api/user/");
    }

    /**
     * Removes the spinners from last to first, empties both lists, then posts with a null list,
     * which DownloadHoms sends without a body, so the first spinner is rebuilt as it was at start.
     */
    private void clear_query() {
        int m_size = spinners.size();
        int i;

        for (i = m_size-1; i >= 0; i--) {
            ll_spinner.removeView(spinners.get(i));
            setContentView(ll);
        }
        spinners.clear();
        values.clear();
        new DownloadHoms().execute(new NewUrlParam(URL, null));
    }

    private void _buttoms() {
        _adddevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ControlHoms.this, AddDevice.class);
                startActivity(i);
            }
        });
    }

    /**
     * Returns null when nothing was saved, giving a "Token null" header.
     */
    private String getPrefsToken(){
        SharedPreferences preferences = getSharedPreferences("LOGOWANIE", Context.MODE_PRIVATE);
        return preferences.getString("token", null);
    }

    /**
     * Attaches the listener to the last spinner in the list, so it must run after set_spinner has
     * appended the new one.
     */
    private void addSpinner() {
        final Spinner mySpinner = spinners.get(spinners.size() - 1);
        mySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // The first event for each spinner comes from the hint selection made in
                    // set_spinner and is skipped, so only user picks send a request.
                    private boolean mInitialized = false;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        boolean afterChanged = true;
                        Log.d(TAG, "spinners size: " + spinners.size());
                        final int m_size = spinners.size();
                        if (mInitialized) {
                            // With spinners [A,B,C] and values [a,b], changing B works like this:
                            // ii=2 removes C and values[1], ii=1 matches B and stops removal, and
                            // the append gives [a,b'] before requesting the next level. Changing A
                            // instead removes B and C and empties values before the append.
                            int ii = 0;

                            // drop every spinner that follows the one just changed
                            for (ii = m_size-1; ii > 0 ; ii--) {
                                if (mySpinner.equals(spinners.get(ii))) {
                                    Log.d(TAG, "Usuń większe niż:"+ ii);
                                    afterChanged = false;
                                }
                                // Spinner ii exists because of values[ii-1], so both are removed
                                // together; the loop stops before index 0, so the first spinner
                                // always stays.
                                if (afterChanged == true && m_size > 1) {
                                    Log.d(TAG, "mySpinnerID remove: " + ii);
                                    values.remove(ii - 1);
                                    ll_spinner.removeView(spinners.get(ii));
                                    spinners.remove(ii);
                                    setContentView(ll);

                                }
                            }

                            // The new pick goes at the end, which after the trimming above is the
                            // slot of the changed spinner.
                            values.add(parent.getItemAtPosition(position).toString());
                            new DownloadHoms().execute(new NewUrlParam(URL, values));
                        }
                        mInitialized = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                });
    }

    /**
     * Builds a spinner from the reply's items plus a trailing hint, "Wybierz", which getCount
     * hides from the dropdown. For example, a reply of ["x","y"] gives adapter items x, y and the
     * hint; getCount returns 2, and setSelection(2) picks the hint's index, so the closed spinner
     * shows it.
     */
    private void set_spinner(String[] row_values) {
        Spinner spinner = new Spinner(this);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(1500, 100);
        lp1.gravity = Gravity.CENTER;
        lp1.setMargins(30, 0, 30, 20);
        spinner.setLayoutParams(lp1);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row_view = super.getView(position, convertView, parent);
                row_view.setBackgroundColor(Color.WHITE);
                // Only the hint's index, the initial selection, gets black text at size 25, in the
                // default sp unit of setTextSize.
                if (position == getCount()) {
                    ((TextView)row_view.findViewById(android.R.id.text1)).setText(getItem(getCount())); // Hint
                    ((TextView)row_view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                    ((TextView)row_view.findViewById(android.R.id.text1)).setTextSize(25);
                }

                return row_view;
            }

            // the last item is the hint and is left out of the list
            @Override
            public int getCount() {
                return super.getCount()-1;
            }
        };

        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        for(String value : row_values){
            dataAdapter.add(value);
        }
        dataAdapter.add("Wybierz");

        spinner.setAdapter(dataAdapter);
        spinner.setSelection(dataAdapter.getCount());
        // The spinner must be in the list before addSpinner runs, since addSpinner reads the last
        // entry.
        spinners.add(spinner);

        ll_spinner.addView(spinner);
        addSpinner();
        setContentView(ll);
    }

    /**
     * Every result dialog, whether it reports success or an error, resets the whole chain when
     * dismissed.
     */
    private void alert(String msg) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                clear_query();
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
        return;
    }

    /**
     * On the first call, creates a random UUID and saves it with commit, so it is written before
     * returning. It returns the ID without dashes, 32 hex characters, and the result is used as
     * the MQTT client ID. Being synchronized on the class, concurrent first calls cannot store two
     * different IDs.
     */
    public synchronized static String getPrefUniqueId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueId = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueId);
            editor.commit();
        }
        uniqueId = uniqueId.replace("-", "");
        Log.d(TAG, "uniqueID: "+ uniqueId);
        return uniqueId;
    }

    /**
     * Only messageArrived does any work; the helper is kept in a field so that onDestroy can
     * disconnect it.
     */
    private void startMqtt(String serverUri, String clientId) {
        Log.d(TAG,"start mqtt");
        mqttHelper = new MqttHelper(this, serverUri, clientId);
        mqttHelper.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }
            @Override
            public void connectionLost(Throwable cause) {

            }
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.w("MQTT",  "topic:" + topic +" msg: " + message.toString());
                showLogs(message.toString());
            }
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

    }

    /**
     * Keeps at most the five newest messages and renders them newest first, separated by blank
     * lines. For example, after m1 to m6 the view shows m6 down to m2.
     */
    private void showLogs(String message) {
        logs.add(message);
        if (logs.size()>5){
            logs.remove(0);
        }
        String log = "";
        for(int i=logs.size()-1; i >= 0; i--) {
            log = log + logs.get(i) +"\n\n";
        }
        mqttResiverTextView.setText(log);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field stays null when the server list had no category-1 entry or failed to load.
        if(mqttHelper != null){
            mqttHelper.disconnect();
        }
    }

    /**
     * Argument for DownloadHoms: the target URL plus the choices, where a null val means a post
     * with no body.
     */
    public class NewUrlParam {
        String url;
        ArrayList<String> val;
        public NewUrlParam(String url, ArrayList<String> val) {
            this.url = url;
            this.val = val;
        }
    }


    /**
     * Runs the GET off the main thread. Any exception, including a parse failure, yields null, and
     * then onPostExecute only closes the progress dialog.
     */
    private class DownloadHomsConfig extends AsyncTask<String, Void, ArrayList<HomsServerConfig>> {
        private ProgressDialog progress = null;
        @Override
        protected ArrayList<HomsServerConfig> doInBackground(String... params) {
            ArrayList<HomsServerConfig> homsConfigObjects;
            try {
                Webb webb = Webb.create();
                webb.setDefaultHeader("Authorization", "Token " + getPrefsToken());
                Response<String> response = webb.get(params[0])
                        .retry(1, false)
                        .asString();
                String responseBody = response.getBody();
                Gson gson = new Gson();
                homsConfigObjects = gson.fromJson(
                        responseBody,
                        new TypeToken<ArrayList<HomsServerConfig>>() {
                        }.getType()
                );
            } catch (Exception e) {
                e.printStackTrace();
                homsConfigObjects = null;
            }
            return homsConfigObjects;
        }

        protected void onPreExecute() {
            progress = ProgressDialog.show(ControlHoms.this, null,
                    "Loading...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<HomsServerConfig> homsServerConfigs) {
            progress.dismiss();
            if(homsServerConfigs != null){
                // Each entry is tested against both categories. If several category-3 entries
                // exist, each one starts a download and URL ends up holding the last.
                for (HomsServerConfig obj : homsServerConfigs) {
                    if(obj.getCategoty() == 3) {
                        URL = "http://" + obj.getIp() +":"+obj.getPort() + "/get_config/";
                        Log.d(TAG, URL);
                        new DownloadHoms().execute(new NewUrlParam(URL, null));
                    }
                    if(obj.getCategoty() == 1){
                        startMqtt(
                                "ssl://" + obj.getIp() + ":" + obj.getPort(),
                                getPrefUniqueId(ControlHoms.this)
                        );
                    }
                }
            }
        }
    }

    /**
     * Returns {"OK"}, {"Error"} or the parsed array, and onPostExecute dispatches on the first
     * element.
     */
    private class DownloadHoms extends AsyncTask<NewUrlParam, Void, String[]> {
        private ProgressDialog progress = null;
        @Override
        protected String[] doInBackground(NewUrlParam... params) {
            Gson gson = new Gson();
            String values = null;
            try{
                // Gson writes a null list as the text "null", which the check below treats as no
                // body; an empty list becomes "[]" and is still sent.
                values = gson.toJson(params[0].val);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "DownloadHoms jsonArray: " + values);
            try {
                Webb webb = Webb.create();
                webb.setDefaultHeader("Content-Type", "application/json");
                Response<String> response;
                if((values != null) && !values.equals("") && !values.equals("null")) {
                    Log.d(TAG, "DownloadHoms in else ");
                    response = webb.post(params[0].url)
                            .body(values)
                            .retry(1, false)
                            .asString();
                } else {
                    Log.d(TAG, "DownloadHoms in iff");
                    response = webb.post(params[0].url)
                            .retry(1, false)
                            .asString();
                }
                String body = response.getBody();
                Log.d(TAG, "DownloadHoms response: " + body.toString());

                String[] items_value = null;
                    // Only a body of exactly "OK" marks completion; any other body must parse as a
                    // JSON array of strings.
                    if (body.equals("OK")) {
                        items_value = new String[]{"OK"};
                    } else {
                        items_value = gson.fromJson(body, String[].class);
                    }
                return items_value;
            } catch (Exception e) {
                // Network errors, a missing body and parse errors all end up here as a single
                // "Error" item.
                String[] items_value = {"Error"};
                e.printStackTrace();
                return items_value;
            }
        }

        protected void onPreExecute() {
            progress = ProgressDialog.show(ControlHoms.this, null,
                    "Loading...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String[] items_value) {
            progress.dismiss();
            // onPostExecute runs on the UI thread, so set_spinner and the dialogs can safely touch
            // views.
            if (items_value[0].equals("OK")) {
                alert("Polecenie wykonane");
            } else if(items_value[0].equals("Error")){
                alert("wystapił błąd podczas tworzenia polecenia");
            } else {
                set_spinner(items_value);
            }
        }
    }
}
