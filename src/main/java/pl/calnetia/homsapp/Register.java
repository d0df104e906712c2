/*
 * Registration screen activity. The button runs RegisterAsync, whose background step checks that
 * both passwords match and posts the username, email and password to the account creation
 * endpoint. It returns an int code: the HTTP status, 0 when the request throws, or -1 on a
 * password mismatch. On the UI thread, 200 or 201 shows a success dialog that returns to Menu, -1
 * shows the mismatch message, and every other code shows a generic error.
 */
package pl.calnetia.homsapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.goebl.david.Response;
import com.goebl.david.Webb;

public class Register extends AppCompatActivity {

    private static String TAG = "HOMS Register";
    AsyncTask<Void, Void, Integer> register;

    private EditText _login;
    private EditText _pass;
    private EditText _pass2;
    private EditText _email;
    private Button _zarejestruj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        _zarejestruj = findViewById(R.id.zarejestruj);
        _login = findViewById(R.id.login);
        _pass = findViewById(R.id.pass_edittext);
        _pass2 = findViewById(R.id.pass2_edittext);
        _email = findViewById(R.id.email_edittext);

        _buttoms();

    }

    /**
     * Reads all four fields and returns the HTTP status, 0 when the request throws, or -1 when the
     * passwords differ. The return code is the only channel back to onPostExecute.
     */
    public int register() {

        String login = _login.getText().toString();
        Log.d(TAG, " login:" + login + "|");

        String pass = _pass.getText().toString();
        Log.d(TAG, " pass: ***|");

        String pass2 = _pass2.getText().toString();
        Log.d(TAG, " pass2: ***|");

        String email = _email.getText().toString();
        Log.d(TAG, " email:" + email + "|");

        // Exact, case-sensitive comparison; two empty passwords match and are sent to the server.
        if (pass.equals(pass2)) {
            try {

                Webb webb = Webb.create();
                webb.setFollowRedirects(true);
                Response response = webb.post("https://api.service.example/users/api/create/")
                        .param("username", login)
                        .param("email", email)
                        .param("password", pass)
                        .asString();

                // Any status is returned unchanged, so a 400 from the server reaches the generic
                // error branch.
                return response.getStatusCode();

            } catch (Exception e) {
                // connection failure is reported as a server error
                return 0;
            }
        }
        // On a mismatch no request is made.
        return -1;
    }

    private void _buttoms() {

        _zarejestruj.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new RegisterAsync is created on each click because an AsyncTask instance can
                // be executed only once.
                register = new RegisterAsync().execute();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, " Menu onBackPressed");
        finish();
    }

    private class RegisterAsync extends AsyncTask<Void, Void, Integer> {

        ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... voids) {

            return register();

        }

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog= ProgressDialog.show(Register.this,null,"Trwa logowanie...");
        }

        @Override
        protected void onPostExecute(Integer response) {
            progressDialog.dismiss();
            Log.d(TAG, " result: " + response);
            // Unboxing is safe because register() returns a primitive int, never null.
            if(response == 200 || response == 201) {
                alertOKString();
            } else {
                if (response == -1){
                    alertEror("Podane hasła nie są takie same.");
                } else {
                    // Covers every other code; for example 0 from a thrown exception and 400 both
                    // show this message.
                    alertEror("Błąd połączenia z serwerem lub brak wolnych instancji.");
                }
            }

        }
    }

    private void alertEror(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Błąd");
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();


        alertDialog.show();
    }

    /**
     * Confirms success, and its OK button opens a new Menu and finishes this activity.
     */
    private void alertOKString() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Rejestracja");
        alertDialogBuilder
                .setMessage("Rejestracja przebiegła pomyślnie!\nZaloguj się, aby korzystać\u00a0z aplikacji.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Intent i = new Intent(Register.this, Menu.class);
                        startActivity(i);
                        // Finishing removes the registration screen from the back stack, so going
                        // back from the new Menu does not return here.
                        finish();

                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}
