/*
 * Lets the user turn Bluetooth on or off, and opens the device list in one of two modes or goes
 * back to MainActivity. Before each screen change it writes MainActivity.automat_stanu, which
 * MainActivity.onPause reads to tell a screen change from leaving the app. The list buttons also
 * set list_view_rodzaj, which BlueListParActivity reads when it is created to choose between
 * bonded devices and discovery, so it must be written before startActivity.
 */
package pl.obrodex.ars.ster_hc05_2rel;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BlueCnlActivity extends AppCompatActivity {
    /**
     * Request code sent with the enable-Bluetooth intent; MainActivity.checkBTState reuses it for
     * the same request.
     */
    static final int REQUEST_ENABLE_BT = 1;
    /**
     * The two values list_view_rodzaj takes: show the bonded devices, or run discovery and show
     * the devices it finds.
     */
    static final int LISTA_BLU_PAR = 0;
    static final int LISTA_BLU_GOTO = 1;
    /**
     * Static so BlueListParActivity can read it; its onCreate, item-click handler and onDestroy
     * all branch on the value left here.
     */
    public static int list_view_rodzaj;

    Button button;
    Button button_blue_on;
    Button button_blue_off;
    Button button_blue_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_cnl);
        button = (Button) findViewById(R.id.but_blue_powrot);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the state back to main before MainActivity starts, so that activity's later
                // onPause treats leaving it as leaving the app.
                MainActivity.automat_stanu = MainActivity.AKTYWNOSC_MAIN;
                Intent intent = new Intent(BlueCnlActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }        });
        button_blue_on = (Button) findViewById(R.id.but_blue_on);
        button_blue_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on(v);
            }        });
        button_blue_off = (Button) findViewById(R.id.but_blue_off);
        button_blue_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                off(v);
            }        });
        button_blue_list = (Button) findViewById(R.id.but_blue_list);
        button_blue_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list_view_rodzaj = LISTA_BLU_PAR;
                MainActivity.automat_stanu = MainActivity.AKTYWNOSC_LIST;     // skok do nowej aktywnosci
                Intent intent = new Intent(BlueCnlActivity.this, BlueListParActivity.class);
                startActivity(intent);
                finish();
            }        });
        // Discovery mode opens the same list activity as the paired mode; only list_view_rodzaj
        // tells them apart.
        button_blue_list = (Button) findViewById(R.id.but_blue_got);
        button_blue_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list_view_rodzaj = LISTA_BLU_GOTO;
                MainActivity.automat_stanu = MainActivity.AKTYWNOSC_LIST;     // skok do nowej aktywnosci
                Intent intent = new Intent(BlueCnlActivity.this, BlueListParActivity.class);
                startActivity(intent);
            }        });
    }

    public void onPause() {
        super.onPause();
    }

    public void on(View view){
        // Sends the system enable request only when Bluetooth is off; otherwise it just tells the
        // user it is already on.
        if (!MainActivity.btAdapter.isEnabled()) {
            Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnOnIntent, REQUEST_ENABLE_BT);
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Bluetooth jest już włączony",Toast.LENGTH_LONG).show();
        }
    }

    public void off(View view){
        // Closes the shared socket before disabling the adapter. It then resets status_tekst to
        // the disconnected marker, so the next MainActivity keeps its relay and settings buttons
        // disabled.
        BlueListParActivity.con_off();
        MainActivity.btAdapter.disable();
        Toast.makeText(getApplicationContext(),"Bluetooth został wyłączony",Toast.LENGTH_LONG).show();
        MainActivity.status_tekst = MainActivity.STATUS_OFF;
    }
}
