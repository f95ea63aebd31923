/*
 * Lets the user view and save the contact detail sent with feedback. onCreate loads the stored
 * value from the FeedbackAgent user info, under the "plain" key, into the input, and opens the
 * keyboard when that value is empty. The save button writes the input back under the same key and
 * then closes the screen. closeActivity, onStop and onDestroy each hide the soft keyboard, so it
 * does not stay open once the screen goes.
 */
package com.kk.zhubojie.set;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.zhubojie.R;
import com.kk.zhubojie.widget.BaseUmengActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class ContactActivity extends BaseUmengActivity {

	private EditText contactInput;
	private FeedbackAgent feedbackAgent;
	private ImageButton backButton;
    private Button helpButton;
    /**
     * Opaque white in ARGB.
     */
    private int textColor = 0xFFFFFFFF;
    private int hintColor = 0xFFBAC5C1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_fb_activity_contact);
		feedbackAgent = new FeedbackAgent(this);
		
		backButton = (ImageButton) findViewById(R.id.common_title_bar_back_button);
		helpButton = (Button) findViewById(R.id.common_title_bar_help_button);
		contactInput = (EditText) findViewById(R.id.umeng_fb_contact_info);
		TextView titleView = (TextView) findViewById(R.id.common_title_bar_title_text);
		titleView.setText("联系方式");
		// A null user info or contact map throws NullPointerException in this block. It is caught,
		// so the screen still opens, but the keyboard step is skipped.
		try{
		UserInfo conversation = feedbackAgent.getUserInfo();
		
		String contact = (String)conversation.getContact().get("plain");
        contactInput.setText(contact);
        if(contactInput.getText()!= null && !contactInput.getText().toString().trim().equals("")){
        	helpButton.setTextColor(textColor);
        }else{
        	helpButton.setTextColor(textColor);
        }
        
        //When the contact message is empty, popup the input keyboard
        if(TextUtils.isEmpty(contact)){
            contactInput.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
            	// SHOW_FORCED opens the keyboard without waiting for the user to tap the field.
            	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        }
		}catch (NullPointerException ex) {
			ex.printStackTrace();
		}
        
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
        
		/**
		 * Listen to input message change
		 */
        contactInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (contactInput.getText().toString().length() > 0)
                    helpButton.setTextColor(textColor);
                else
                    helpButton.setTextColor(textColor);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        /**
         * Save reply contact message
         */
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                	UserInfo conversation = feedbackAgent.getUserInfo();
                    // Creates the user info and contact map when none exist yet, so the first save
                    // works.
                    if(null == conversation){
                        conversation = new UserInfo();
                    }
                    Map<String, String> contactMap = conversation.getContact();
                    if(null == contactMap){
                        contactMap = new HashMap<String, String>();
                    }
                    String contactInfo = contactInput.getEditableText().toString();
                    // Only a zero-length entry is refused, so whitespace-only text is saved. A
                    // refusal returns before closeActivity, leaving the screen open for input.
                    if(TextUtils.isEmpty(contactInfo)){
                        Toast.makeText(ContactActivity.this,"请输入联系方式", Toast.LENGTH_LONG).show();
                        return;
                    }else{
                        contactMap.put("plain", contactInfo);
                        conversation.setContact(contactMap);
                        feedbackAgent.setUserInfo(conversation);
                        Toast.makeText(ContactActivity.this,"联系信息保存成功", Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                	// A failed save is only logged; the activity still closes below.
                	e.printStackTrace();
                }
               closeActivity();
            }
        });
	}
	
	void closeActivity(){
		hideKeyboard();
        finish();
	}

    protected void hideKeyboard() {
        // Hiding needs the focused view's window token, so nothing is done when no view has focus.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	hideKeyboard();
    }

    @Override
    public void onDestroy() {
        try{
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus may be null here; the resulting exception is swallowed so that
            // super.onDestroy still runs.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){ }
        super.onDestroy();
    }

}
