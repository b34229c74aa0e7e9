/*
 * Runs each job of the app starting from MainActivity, with the HC-05 board simulated by
 * Robolectric's Bluetooth shadows. setUp resets the app's static fields, which outlive any one
 * activity, and gives the enabled adapter exactly one bonded device. The helpers chain screens:
 * each click that starts an activity is followed by nastepna or wyjmij, which take that started
 * intent off the queue, check its class, and build the next activity from it. polacz walks from
 * the launcher screen through the paired list to a connected main screen. odebrane reads what the
 * app wrote to the socket, and odpowiedz feeds bytes back and runs the main looper until the app
 * has reacted.
 */
package pl.obrodex.ars.ster_hc05_2rel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the app, begun at MainActivity as the launcher starts it. The HC-05 board is played
 * through Robolectric's Bluetooth shadows; the system's broadcasts are sent by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SterowanieTest {

    /**
     * Address of the simulated HC-05, checked against the list entry and the connected socket's
     * remote device.
     */
    private static final String ADRES = "98:D3:31:FB:12:34";
    /**
     * The expected command list in rozkazyPrzekaznikow follows this order, so reordering these
     * buttons means reordering that list.
     */
    private static final int[] PRZYCISKI_PRZEKAZNIKOW = {R.id.but_przek1_on, R.id.but_przek1_off,
            R.id.but_przek1_on_off, R.id.but_przek2_on, R.id.but_przek2_off, R.id.but_przek2_on_off};

    private BluetoothAdapter adapter;
    /**
     * Replaced by uruchom and by polacz, so kontroler.pause() always acts on the most recently
     * built MainActivity.
     */
    private ActivityController<MainActivity> kontroler;

    @Before
    public void setUp() {
        // These statics keep their values across activity instances, so each test resets them to a
        // known starting state.
        MainActivity.status_tekst = MainActivity.STATUS_OFF;
        MainActivity.automat_stanu = MainActivity.AKTYWNOSC_MAIN;
        MainActivity.address = "20:15:03:27:55:38";
        MainActivity.btSocket = null;
        BlueCnlActivity.list_view_rodzaj = BlueCnlActivity.LISTA_BLU_PAR;
        BlueListParActivity.nazwa = null;
        OdmowaPolaczenia.odmowa = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice hc05 = adapter.getRemoteDevice(ADRES);
        shadowOf(hc05).setName("HC-05");
        // One bonded device means every paired list has a single entry at position 0, which polacz
        // taps.
        shadowOf(adapter).setBondedDevices(Collections.singleton(hc05));
    }

    @Test
    public void start_bezPolaczenia_tylkoPrzyciskBluetooth() {
        MainActivity main = uruchom();
        assertEquals("Status: -", tekst(main, R.id.textStatus));
        assertTrue(main.findViewById(R.id.but_bluetooth).isEnabled());
        sterowanieAktywne(main, false);
        // With the adapter already enabled, launch starts no enable request and no other activity.
        assertNull(nastepnyIntent());
    }

    @Test
    public void start_adapterWylaczony_prosiOWlaczenie() {
        shadowOf(adapter).setEnabled(false);
        uruchom();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nastepnyIntent().getAction());
    }

    @Test
    public void start_brakBluetooth_wszystkoNieaktywne() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = uruchom();
        assertEquals(main.getString(R.string.info_brak_bluetooth), tekst(main, R.id.textStatus));
        assertFalse(main.findViewById(R.id.but_bluetooth).isEnabled());
        sterowanieAktywne(main, false);
        // Pausing must not overwrite the no-Bluetooth message with the usual status text.
        kontroler.pause();
        assertEquals(main.getString(R.string.info_brak_bluetooth), tekst(main, R.id.textStatus));
    }

    @Test
    public void ekranBluetooth_tamIZPowrotem() {
        MainActivity main = uruchom();
        main.findViewById(R.id.but_bluetooth).performClick();
        assertEquals(MainActivity.AKTYWNOSC_CNL, MainActivity.automat_stanu);
        // The main screen finishes itself before BlueCnlActivity starts.
        assertTrue(main.isFinishing());
        BlueCnlActivity cnl = nastepna(BlueCnlActivity.class);
        cnl.findViewById(R.id.but_blue_powrot).performClick();
        assertEquals(MainActivity.AKTYWNOSC_MAIN, MainActivity.automat_stanu);
        nastepna(MainActivity.class);
    }

    @Test
    public void wlaczBluetooth() {
        BlueCnlActivity cnl = ekranBluetooth(uruchom());
        cnl.findViewById(R.id.but_blue_on).performClick();
        // With the adapter on, the button only shows a toast; after the adapter is disabled, the
        // same button starts the enable request.
        assertEquals("Bluetooth jest już włączony", ShadowToast.getTextOfLatestToast());
        assertNull(nastepnyIntent());

        shadowOf(adapter).setEnabled(false);
        cnl.findViewById(R.id.but_blue_on).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nastepnyIntent().getAction());
    }

    @Test
    public void wylaczBluetooth_zamykaPolaczenie() {
        BlueCnlActivity cnl = ekranBluetooth(polacz());
        cnl.findViewById(R.id.but_blue_off).performClick();
        // The socket that polacz opened is closed, and the shared status text returns to its
        // no-connection value.
        assertFalse(MainActivity.btSocket.isConnected());
        assertFalse(adapter.isEnabled());
        assertEquals("Bluetooth został wyłączony", ShadowToast.getTextOfLatestToast());
        assertEquals("Status: -", MainActivity.status_tekst);
    }

    @Test
    public void listaSparowanych() {
        ekranBluetooth(uruchom()).findViewById(R.id.but_blue_list).performClick();
        BlueListParActivity lista = nastepna(BlueListParActivity.class);
        assertEquals(lista.getString(R.string.etykieta_bl_lista_spar), tekst(lista, R.id.textView));
        ListView listView = lista.findViewById(R.id.listView);
        assertEquals(1, listView.getCount());
        // Each entry is the device name, a newline, then the address.
        assertEquals("HC-05\n" + ADRES, listView.getItemAtPosition(0));
    }

    @Test
    @Config(shadows = OdmowaPolaczenia.class)
    public void polaczenie_zWybranymUrzadzeniem() throws IOException {
        MainActivity main = polacz();
        assertEquals(ADRES, MainActivity.address);
        assertTrue(MainActivity.btSocket.isConnected());
        assertEquals(ADRES, MainActivity.btSocket.getRemoteDevice().getAddress());
        assertEquals("Status: połączenie z HC-05", tekst(main, R.id.textStatus));
        sterowanieAktywne(main, true);

        // HC-06 refuses: the status still names HC-05, and the relay buttons still reach it.
        BluetoothSocket hc05 = MainActivity.btSocket;
        BluetoothDevice hc06 = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(hc06).setName("HC-06");
        // The bonded set now holds only HC-06, so polacz taps HC-06 at position 0.
        shadowOf(adapter).setBondedDevices(Collections.singleton(hc06));
        OdmowaPolaczenia.odmowa = true;
        main = polacz();
        assertFalse(MainActivity.btSocket.isConnected());
        assertEquals("Status: połączenie z HC-05", tekst(main, R.id.textStatus));
        main.findViewById(R.id.but_przek1_on).performClick();
        // The relay command is read from the first socket's output after the refused attempt.
        assertEquals("K1_ON", odebrane(hc05));
    }

    @Test
    public void wykrywanie_dodajeZnalezioneBezLaczenia() {
        BlueCnlActivity cnl = ekranBluetooth(uruchom());
        cnl.findViewById(R.id.but_blue_got).performClick();
        // Unlike the Bluetooth button on the main screen, discovery leaves BlueCnlActivity open.
        assertFalse(cnl.isFinishing());
        BlueListParActivity lista = nastepna(BlueListParActivity.class);
        assertEquals(lista.getString(R.string.etykieta_bl_goto), tekst(lista, R.id.textView));
        assertTrue(adapter.isDiscovering());

        BluetoothDevice znaleziony = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(znaleziony).setName("HC-06");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, znaleziony));
        // Idling the main looper delivers the ACTION_FOUND broadcast to the receiver before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = lista.findViewById(R.id.listView);
        assertEquals(1, listView.getCount());
        assertEquals("HC-06\n00:11:22:33:44:55", listView.getItemAtPosition(0));
        assertEquals("HC-06 wykryty", ShadowToast.getTextOfLatestToast());

        listView.performItemClick(null, 0, 0);
        // Tapping a discovered entry starts nothing and leaves btSocket null, unlike tapping a
        // paired entry.
        assertNull(nastepnyIntent());
        assertNull(MainActivity.btSocket);
    }

    @Test
    public void rozkazyPrzekaznikow() throws IOException {
        MainActivity main = polacz();
        List<String> wyslane = new ArrayList<>();
        for (int id : PRZYCISKI_PRZEKAZNIKOW) {
            main.findViewById(id).performClick();
            // odebrane drains the output after each click, so each element holds exactly one
            // command.
            wyslane.add(odebrane(MainActivity.btSocket));
        }
        assertEquals(Arrays.asList("K1_ON", "K1_OFF", "K1_ON_OFF", "K2_ON", "K2_OFF", "K2_ON_OFF"), wyslane);
    }

    @Test
    public void odpowiedzi_kolorujaPrzekazniki() throws Exception {
        MainActivity main = polacz();
        TextView k1 = main.findViewById(R.id.text_przek1);
        TextView k2 = main.findViewById(R.id.text_przek2);
        // A partial reply waits in Bufor without recolouring; "k1_o" plus "n=OK" forms "k1_on=OK",
        // which turns K1 red and empties Bufor.
        odpowiedz("k1_o", () -> main.Bufor.equals("k1_o"));
        assertNotEquals(Color.RED, k1.getCurrentTextColor());
        odpowiedz("n=OK", () -> k1.getCurrentTextColor() == Color.RED);
        assertEquals("", main.Bufor);
        odpowiedz("k2_on=OK", () -> k2.getCurrentTextColor() == Color.RED);
        // An off reply sets the relay's text back to black.
        odpowiedz("k1_off=OK", () -> k1.getCurrentTextColor() == Color.BLACK);
        odpowiedz("k2_off=OK", () -> k2.getCurrentTextColor() == Color.BLACK);
        assertEquals(Color.BLACK, k1.getCurrentTextColor());
        assertEquals(Color.BLACK, k2.getCurrentTextColor());

        // Two reads before the main thread handles the first: each keeps its own bytes.
        InputStream wejscie = MainActivity.btSocket.getInputStream();
        for (String dane : new String[] {"k1_on=OK", "k2_on=OK"}) {
            shadowOf(MainActivity.btSocket).getInputStreamFeeder().write(dane.getBytes());
            // Waits up to 500 × 10 ms for the app's reader to drain the input before writing the
            // next chunk, without idling the main looper. Both chunks are therefore read before
            // either one is handled.
            for (int i = 0; i < 500 && wejscie.available() > 0; i++) {
                Thread.sleep(10);
            }
        }
        // Empty data writes nothing and only runs the looper. K2 turning red and K1 also being red
        // shows the second read did not overwrite the first one's bytes.
        odpowiedz("", () -> k2.getCurrentTextColor() == Color.RED);
        assertEquals(Color.RED, k1.getCurrentTextColor());
    }

    @Test
    public void odpowiedzi_czasyIObcinanieBufora() throws Exception {
        MainActivity main = polacz();
        TextView k1 = main.findViewById(R.id.text_przek1);
        // The interval reply is detected by a toast appearing.
        odpowiedz("int_k1:5_k2:30=OK", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Czasy załączenia K1 i K2 zostały zmienione", ShadowToast.getTextOfLatestToast());
        // The interval reply empties Bufor; 49 characters are kept, 51 are dropped.
        odpowiedz("x".repeat(49), () -> main.Bufor.length() == 49);
        // "k1" brings Bufor to 51 characters, so it is cleared, and the "k1" prefix is lost with
        // it.
        odpowiedz("k1", () -> main.Bufor.isEmpty());
        // "_on=OK" then sits alone in Bufor and does not match an on reply, so K1 stays
        // uncoloured.
        odpowiedz("_on=OK", () -> main.Bufor.equals("_on=OK"));
        assertNotEquals(Color.RED, k1.getCurrentTextColor());
    }

    @Test
    public void konfiguracja_wysylaCzasy() throws IOException {
        MainActivity main = polacz();
        main.findViewById(R.id.but_konfig).performClick();
        assertEquals(MainActivity.AKTYWNOSC_KONF, MainActivity.automat_stanu);
        KonfigActivity konfig = nastepna(KonfigActivity.class);
        NumberPicker np1 = konfig.findViewById(R.id.numberPickerK1);
        NumberPicker np2 = konfig.findViewById(R.id.numberPickerK2);
        assertEquals(1, np1.getMinValue());
        // Range ends 1 and 60 are checked, and the values 5 and 30 set below lie inside them.
        assertEquals(60, np2.getMaxValue());
        np1.setValue(5);
        np2.setValue(30);
        konfig.findViewById(R.id.buttonZapis).performClick();
        // The saved values are sent as one command in the form INT_K1:<k1>_K2:<k2>.
        assertEquals("INT_K1:5_K2:30", odebrane(MainActivity.btSocket));
        assertEquals(MainActivity.AKTYWNOSC_MAIN, MainActivity.automat_stanu);
        nastepna(MainActivity.class);
    }

    @Test
    public void wyjscieZEkranuGlownego() {
        MainActivity main = polacz();
        // The Bluetooth button sets automat_stanu to AKTYWNOSC_CNL, and pausing in that state
        // leaves both the socket and the adapter on.
        main.findViewById(R.id.but_bluetooth).performClick();
        kontroler.pause();
        assertTrue(MainActivity.btSocket.isConnected());
        assertTrue(adapter.isEnabled());

        // polacz starts again from a fresh launch with automat_stanu back at the main value, so
        // this pause closes the socket and disables the adapter.
        main = polacz();
        kontroler.pause();
        assertFalse(MainActivity.btSocket.isConnected());
        assertFalse(adapter.isEnabled());
        assertEquals("Status: -", tekst(main, R.id.textStatus));
        assertEquals("Status: -", MainActivity.status_tekst);
    }

    private MainActivity uruchom() {
        // setup runs the activity through create, start and resume. The controller is stored so
        // tests can pause this screen later.
        kontroler = Robolectric.buildActivity(MainActivity.class).setup();
        return kontroler.get();
    }

    private BlueCnlActivity ekranBluetooth(MainActivity main) {
        main.findViewById(R.id.but_bluetooth).performClick();
        return nastepna(BlueCnlActivity.class);
    }

    /** Taps HC-05 in the paired list, delivers ACL_CONNECTED and opens the main screen it starts. */
    private MainActivity polacz() {
        ekranBluetooth(uruchom()).findViewById(R.id.but_blue_list).performClick();
        BlueListParActivity lista = nastepna(BlueListParActivity.class);
        ((ListView) lista.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The broadcast carries no device extra. Idling the main looper lets the app react, and
        // the started MainActivity intent is then taken by wyjmij.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Replaces the controller from uruchom, so later pauses act on this connected screen.
        kontroler = Robolectric.buildActivity(MainActivity.class, wyjmij(MainActivity.class)).setup();
        return kontroler.get();
    }

    private static <T extends Activity> T nastepna(Class<T> klasa) {
        // Consumes the next started intent and fails unless it targets klasa.
        return Robolectric.buildActivity(klasa, wyjmij(klasa)).setup().get();
    }

    private static Intent nastepnyIntent() {
        // getNextStartedActivity removes the intent it returns and gives null when none is queued,
        // so each call sees a different intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent wyjmij(Class<? extends Activity> klasa) {
        Intent intent = nastepnyIntent();
        // If nothing was started, intent is null and getComponent throws, which also fails the
        // test.
        assertEquals(klasa.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The Konfiguracja button and the six relay buttons, all enabled or all disabled. */
    private static void sterowanieAktywne(MainActivity main, boolean aktywne) {
        assertEquals(aktywne, main.findViewById(R.id.but_konfig).isEnabled());
        for (int id : PRZYCISKI_PRZEKAZNIKOW) {
            assertEquals(aktywne, main.findViewById(id).isEnabled());
        }
    }

    private static String tekst(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the app has written to the board over this socket since the last call. */
    private static String odebrane(BluetoothSocket gniazdo) throws IOException {
        // The sink receives the bytes the app writes to the socket. Reading all available bytes
        // empties it, so a call with nothing new returns an empty string.
        PipedInputStream sink = shadowOf(gniazdo).getOutputStreamSink();
        byte[] dane = new byte[sink.available()];
        sink.read(dane);
        return new String(dane);
    }

    /** A board that refuses the connection while odmowa is set. */
    @Implements(BluetoothSocket.class)
    public static class OdmowaPolaczenia extends ShadowBluetoothSocket {
        /**
         * Static so that every shadow instance Robolectric creates sees the same flag; setUp
         * clears it.
         */
        static boolean odmowa;

        @Implementation
        protected void connect() throws IOException {
            if (odmowa) {
                // Throwing before super.connect leaves the socket unconnected, which
                // polaczenie_zWybranymUrzadzeniem then checks.
                throw new IOException("odmowa");
            }
            super.connect();
        }
    }

    /** The board replies; the main looper runs until the app has handled it. */
    private static void odpowiedz(String dane, BooleanSupplier obsluzone)
            throws IOException, InterruptedException {
        // The feeder's bytes become readable from the socket's input stream, where the app's
        // reader picks them up.
        shadowOf(MainActivity.btSocket).getInputStreamFeeder().write(dane.getBytes());
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so work
        // posted by the reader runs. The condition is checked once more afterwards and reports the
        // data on failure.
        for (int i = 0; i < 500 && !obsluzone.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("nie obsłużono: " + dane, obsluzone.getAsBoolean());
    }
}
