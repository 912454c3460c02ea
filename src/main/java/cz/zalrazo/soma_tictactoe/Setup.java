/*
 * Edits the settings of a SOMA run on an Android screen and returns them to the calling activity
 * as a result. Values from the launching intent's extras fill a method spinner, five numeric
 * fields and a checkbox. Each numeric field is clamped to its own range whenever its focus
 * changes. Confirming, or pressing Back or Escape, copies the widget contents into a result Bundle
 * under the same keys used for reading, then finishes the activity.
 */
package cz.zalrazo.soma_tictactoe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class Setup extends Activity {
	
	Button confirmButton = null;
	Spinner methodSpinner = null;
	EditText pathLengthField = null, stepField = null, prtField = null, popSizeField = null, migraceField = null;
	CheckBox showAgentsBox = null;
	/**
	 * These hold only the values restored from the intent; later edits are read back from the
	 * widgets, not from these fields.
	 */
	float pathLength = 0, step = 0, prt = 0;
	int popSize = 0, migrace = 0;
	boolean showAgents = false;
	
	public void saveSettings() {
	    // The field still in focus is left first, so it is clamped like every field left before.
	    View focused = getWindow().getCurrentFocus();
	    if (focused != null) focused.clearFocus();
	    Bundle bundle = new Bundle();
	    bundle.putInt("method", methodSpinner.getSelectedItemPosition());
	    // Parsing relies on the text being numeric; the focus listeners rewrite bad or empty text
	    // to the field's minimum once the field has gained or lost focus.
	    bundle.putFloat("PathLength", Float.valueOf(pathLengthField.getText().toString()));
	    bundle.putFloat("Step", Float.valueOf(stepField.getText().toString()));
	    bundle.putFloat("PRT", Float.valueOf(prtField.getText().toString()));
	    bundle.putInt("PopSize", Integer.valueOf(popSizeField.getText().toString()));
	    bundle.putInt("Migrace", Integer.valueOf(migraceField.getText().toString()));
	    bundle.putBoolean("Showagents", showAgentsBox.isChecked());
	    Intent mIntent = new Intent();
	    mIntent.putExtras(bundle);
	    // When the activity runs nested inside a parent activity, the result is set on the parent
	    // instead.
	    if (getParent() == null)
	    	setResult(Activity.RESULT_OK,mIntent);
	    	else
	    	getParent().setResult(Activity.RESULT_OK,mIntent);

	}	
	
	/**
	 * Keeps a field's number within min and max. A value below min becomes min, a value above max
	 * becomes max, and unparsable or empty text becomes min. For example, "7"
	 * with max 5.0 becomes "5.0".
	 */
	public void clampFloatField(EditText field, float min, float max) {
	  if(field.getText().toString().length() > 0)
	    try{
	      float value = Float.valueOf(field.getText().toString().trim());
	      if(value < min)
	        field.setText("" + min);
	      if(value > max)
	        field.setText("" + max);
	    } catch (NumberFormatException e){
	      field.setText("" + min);
	    }
	  else
	    field.setText("" + min);
	}
	
	/**
	 * Same rules as clampFloatField, for whole numbers. For example, with range 10 to 100, "150"
	 * becomes "100", while "abc", "" and "3.5" fail or are empty and become "10".
	 */
	public void clampIntField(EditText field, int min, int max) {
		  if(field.getText().toString().length() > 0)
		    try{
		      int value = Integer.valueOf(field.getText().toString().trim());
		      if(value < min)
		        field.setText("" + min);
		      if(value > max)
		        field.setText("" + max);
		    } catch (NumberFormatException e){
		      field.setText("" + min);
		    }
		  else
		    field.setText("" + min);
		}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.setup);

		methodSpinner = findViewById(R.id.spinner_method);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		this, R.array.soma_meth, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodSpinner.setAdapter(adapter);
		
		pathLengthField = findViewById(R.id.PathLength);
		stepField = findViewById(R.id.Step);
		prtField = findViewById(R.id.PRT);
		popSizeField = findViewById(R.id.PopSize);
		migraceField = findViewById(R.id.Migrace);
		showAgentsBox = findViewById(R.id.show_agents);
		
		
		// Each listener ignores hasFocus, so clamping runs both when a field gains focus and when
		// it loses it.
		pathLengthField.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) {
				// For example, "0.5" becomes "1.1" and "9" becomes "5.0"; a value already in range
				// is left as typed.
				clampFloatField(pathLengthField,(float) 1.1,(float) 5.0);
			}
			}); 
		stepField.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) { 
				clampFloatField(stepField,(float) 0.11,(float) 5.0); 
			}
			}); 
		prtField.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) { 
				// PRT is kept between 0 and 1, so "1.5" becomes "1.0" and "-0.2" becomes "0.0".
				clampFloatField(prtField,(float) 0,(float) 1); 
			}
			});
		popSizeField.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) { 
				clampIntField(popSizeField,10,100);
			}
			}); 
		migraceField.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) { 
				clampIntField(migraceField,10,200); 
			}
			}); 

		Bundle extras = getIntent().getExtras();
		
		// Without extras the widgets keep whatever the layout gives them; with extras, each getter
		// supplies its default when that key is absent.
		if (extras != null) {
			// restore settings
			int spinnerPosition = extras.getInt("method", 0); 
			methodSpinner.setSelection(spinnerPosition);
			
			pathLength = extras.getFloat("PathLength",(float) 3.0);
			pathLengthField.setText("" + pathLength);
					
			step = extras.getFloat("Step",(float) 0.11);
			stepField.setText("" + step);
			
			prt = extras.getFloat("PRT",(float) 0.1);
			prtField.setText("" + prt);
			
			popSize = extras.getInt("PopSize", 40);
			popSizeField.setText("" + popSize);
		
			migrace = extras.getInt("Migrace", 200);
			migraceField.setText("" + migrace);
			
			// An absent key yields false, so the box starts unchecked.
			showAgents = extras.getBoolean("Showagents");
		showAgentsBox.setChecked(showAgents);
		}


		confirmButton = findViewById(R.id.button1);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveSettings();
				// saveSettings runs first so the result is already set when finish hands control
				// back to the caller.
				finish();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			// Sending these keys through the confirm button means leaving the screen by Back or
			// Escape saves the current settings the same way a tap does.
			confirmButton.performClick();
			return false;

		} else
			return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
