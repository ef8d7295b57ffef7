/*
 * Launches the pack screen under Robolectric and prints the title, the description and the three
 * button labels in screen order.
 */
package com.jalvilix.contentpack.common;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, Android's host here, launches the pack screen, and this prints what it
 * shows. Run it with `mvn test -Dtest=ContentPackStart`; the suite's name patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPackStart {

	@Test
	public void start() {
		ContentPackActivity activity = Robolectric.buildActivity(ContentPackActivity.class).setup().get();
		// The buttons can be cast to TextView because Android's Button extends TextView.
		for (int id : new int[] { R.id.text_title, R.id.text_description, R.id.button_store_link, R.id.button_install, R.id.button_uninstall }) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
	}

}
