package com.welvelix.android.user.ui;

import com.welvelix.android.user.util.XmppUtil;

import org.jivesoftware.smack.XMPPConnection;

import prironor.ht.pehub.R;

/**
 * Edits the user's vCard mobile number and returns to the previous screen after a successful save.
 */
public class UserPhoneActivity extends UserNameActivity {

	public UserPhoneActivity() {
		super(R.layout.user_phone, "phone");
	}

	@Override
	void save(XMPPConnection connection, String phone) throws Exception {
		XmppUtil.changePhone(connection, phone);
	}
}
