/*
 * Shows the device's readiness checks as checkboxes, each ticked and black when met or unticked
 * and red when not. onCreate copies boolean flags from the fragment arguments, so the fragment
 * must be created with a Bundle holding these keys. onCreateView then maps the flags onto the
 * checkboxes and wires a reset button that starts MainActivity again.
 */
package hu.quatelor.hce;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

public class SecurityFragment extends Fragment {
	
	/**
	 * Flags read from the arguments, where absent keys read as false; nfc, hce and jb are read but
	 * not shown in this view.
	 */
	boolean nfc, isNfcOn, sim, hce, sms, jb, screenLock, phoneState;

	MainActivity ma = new MainActivity();
	
@Override
	 public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);


	// getArguments() must be non-null here, so the Bundle has to be set before the fragment is
	// created.
	nfc = getArguments().getBoolean("_nfc");

	 //check if NFC is ON
	 isNfcOn = getArguments().getBoolean("_isNfcOn");
	 
	//check if there is a SIM for NFC payment 
	 sim = getArguments().getBoolean("_sim");

	 //check if this device has HCE feature enabled
	 hce = getArguments().getBoolean("_hce");



	 jb = getArguments().getBoolean("_jb");

	//check if screen lock is enabled
	 screenLock = getArguments().getBoolean("_screenlock");

	 phoneState = getArguments().getBoolean("_phoneState");

	 sms = getArguments().getBoolean("_sms");

}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){

		View rootView = inflater.inflate(R.layout.fragment_security, container, false);




		final Button button = rootView.findViewById(R.id.reset_Btn);
	            


	        // perform setOnClickListener event on Reset Button
	         button.setOnClickListener(new View.OnClickListener() {
	 
	            @Override
	            public void onClick(View v) {
	            	// Starts MainActivity anew as the reset action.
	            	Intent intent = new Intent(getActivity(), MainActivity.class);
	    		     startActivity(intent);

	            }
	        });






		//check The NFC status checkBox
		final CheckBox nfcStatusChkBox = rootView.findViewById(R.id.NfcStatus_checkBox);

		// Text colour and checked state follow the same flag: black and ticked when true, red and
		// unticked when false.
		if (isNfcOn)
			 nfcStatusChkBox.setTextColor(Color.BLACK);
	 	else
		 	nfcStatusChkBox.setTextColor(Color.RED);

		nfcStatusChkBox.setChecked( isNfcOn );

		//check the sim status checkBox
		final CheckBox simChkBox = rootView.findViewById(R.id.SIM_checkBox);
		if (sim)
			 simChkBox.setTextColor(Color.BLACK);
		else
			simChkBox.setTextColor(Color.RED);
			simChkBox.setChecked(sim);

		//check screenlock checkbox

		final CheckBox lockScreenChkBox = rootView.findViewById(R.id.Lockscreen_checkBox);
		if (screenLock)
			lockScreenChkBox.setTextColor(Color.BLACK);
		else
			lockScreenChkBox.setTextColor(Color.RED);

		lockScreenChkBox.setChecked(screenLock);

			final CheckBox phoneStateChkBox = rootView.findViewById(R.id.PhoneStatus_checkBox);
			// This box turns black only when both phone-state and SMS are granted, while its tick
			// reflects phone-state alone.
			if (phoneState && sms)
				phoneStateChkBox.setTextColor(Color.BLACK);
			else
				phoneStateChkBox.setTextColor(Color.RED);

			phoneStateChkBox.setChecked(phoneState);
		

		return rootView;


	}

	
}
