/*
 * Forwards a notification tap to APA. The property map from the incoming intent is copied into a
 * new intent marked as coming from a notification, and this activity finishes at once, whether it
 * was just created or reused.
 */
package com.valbero.apa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The notification's target: hands the property under "notyitem" to APA, which shows its detail
 * page, and finishes.
 */
public class PromoteActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		promote(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		promote(intent);
	}

	@SuppressWarnings("unchecked")
	private void promote(Intent intent) {
		Intent apa = new Intent(this, APA.class);
		apa.putExtra("from", "notification");
		// The incoming intent must carry a String-to-String map under notyitem, because the
		// HashMap copy constructor needs a non-null map.
		apa.putExtra("notyitem", new HashMap<String, String>((Map<String, String>) intent.getSerializableExtra("notyitem")));
		apa.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(apa);
		finish();
	}
}
