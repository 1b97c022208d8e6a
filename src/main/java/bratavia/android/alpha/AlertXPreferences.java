package bratavia.android.alpha;

import android.alpha.core.MyxPreferenceActivity;
import android.alpha.core.MyxPreferenceFragment;

/** Preferences activity. */
public class AlertXPreferences extends MyxPreferenceActivity {
	
	/** Removes the alert category, the min/max preference, and the e-mail preference. 
	 * @see android.alpha.core.MyxPreferenceActivity#onStart()
	 */
	@Override protected void onStart() {
		super.onStart();
		final MyxPreferenceFragment pf = getFragment();
		// This runs on every start, so the removal repeats each time the activity becomes visible
		// again.
		removePreferences(pf.alertCategory, pf.minMaxPreference, pf.emailPreference);
	}
	
}
