/*
 * Lists Bluetooth devices as "name\naddress" rows, either the bonded ones or those reported by
 * discovery, chosen by BlueCnlActivity.list_view_rodzaj. In paired mode, tapping a row splits it
 * into static name and address fields, registers bReceiver for ACL-connected broadcasts and calls
 * MainActivity.inicjacjaPolaczeniazWybranymBlu, then returns to MainActivity. bReceiver adds
 * discovered devices as rows and, once a link comes up, writes the connection status that
 * MainActivity later displays. The static con_off closes MainActivity's shared socket and is also
 * called from BlueCnlActivity and MainActivity.
 */
package pl.obrodex.ars.ster_hc05_2rel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Set;

public class BlueListParActivity extends AppCompatActivity {

    private ArrayAdapter<String> BTArrayAdapter;
    private ListView myListView;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Name of the chosen device, kept so it can go into the status text when the connection is
     * reported.
     */
    public static String nazwa;
    private static TextView textStatus;
    private static BluetoothSocket socket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_list_par);
        myListView = (ListView) findViewById(R.id.listView);
        // Rows use the platform's one-line item layout; each row string holds the name, a newline
        // and the address, and the click handler relies on that newline.
        BTArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        myListView.setAdapter(BTArrayAdapter);
        if(BlueCnlActivity.list_view_rodzaj==BlueCnlActivity.LISTA_BLU_PAR)
        {
            textStatus = (TextView) findViewById(R.id.textView);
            textStatus.setText(R.string.etykieta_bl_lista_spar);
            list();
        }
        else{
            textStatus = (TextView) findViewById(R.id.textView);
            textStatus.setText(R.string.etykieta_bl_goto);
            find();
        }
        // Only paired mode reacts to a tap; in discovery mode a tap does nothing.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if(BlueCnlActivity.list_view_rodzaj==BlueCnlActivity.LISTA_BLU_PAR)     //  jesli wybrano listowanie sparowanych urzadzen
                {
                    String info = BTArrayAdapter.getItem(position);
                    // Example: for the row "Relay\nADDR", indexOf gives 5, so nazwa is "Relay" and
                    // the address is everything after the newline, "ADDR".
                    int poz = info.indexOf('\n');
                    nazwa = info.substring(0, poz);
                    String address = info.substring(poz+1);
                    MainActivity.address = address;

                    // Registered before the connection attempt so that the ACL-connected broadcast
                    // sent when the link comes up reaches bReceiver.
                    registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

                    // Runs the whole connection attempt on the UI thread, so this click blocks
                    // until the attempt ends.
                    MainActivity.inicjacjaPolaczeniazWybranymBlu();
                    btAdapter.getRemoteDevice(address);
                    MainActivity.automat_stanu = MainActivity.AKTYWNOSC_MAIN;
                    Intent intent = new Intent(BlueListParActivity.this, MainActivity.class);
                    startActivity(intent);
                    BlueListParActivity.this.finish();
                }
            }        });
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        // Discovery mode started discovery and registered bReceiver in find().
        if(BlueCnlActivity.list_view_rodzaj!=BlueCnlActivity.LISTA_BLU_PAR)
        {
            MainActivity.btAdapter.cancelDiscovery();
            unregisterReceiver(bReceiver);
        }
    }

    public void list(){
        // Reads the bonded devices from the shared adapter; with no bonds the list stays empty.
        pairedDevices = MainActivity.btAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices) BTArrayAdapter.add(bt.getName() + "\n" + bt.getAddress());
    }   //list

    public void find() {
        // Drops old rows and starts discovery, then registers for ACTION_FOUND so that each device
        // found arrives in bReceiver.
        BTArrayAdapter.clear();
        MainActivity.btAdapter.startDiscovery();
        registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }  //find

    final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Nothing filters repeats, so a device reported twice gets two rows, and a device with
            // no name shows as "null".
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                Toast.makeText(getApplicationContext(),device.getName() + " wykryty",Toast.LENGTH_LONG).show();
                BTArrayAdapter.notifyDataSetChanged();
            }
            // A connected link only changes the status if MainActivity's socket also reports
            // itself connected.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                polaczenieBTnawiazane();
            }
        }
    };  //bReceiver

    /**
     * Closes the link opened by MainActivity.inicjacjaPolaczeniazWybranymBlu. Does nothing when
     * there is no socket; close errors are ignored.
     */
    public static void con_off(){
        if (MainActivity.btSocket != null)
        {
            try {
                // Closing the socket also makes ConnectedThread's blocked read fail, which ends
                // its loop.
                MainActivity.btSocket.close();
            } catch (IOException e) { }
        }
    }   // con_off

    /**
     * Stored statically because MainActivity reads it in onCreate. The relay buttons are enabled
     * only when it no longer contains "Status: -", so it is set only while the socket is connected.
     */
    private void polaczenieBTnawiazane(){
        // Example: with nazwa "Relay" the status becomes "Status: połączenie z Relay".
        if (MainActivity.btSocket != null && MainActivity.btSocket.isConnected())
        {
            MainActivity.status_tekst = "Status: połączenie z " + nazwa;
        }
    }
}
