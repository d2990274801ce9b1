package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * Turns an EditText into a date field: a tap opens a date picker and the chosen date is
 * written as dd/MM/yyyy.
 */
public class InputDatePicker {

	private EditText input;

	public InputDatePicker(final Activity activity, EditText input) {
		this.input = input;
		// Not focusable, so the first tap opens the picker instead of the keyboard.
		input.setFocusable(false);
		input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// month is zero-based
						InputDatePicker.this.input.setText(String.format(Locale.US, "%02d/%02d/%d", day, month + 1, year));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	public EditText getInput() {
		return input;
	}
}
