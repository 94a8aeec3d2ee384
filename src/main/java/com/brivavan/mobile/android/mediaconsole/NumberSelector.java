/*
 * Compound control made of a minus button, a two-digit numeric field and a plus button, holding an
 * integer kept within minValue and maxValue. increment, decrement, setValue and readValue keep the
 * Integer value and the field text in step. Typing changes only the text until readValue parses it
 * back. Child order follows the orientation the layout gives the control.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.ConnectionCheck;

public class NumberSelector extends LinearLayout {

	ImageButton incrementButton = null;
	ImageButton decrementButton = null;
	public EditText valueField = null;

	final long repeatIntervalMs = 50;
	private final int fieldSize = 50;
	private final int fieldHeight = 50;
	private final int buttonWidth = 40;
	private final int buttonHeight = 40;

	private int minValue = 1;
	private int maxValue = 99;
	/**
	 * The constructor overwrites this with 0 before the field first shows it.
	 */
	public Integer value = this.minValue;

	Handler repeatHandler = new Handler();
	boolean longPressActive = false;
	boolean repeating = false;




	public NumberSelector(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.CENTER);
		this.setPadding(0, ConnectionCheck.dpToPx(context, 5), 0, ConnectionCheck.dpToPx(context, 5));

		LinearLayout.LayoutParams edittextParams = new LinearLayout.LayoutParams(ConnectionCheck.dpToPx(context, this.fieldSize), ConnectionCheck.dpToPx(context, this.fieldHeight));
		LinearLayout.LayoutParams imagebuttonParams = new LinearLayout.LayoutParams(ConnectionCheck.dpToPx(context, this.buttonWidth), ConnectionCheck.dpToPx(context, this.buttonHeight));


		this.decrementButton = new ImageButton(context);
		this.decrementButton.setContentDescription(context.getString(R.string.dt_DecreaseQuantity));
		this.decrementButton.setBackgroundColor(Color.TRANSPARENT);
		this.decrementButton.setImageDrawable(context.getResources().getDrawable(R.drawable.minusnormal));
		this.decrementButton.setOnClickListener(new DecrementClick(this));
		this.decrementButton.setOnLongClickListener(new DecrementLongClick(this));
		this.decrementButton.setOnTouchListener(new DecrementTouch(this));

		this.value = 0;
		this.valueField = new EditText(context);
		this.valueField.setTextSize(20);
		this.valueField.setPadding(2, 2, 2, 2);
		this.valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
		// A two-character cap matches the default maximum of 99; setRange replaces this filter.
		LengthFilter filter = new LengthFilter(2);
		this.valueField.setFilters(new InputFilter[] {filter});
		this.valueField.setGravity(Gravity.CENTER);
		this.valueField.setText(String.valueOf(this.value));
		this.valueField.setSelectAllOnFocus(true);

		this.incrementButton = new ImageButton(context);
		this.incrementButton.setContentDescription(context.getString(R.string.dt_IncreaseQuantity));
		this.incrementButton.setBackgroundColor(Color.TRANSPARENT);
		this.incrementButton.setImageDrawable(context.getResources().getDrawable(R.drawable.plusnormal));
		this.incrementButton.setOnClickListener(new IncrementClick(this));
		this.incrementButton.setOnLongClickListener(new IncrementLongClick(this));
		this.incrementButton.setOnTouchListener(new IncrementTouch(this));

		// The LinearLayout constructor has already read the orientation from attrs. A vertical
		// layout puts plus on top and minus at the bottom.
		if (this.getOrientation() == LinearLayout.VERTICAL) {
			this.addView(this.incrementButton, imagebuttonParams);
			this.addView(this.valueField, edittextParams);
			this.addView(this.decrementButton, imagebuttonParams);
		}
		else {
			this.addView(this.decrementButton, imagebuttonParams);
			this.addView(this.valueField, edittextParams);
			this.addView(this.incrementButton, imagebuttonParams);
		}
	}




	final public void increment() {

		// Does nothing at the maximum; with the default range, 99 stays 99.
		if (this.value < this.maxValue) {
			this.value = this.value + 1;
			this.valueField.setText(this.value.toString());
		}
		return;
	}




	final public void decrement() {

		if (this.value > this.minValue) {
			this.value = this.value - 1;
			this.valueField.setText(this.value.toString());
		}
		return;
	}




	final public void addTextWatcher(TextWatcher watcher) {
		this.valueField.addTextChangedListener(watcher);
	}
	



	/**
	 * Negative input is ignored entirely; other values are clamped. With range 1..10, 15 becomes
	 * 10, 0 becomes 1, and -3 leaves the value unchanged.
	 */
	final public void setValue(int newValue) {

		if (newValue < 0) return;
		else if (newValue > this.maxValue) {
			newValue = this.maxValue;
		}
		else if (newValue < this.minValue) {
			newValue = this.minValue;
		}

		this.value = newValue;
		this.valueField.setText(String.valueOf(this.value));
		return;
	}



	final public void setRange(int min, int max) {

		// An inverted range collapses to its maximum: (10, 5) becomes 5..5.
		if (min > max) min = max;
		this.minValue = min;
		this.maxValue = max;

		// The field length follows the digit count of the maximum; for example, a maximum of 250
		// allows 3 characters. The current value is not re-clamped here.
		LengthFilter filter = new LengthFilter(String.valueOf(this.maxValue).length());
		this.valueField.setFilters(new InputFilter[] {filter});

		return;
	}




	final public int readValue() {

		// An empty field reads as the minimum; otherwise the text is parsed.
		if (this.valueField.getText().toString().length() > 0) this.value = Integer.parseInt(this.valueField.getText().toString());
		else this.value = this.minValue;

		// Out-of-range input is clamped and written back. With range 1..10, typed "25" becomes 10
		// and the field shows "10".
		if (this.value < this.minValue) {
			this.value = this.minValue;
			this.valueField.setText(String.valueOf(this.value));
		}
		else if (this.value > this.maxValue) {
			this.value = this.maxValue;
			this.valueField.setText(String.valueOf(this.value));
		}

		return this.value;
	}
}
