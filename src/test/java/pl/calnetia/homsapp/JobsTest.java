package pl.calnetia.homsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs, started as a user starts them, against the stand-ins of stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static final ProxySelector NETWORK = ProxySelector.getDefault();

    /** Makes the network unreachable for the cloud API's paths that start with path. */
    static void failNetwork(String path) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().startsWith(path)
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restoreNetwork() {
        ProxySelector.setDefault(NETWORK);
    }

    static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for an alert (not a progress dialog) to show and gives its message. */
    static AlertDialog awaitAlert(String message) {
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent awaitStarted(Activity activity, Class<?> next) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Register register(String login, String pass, String pass2, String message) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        type(register, R.id.login, login);
        type(register, R.id.pass_edittext, pass);
        type(register, R.id.pass2_edittext, pass2);
        type(register, R.id.email_edittext, login + "@example.com");
        register.findViewById(R.id.zarejestruj).performClick();
        awaitAlert(message);
        return register;
    }

    static final String REGISTERED = "Rejestracja przebiegła pomyślnie!\nZaloguj się, aby korzystać\u00a0z aplikacji.";

    static String newAccount() {
        String login = "user" + System.nanoTime();
        Register register = register(login, "tajne", "tajne", REGISTERED);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        awaitStarted(register, Menu.class);
        return login;
    }

    static Menu signIn(String login, String pass, boolean remember) {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        type(menu, R.id.login, login);
        type(menu, R.id.pass_edittext, pass);
        ((CheckBox) menu.findViewById(R.id.checkbox)).setChecked(remember);
        menu.findViewById(R.id.zaloguj).performClick();
        return menu;
    }

    /** Signs a new account in and opens ControlHoms as Menu starts it, binding paho's service as the host would. */
    static ControlHoms controlHoms() {
        Menu menu = signIn(newAccount(), "tajne", false);
        Intent intent = awaitStarted(menu, ControlHoms.class);
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
        return Robolectric.buildActivity(ControlHoms.class, intent).setup().get();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add((String) spinner.getAdapter().getItem(i));
        }
        return items;
    }

    /** Waits for the spinners to number count, and gives the last one, showing its hint. */
    static Spinner awaitSpinners(ControlHoms homs, int count) {
        LinearLayout spinners = homs.findViewById(R.id.ll_spinner);
        await(() -> spinners.getChildCount() == count && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Spinner last = (Spinner) spinners.getChildAt(count - 1);
        assertEquals("Wybierz", last.getSelectedItem());
        return last;
    }

    /** Selects as a tap on the list does; the one-argument setSelection of Robolectric also calls the listener itself. */
    static void choose(Spinner spinner, String item) {
        spinner.setSelection(items(spinner).indexOf(item), false);
    }

    @Test
    public void launcherStartsMenuAndItsButtonOpensRegister() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Menu.class.getName(), launch.getComponent().getClassName());
        Menu menu = Robolectric.buildActivity(Menu.class, launch).setup().get();
        menu.findViewById(R.id.zarejestruj).performClick();
        Intent intent = awaitStarted(menu, Register.class);
        assertNotNull(Robolectric.buildActivity(Register.class, intent).setup().get().findViewById(R.id.email_edittext));
    }

    @Test
    public void signInFetchesCertificatesOnceAndOpensControlHoms() throws Exception {
        String login = newAccount();
        failNetwork("/device/");
        Menu failed = signIn(login, "tajne", false);
        ok(awaitAlert("Błędne hasło lub login\nlub błąd komunikacji z serwerem"));
        assertNull(shadowOf(failed).getNextStartedActivity());
        restoreNetwork();

        Menu menu = signIn(login, "tajne", false);
        awaitStarted(menu, ControlHoms.class);
        assertNotNull(menu.getSharedPreferences("LOGOWANIE", Context.MODE_PRIVATE).getString("token", null));
        File key = new File(menu.getFilesDir(), "key.pem");
        assertTrue(new String(Files.readAllBytes(key.toPath())).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertTrue(new File(menu.getFilesDir(), "cert.pem").exists());
        assertTrue(new File(menu.getFilesDir(), "ca.pem").exists());

        long written = key.lastModified();
        awaitStarted(signIn(login, "tajne", false), ControlHoms.class);
        assertEquals(written, key.lastModified());

        signIn(login, "złe", false);
        awaitAlert("Błędne hasło lub login\nlub błąd komunikacji z serwerem");
    }

    @Test
    public void rememberMeFillsTheNextStart() {
        String login = newAccount();
        awaitStarted(signIn(login, "tajne", true), ControlHoms.class);
        Menu next = Robolectric.buildActivity(Menu.class).setup().get();
        assertEquals(login, text(next, R.id.login));
        assertEquals("tajne", text(next, R.id.pass_edittext));
        assertTrue(((CheckBox) next.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void registerMakesAnAccountOnceAndChecksThePasswords() {
        register("user" + System.nanoTime(), "tajne", "inne", "Podane hasła nie są takie same.");
        String login = newAccount();
        register(login, "tajne", "tajne", "Błąd połączenia z serwerem lub brak wolnych instancji.");
    }

    @Test
    public void controlHomsWalksTheHomeServersChoices() {
        ControlHoms homs = controlHoms();
        Spinner first = awaitSpinners(homs, 1);
        assertEquals(Arrays.asList("Salon", "Kuchnia", "Alarm"), items(first));
        choose(first, "Salon");
        assertEquals(Arrays.asList("Światło", "Roleta"), items(awaitSpinners(homs, 2)));
        choose(awaitSpinners(homs, 2), "Roleta");
        assertEquals(Arrays.asList("Podnieś", "Opuść"), items(awaitSpinners(homs, 3)));

        choose(first, "Kuchnia");
        Spinner second = awaitSpinners(homs, 2);
        assertEquals(Arrays.asList("Światło"), items(second));
        choose(second, "Światło");
        choose(awaitSpinners(homs, 3), "Wyłącz");
        ok(awaitAlert("Polecenie wykonane"));

        choose(awaitSpinners(homs, 1), "Alarm");
        ok(awaitAlert("Polecenie wykonane"));
        assertEquals(Arrays.asList("Salon", "Kuchnia", "Alarm"), items(awaitSpinners(homs, 1)));
    }

    @Test
    public void liveLogShowsTheLastFiveEventsNewestFirst() throws Exception {
        ControlHoms homs = controlHoms();
        MqttClient device = new MqttClient("tcp://127.0.0.1:1883", "device" + System.nanoTime(), new MemoryPersistence());
        device.connect();
        try {
            await(() -> {
                try {
                    device.publish("kj/probe", "probe".getBytes(), 0, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return text(homs, R.id.mqttLogTextView).contains("probe");
            });
            for (int i = 1; i <= 6; i++) {
                device.publish("kj/salon/" + i, ("event " + i).getBytes(), 1, false);
            }
            await(() -> text(homs, R.id.mqttLogTextView).startsWith("event 6"));
            assertEquals("event 6\n\nevent 5\n\nevent 4\n\nevent 3\n\nevent 2\n\n", text(homs, R.id.mqttLogTextView));
        } finally {
            device.disconnect();
        }
    }

    @Test
    public void addDeviceRegistersItForTheSignedInUserOnly() {
        ControlHoms homs = controlHoms();
        homs.findViewById(R.id.adddevice).performClick();
        Intent intent = awaitStarted(homs, AddDevice.class);
        String mac = "AA:BB:" + System.nanoTime();
        AddDevice add = Robolectric.buildActivity(AddDevice.class, intent).setup().get();
        type(add, R.id.mac_edittext, mac);
        type(add, R.id.name_edittext, "Termostat");
        add.findViewById(R.id.adddevice).performClick();
        ok(awaitAlert("Urządzenie poprawnie dodane."));
        awaitStarted(add, ControlHoms.class);
        assertNotNull(Robolectric.buildActivity(Menu.class).get().saveCert(mac));

        failNetwork("/device/");
        add = Robolectric.buildActivity(AddDevice.class).setup().get();
        type(add, R.id.mac_edittext, mac + ":1");
        add.findViewById(R.id.adddevice).performClick();
        ok(awaitAlert("Błędne hasło lub login"));
        restoreNetwork();

        homs.getSharedPreferences("LOGOWANIE", Context.MODE_PRIVATE).edit().putString("token", "zły").commit();
        add = Robolectric.buildActivity(AddDevice.class).setup().get();
        type(add, R.id.mac_edittext, mac + ":2");
        add.findViewById(R.id.adddevice).performClick();
        awaitAlert("Błędne hasło lub login");
        assertNull(Robolectric.buildActivity(Menu.class).get().saveCert(mac + ":2"));
    }
}
