/*
 * Main control screen: it checks for a Bluetooth adapter, enables or disables the relay and
 * settings buttons from the static status_tekst, and sends fixed text commands such as "K1_ON" to
 * the remote module. The RFCOMM connection is opened by inicjacjaPolaczeniazWybranymBlu, called
 * from the device list, and it lives in static fields so it survives this activity being finished
 * and recreated on each screen change. A background ConnectedThread reads incoming bytes and posts
 * them to the static Handler h, which appends them to Bufor and lets analizaDanychOdebranych match
 * reply tokens and recolour the relay labels. automat_stanu records which screen is being opened,
 * so onPause can tell navigation from leaving the app.
 */
package pl.obrodex.ars.ster_hc05_2rel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Marker text: any status containing it counts as disconnected, and onCreate then disables the
     * command buttons.
     */
    public static final String STATUS_OFF = "Status: -";
    /**
     * Static so the text outlives each activity instance. BlueListParActivity sets it when a link
     * comes up; BlueCnlActivity.off and onPause reset it.
     */
    public static String status_tekst = STATUS_OFF;

    public static final int AKTYWNOSC_MAIN = 0;
    public static final int AKTYWNOSC_CNL = 1;
    public static final int AKTYWNOSC_LIST = 2;
    public static final int AKTYWNOSC_KONF = 3;

    /**
     * Every navigation handler sets this before startActivity; onPause only shuts Bluetooth down
     * when it still equals AKTYWNOSC_MAIN.
     */
    public static int automat_stanu = AKTYWNOSC_MAIN;

    Button button_bluetooth;
    Button button_konfig;
    Button button_przek1_on;
    Button button_przek1_off;
    Button button_przek1_on_off;
    Button button_przek2_on;
    Button button_przek2_off;
    Button button_przek2_on_off;
    /**
     * Shared by all the activities; it is null on a device without Bluetooth, and onCreate then
     * disables every button.
     */
    public static BluetoothAdapter btAdapter = null;
    /**
     * Package-visible so BlueListParActivity.con_off and polaczenieBTnawiazane can reach it.
     */
    static BluetoothSocket btSocket = null;
    /**
     * Null until the first successful connection; the relay buttons and transmisjaRozkazu call
     * write on it directly.
     */
    private static ConnectedThread mConnectedThread;

    private BluetoothDevice device;
    private TextView textStatus;
    static final int RECIEVE_MESSAGE = 1;        // Statyczna wartość przypisana do obsługi Handler
    /**
     * Holds only the text of the current received chunk and is emptied after each message.
     */
    private StringBuilder sb = new StringBuilder();
    private static final String TAG = "SterHC05";
    static Handler h;
    /**
     * Collects received text across reads until analizaDanychOdebranych finds a reply token or the
     * text reaches 50 characters.
     */
    String Bufor="";


    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Address used for the connection; BlueListParActivity overwrites it with the chosen row's
     * address before connecting.
     */
    public static String address = "20:15:03:27:55:38";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);     // przypisanie aktywnosci main

        // Fetches the adapter first, because the branch below depends on whether btAdapter is
        // null.
        sprObecnoscModBlue();

        if(btAdapter==null)
        {
            button_bluetooth = (Button) findViewById(R.id.but_bluetooth);
            button_bluetooth.setEnabled(false);
            button_konfig = (Button) findViewById(R.id.but_konfig);
            button_konfig.setEnabled(false);
            button_przek1_on = (Button) findViewById(R.id.but_przek1_on);
            button_przek1_on.setEnabled(false);
            button_przek1_off = (Button) findViewById(R.id.but_przek1_off);
            button_przek1_off.setEnabled(false);
            button_przek1_on_off = (Button) findViewById(R.id.but_przek1_on_off);
            button_przek1_on_off.setEnabled(false);
            button_przek2_on = (Button) findViewById(R.id.but_przek2_on);
            button_przek2_on.setEnabled(false);
            button_przek2_off = (Button) findViewById(R.id.but_przek2_off);
            button_przek2_off.setEnabled(false);
            button_przek2_on_off = (Button) findViewById(R.id.but_przek2_on_off);
            button_przek2_on_off.setEnabled(false);
            textStatus = (TextView) findViewById(R.id.textStatus);
            textStatus.setText(R.string.info_brak_bluetooth);
        }
        else
        {
            textStatus = (TextView) findViewById(R.id.textStatus);
            textStatus.setText(status_tekst);

            // Even with an adapter, the relay and settings buttons stay disabled while the status
            // still contains the marker; the Bluetooth button stays usable so the user can
            // connect.
            if (status_tekst.indexOf(STATUS_OFF) > -1)
            {
                button_konfig = (Button) findViewById(R.id.but_konfig);
                button_konfig.setEnabled(false);
                button_przek1_on = (Button) findViewById(R.id.but_przek1_on);
                button_przek1_on.setEnabled(false);
                button_przek1_off = (Button) findViewById(R.id.but_przek1_off);
                button_przek1_off.setEnabled(false);
                button_przek1_on_off = (Button) findViewById(R.id.but_przek1_on_off);
                button_przek1_on_off.setEnabled(false);
                button_przek2_on = (Button) findViewById(R.id.but_przek2_on);
                button_przek2_on.setEnabled(false);
                button_przek2_off = (Button) findViewById(R.id.but_przek2_off);
                button_przek2_off.setEnabled(false);
                button_przek2_on_off = (Button) findViewById(R.id.but_przek2_on_off);
                button_przek2_on_off.setEnabled(false);
            }
        }
        // Listeners are attached in both branches; a disabled button simply does not fire.
        button_bluetooth = (Button) findViewById(R.id.but_bluetooth);
        button_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automat_stanu = AKTYWNOSC_CNL;     // przejscie do aktywnosci kanal
                Intent intent = new Intent(MainActivity.this, BlueCnlActivity.class);
                startActivity(intent);
                finish();
            }        });
        button_konfig = (Button) findViewById(R.id.but_konfig);
        button_konfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automat_stanu = AKTYWNOSC_KONF;     // skok do nowej aktywnosci
                Intent intent = new Intent(MainActivity.this, KonfigActivity.class);
                startActivity(intent);
                finish();
            }        });

        button_przek1_on = (Button) findViewById(R.id.but_przek1_on);
        button_przek1_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedThread.write("K1_ON");
            }        });
        button_przek1_off = (Button) findViewById(R.id.but_przek1_off);
        button_przek1_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedThread.write("K1_OFF");
            }        });
        button_przek1_on_off = (Button) findViewById(R.id.but_przek1_on_off);
        button_przek1_on_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedThread.write("K1_ON_OFF");
            }        });
        button_przek2_on = (Button) findViewById(R.id.but_przek2_on);
        button_przek2_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedThread.write("K2_ON");
            }        });
        button_przek2_off = (Button) findViewById(R.id.but_przek2_off);
        button_przek2_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedThread.write("K2_OFF");
            }        });
        button_przek2_on_off = (Button) findViewById(R.id.but_przek2_on_off);
        button_przek2_on_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnectedThread.write("K2_ON_OFF");
            }        });

        // Created on the UI thread, so handleMessage runs there and may touch views. Each
        // recreated MainActivity replaces the static h, so the reader thread's messages go to the
        // newest instance.
        h = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case RECIEVE_MESSAGE:                                                   // Если приняли сообщение в Handler
                        byte[] readBuf = (byte[]) msg.obj;
                        // Only the first arg1 bytes of the reader thread's copy are valid. Bytes
                        // are decoded with the default charset.
                        String strIncom = new String(readBuf, 0, msg.arg1);                 // создаем строку из полученного массива байтов
                        sb.append(strIncom);                                                // добавляем полученные байты в StringBuilder
                        // sb only ever holds this one chunk, so endOfLineIndex is its full length,
                        // not the position of a line end.
                        int endOfLineIndex = sb.length();                                   // длина накопленных данных
                        if (endOfLineIndex > 0) { // если в числе принятых байтов больше 0
                            String sbprint = sb.substring(0, endOfLineIndex);

                            Bufor=Bufor.concat(sbprint);
                            // Runs after the concat, so a reply split over two reads is matched
                            // once both halves are in Bufor.
                            analizaDanychOdebranych();

                            sb.delete(0, sb.length());                                      // и очищаем sb
                        }
                        break;
                }
            }
        };
    }       // konec onCreate

    public void onPause() {
        super.onPause();
        // Leaving by Home or Back closes the link and disables Bluetooth, where there is Bluetooth.
        if(automat_stanu==MainActivity.AKTYWNOSC_MAIN && btAdapter!=null)  // jesli nie przechodzi do innej aktywnosci
        {
            // Closes the socket before disabling the adapter, then resets the status so the next
            // MainActivity starts with its command buttons disabled.
            BlueListParActivity.con_off();
            btAdapter.disable();
            textStatus = (TextView) findViewById(R.id.textStatus);
            status_tekst = STATUS_OFF;
            textStatus.setText(status_tekst);
        }
    }

    /**
     * Checks Bufor for reply tokens, and the first match wins. Example: reads "k1_o" and then
     * "n=OK" combine into "k1_on=OK", which turns K1 red and clears Bufor. The interval reply
     * shows a toast and clears Bufor too.
     */
    public void analizaDanychOdebranych(){      /// PROCEDURA ANALIZY
        String dane = Bufor;

        // A match clears the whole of Bufor, so any other token buffered with it is dropped.
        if(dane.indexOf("k1_on=OK")>-1)
        {
            textStatus = (TextView) findViewById(R.id.text_przek1);
            textStatus.setTextColor(Color.RED);
            Bufor="";
        }
        else if(dane.indexOf("k1_off=OK")>-1)
        {
            textStatus = (TextView) findViewById(R.id.text_przek1);
            textStatus.setTextColor(Color.BLACK);
            Bufor="";
        }
        else if(dane.indexOf("k2_on=OK")>-1)
        {
            textStatus = (TextView) findViewById(R.id.text_przek2);
            textStatus.setTextColor(Color.RED);
            Bufor="";
        }
        else if(dane.indexOf("k2_off=OK")>-1)
        {
            textStatus = (TextView) findViewById(R.id.text_przek2);
            textStatus.setTextColor(Color.BLACK);
            Bufor="";
        }
        else if(dane.indexOf("int_")>-1 && dane.indexOf("=OK")>-1)
        {
            Toast.makeText(getApplicationContext(), "Czasy załączenia K1 i K2 zostały zmienione",Toast.LENGTH_LONG).show();
            Bufor="";
        }
        // Example: 50 characters that match no token are thrown away, so unrecognised text cannot
        // make Bufor grow without limit.
        if(Bufor.length()>=50)
        {
            Bufor="";
        }
    }

    public static void transmisjaRozkazu(String rozkaz){
        // write catches its own IOException, so the caller is not told when a send fails.
        mConnectedThread.write(rozkaz);
    }

    private void sprObecnoscModBlue(){
        btAdapter = BluetoothAdapter.getDefaultAdapter();       // get Bluetooth adapter
        checkBTState();
    }

    /**
     * Only launches the enable request and does not wait for the user's answer, so the adapter may
     * still be off when onCreate goes on.
     */
    private void checkBTState() {       // Check for Bluetooth support and then check to make sure it is turned on
        if (btAdapter != null)
        {
            if (!btAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BlueCnlActivity.REQUEST_ENABLE_BT);
            }
        }
    }

    private static BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // On API 10 and later the insecure socket method is found by reflection; any failure there
        // falls back to the standard secure RFCOMM socket below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
            try {
                final Method  m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class );
                return (BluetoothSocket) m.invoke(device, MY_UUID);
            } catch (Exception e) {
            }
        }
        return  device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    public static void inicjacjaPolaczeniazWybranymBlu(){
        // Uses the static address set from the chosen list row.
        BluetoothDevice device = btAdapter.getRemoteDevice(address);
        try {
            btSocket = createBluetoothSocket(device);
        } catch (IOException e) {
            return;
        }
        // Discovery is cancelled before connecting, because a running discovery slows down
        // connection attempts.
        btAdapter.cancelDiscovery();
        try {
            // Blocks the calling thread until the connection succeeds or fails. On failure no
            // thread is started, and the earlier one, if any, stays in use.
            btSocket.connect();                              //connect the device
        } catch (IOException e) {
            try {
                btSocket.close();
            } catch (IOException e2) {
            }
            return;
        }
        // A new reader thread is started for each successful connection and replaces the static
        // reference.
        mConnectedThread = new ConnectedThread(btSocket);
        mConnectedThread.start();
    }
    ////////////////////////////////////// CLASA ConnectedThread //////////////////////////////////////
    private static class ConnectedThread extends Thread {
        /**
         * Either stream stays null if fetching it from the socket failed in the constructor.
         */
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // Up to 256 bytes per read. The handler gets a copy, as the next read refills the array.
            byte[] buffer = new byte[256];
            int bytes;

            // Keep looping to listen for received messages
            while (true) {
                try {
                    // Blocks until data arrives; the loop ends only when read throws, for example
                    // after the socket is closed.
                    bytes = mmInStream.read(buffer);                        	// Get number of bytes and message in "buffer"
                    // The message carries what = RECIEVE_MESSAGE, arg1 = number of bytes read, an
                    // unused -1 and the copied bytes, and is queued to the UI thread through h.
                    h.obtainMessage(RECIEVE_MESSAGE, bytes, -1, buffer.clone()).sendToTarget();     // Send to message queue Handler
                } catch (IOException e) {
                    break;
                }
            }
        }

        /* Call this from the main activity to send data to the remote device */
        public void write(String message) {
            // Encodes with the platform default charset and adds no terminator; "K1_ON" is sent as
            // exactly 5 bytes.
            byte[] msgBuffer = message.getBytes();
            try {
                mmOutStream.write(msgBuffer);                           //write bytes over BT connection via outstream
            } catch (IOException e) {
            }
        }
    }
}       //End MainActivity
