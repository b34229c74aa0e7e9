/*
 * Lets the user pick two values from 1 to 60, sends them to the remote module as one interval
 * command over MainActivity's connection, and returns to MainActivity. It needs that connection to
 * exist already; MainActivity disables the button that leads here while the status shows no
 * connection.
 */
package pl.obrodex.ars.ster_hc05_2rel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

public class KonfigActivity extends AppCompatActivity {
    Button button_zapis;
    NumberPicker np1;
    NumberPicker np2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_konfig);

        np1 = (NumberPicker) findViewById(R.id.numberPickerK1);
        // Each picker allows 1 to 60; wrapping lets the wheel step from 60 straight back to 1.
        np1.setMaxValue(60);
        np1.setMinValue(1);
        np1.setWrapSelectorWheel(true);

        np2 = (NumberPicker) findViewById(R.id.numberPickerK2);
        np2.setMaxValue(60);
        np2.setMinValue(1);
        np2.setWrapSelectorWheel(true);


        button_zapis = (Button) findViewById(R.id.buttonZapis);
        button_zapis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: picking 5 and 30 gives "INT_K1:5_K2:30".
                // MainActivity.analizaDanychOdebranych recognises the reply by "int_" together
                // with "=OK".
                String rozkaz = "INT_K1:" + Integer.toString(np1.getValue()) + "_K2:" + Integer.toString(np2.getValue());

                MainActivity.transmisjaRozkazu(rozkaz);

                MainActivity.automat_stanu = MainActivity.AKTYWNOSC_MAIN;     // skok do pierwotnej aktywnosci
                Intent intent = new Intent(KonfigActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }        });
    }
}
