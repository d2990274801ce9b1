/*
 * Screen that only sets its content to the activity_print_cpcl layout when created; it holds no
 * printing logic or state of its own.
 */
package com.melnonor.tecnoventas.app.bluetooth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melnonor.tecnoventas.app.R;

public class Activity_PrintCPCL extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_cpcl);
    }

}
