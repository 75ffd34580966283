/*
 * A dialog with three layouts, chosen by the type given to the constructor: a message with confirm
 * and cancel buttons, a phone entry with a country picker, and a code entry for verifying that
 * phone. onCreate builds only the chosen layout and wires its buttons. Confirm on the message
 * layout reports to the caller's listener. The two phone layouts check their input and pass it to
 * the SDK core singleton. The caller must set AccId and Uid before confirm is pressed, and also
 * phone and countryCode for verification; otherwise the request is only logged.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;

public class NortalioDialog extends Dialog {

	private DialogInterface.OnClickListener onOkListener;
	private String title;
	private String msg;
	private String ok;
	private String cancel;
	/**
	 * The owning activity. It shows the toasts, is passed to the SDK core calls, and is checked by
	 * isDead before the dialog is shown.
	 */
	public Activity context;
	private Spinner spinnerCountryCode;
	private EditText ed_phone,ed_vertify;
	private GBDialogType type;
	/**
	 * Set by the caller after construction. clickPhoneInfo needs Uid and AccId, and
	 * clickVertifyInfo needs all four. clickPhoneInfo works out its own local countryCode and does
	 * not write this field.
	 */
	public String AccId,Uid,phone,countryCode;


	/**
	 * Selects the layout in onCreate. Any value other than the two phone types, including DEFULT2,
	 * gets the message layout.
	 */
	public static enum GBDialogType {
		DEFULT2,BIND_PHONE,VERTIFY_PHONE
	}

	/**
	 * Only stores the texts, listener and type; the views are found in onCreate. The title bar is
	 * turned off here because window features must be requested before content is set.
	 */
	public NortalioDialog(Activity context, DialogInterface.OnClickListener onOkListener,String tittle,String msg,String ok,String cancel,GBDialogType type) {
		super(context, R.style.gb_custom_dialog);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.onOkListener = onOkListener;
		this.title = tittle;
		this.msg = msg;
		this.ok = ok;
		this.cancel = cancel;
		this.context=context;
		this.type =type;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(type==NortalioDialog.GBDialogType.VERTIFY_PHONE) {//vertifyphone
			this.setContentView(R.layout.game_boss_dialog_vertifyphone);
			// In each of the three layouts, a tap outside the window does not close the dialog.
			this.setCanceledOnTouchOutside(false);
			TextView tv_ok = (TextView) findViewById(R.id.gb_dialog_ok);
			TextView tv_cancel = (TextView) findViewById(R.id.gb_dialog_cancel);
			ed_vertify = (EditText) findViewById(R.id.gb_vertify_code);
			TextView tv_title = (TextView) findViewById(R.id.gb_dialog_title);
			tv_title.setText(title);
			tv_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			tv_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirm does not close this layout by itself; clickVertifyInfo closes it
					// only when a code has been typed.
					clickVertifyInfo();
				}
			});
			tv_ok.setText(ok);
			tv_cancel.setText(cancel);
		}else if(type==NortalioDialog.GBDialogType.BIND_PHONE) {//bindphone
			this.setContentView(R.layout.game_boss_dialog_bindphone);
			this.setCanceledOnTouchOutside(false);
			TextView tv_ok = (TextView) findViewById(R.id.gb_dialog_ok);
			TextView tv_cancel = (TextView) findViewById(R.id.gb_dialog_cancel);
			ed_phone = (EditText) findViewById(R.id.gb_dialog_phone);
			TextView tv_title = (TextView) findViewById(R.id.gb_dialog_title);
			spinnerCountryCode = (Spinner) findViewById(R.id.gb_dialog_country_code);
			tv_title.setText(title);

			tv_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			tv_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// As with verification, the dialog stays open until clickPhoneInfo accepts the
					// input.
					clickPhoneInfo();
				}
			});
			tv_ok.setText(ok);
			tv_cancel.setText(cancel);
		}else{//default
			this.setContentView(R.layout.game_boss_dialog);
			this.setCanceledOnTouchOutside(false);
			TextView tv_ok = (TextView) findViewById(R.id.gb_dialog_ok);
			TextView tv_ok2 = (TextView) findViewById(R.id.gb_dialog_ok2);
			TextView tv_cancel = (TextView) findViewById(R.id.gb_dialog_cancel);
			TextView tv_title = (TextView) findViewById(R.id.gb_dialog_title);
			TextView tv_msg = (TextView) findViewById(R.id.gb_dialog_msg);
			tv_title.setText(title);
			tv_msg.setText(msg);

			tv_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			tv_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					clickOk();
				}
			});
			tv_ok2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					clickOk();
				}
			});
			tv_ok.setText(ok);
			tv_ok2.setText(ok);
			tv_cancel.setText(cancel);
			// An empty cancel text gives a single-button dialog: cancel and the first confirm are
			// hidden, and tv_ok2 is shown alone. Any other text, null included, hides tv_ok2 and
			// keeps both buttons.
			if("".equals(cancel)){//only ok
				tv_cancel.setVisibility(View.GONE);
				tv_ok.setVisibility(View.GONE);
			}else{
				tv_ok2.setVisibility(View.GONE);
			}
		}


		// Runs after every branch, so each of the three layouts must contain a view with this id.
		// The image comes from the SDK core.
		ImageView img 	= (ImageView)findViewById(R.id.gb_dialog_image);
		img.setImageResource(GBSdkAPI.getInstance().getPicName(4));//dialog's logo
	}

	/**
	 * Calls the caller's listener with this dialog as the DialogInterface and 1 as the which
	 * value.
	 */
	private void clickOk() {
		dismiss();
		onOkListener.onClick(this, 1);
	}

	private void clickPhoneInfo(){
		Log.d("CH_log", "ed_phone.getText() "+ed_phone.getText());
		Log.d("CH_log", "spinnerCountryCode "+spinnerCountryCode.getSelectedItem().toString());
		// Both the typed phone and the selected country label must be non-empty. Otherwise a toast
		// asks for complete input and the dialog stays open.
		if(ed_phone.getText().length()>0
				&&spinnerCountryCode.getSelectedItem().toString().length()>0)
		{
			dismiss();
			if(Uid!=null && AccId!=null ){

				String countryCode;
				// The code is chosen by spinner position, not by label, so the order of the
				// spinner entries must match these cases. For example, position 2 sends "852", and
				// any position past 5 falls back to "886".
				switch (spinnerCountryCode.getSelectedItemPosition()){
					case 0:
						countryCode ="886"; // 台灣
						break;
					case 1:
						countryCode ="086"; // 中國
						break;
					case 2:
						countryCode ="852"; // 香港
						break;
					case 3:
						countryCode ="853"; // 澳門
						break;
					case 4:
						countryCode ="065"; // 新加坡
						break;
					case 5:
						countryCode ="060"; // 馬來西亞
						break;
					default:
						countryCode ="886";
				}
				// Sends the typed phone as text, together with the chosen code, the caller's ids
				// and the owning activity.
				GBSdkAPI.getInstance().clickOkSentPhone(countryCode,ed_phone.getText().toString(),Uid,AccId,context);
			}else {
				Log.d("CH_log", "Uid : "+Uid+"/accID : "+AccId);
			}
		}else{
			Toast.makeText(context,"資訊未填妥",Toast.LENGTH_SHORT).show();
		}

	}

	private void clickVertifyInfo(){
		Log.d("CH_log", "ed_vertify.getText() "+ed_vertify.getText());
		if(ed_vertify.getText().length()>0 )
		{
			dismiss();
			// The phone number and country code come from the public fields set by the caller;
			// only the typed code is read from this layout.
			if(Uid!=null && AccId!=null && countryCode!=null && phone!=null){
				GBSdkAPI.getInstance().clickOkvVertifyPhone(countryCode,phone,Uid,AccId,ed_vertify.getText().toString(),context);
			}else {
				Log.d("CH_log", "Uid : "+Uid+"/accID : "+AccId+"/countryCode : "+countryCode+"/phone : "+phone);
			}
		}else{
			Toast.makeText(context,"資訊未填妥",Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void show() {
		// Skips super.show() when isDead reports the activity as null or finishing, so callers can
		// call show() without checking first.
		if(!isDead())
		{
			super.show();
		}
	}

	/**
	 * Returns true for a null activity or one that is finishing, and logs which case applied.
	 */
	private boolean isDead(){
		if(context==null)
		{
			Log.d("CH_log", "NortalioDialog activity == null");
			return true;
		}
		else if(context.isFinishing())
		{
			Log.d("CH_log", "NortalioDialog activity is finishing");
			return true;
		}
		Log.d("CH_log", "NortalioDialog activity is OK");
		return false;
	}
}
