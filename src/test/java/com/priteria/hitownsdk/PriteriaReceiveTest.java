/*
 * Checks the receiver both through a real broadcast and by calling onReceive directly: only the
 * USB OTG key action starts an activity, with action aas and the new-task flag, and one receiver
 * starts it only once.
 */
package com.priteria.hitownsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PriteriaReceiveTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadow = shadowOf(app);

	@Test
	public void otgKeyBroadcastStartsTheAppActivity() {
		app.sendBroadcast(new Intent("android.intent.action.OTHER_KEY"));
		// Idling the main looper delivers the broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadow.getNextStartedActivity());

		app.sendBroadcast(new Intent(PriteriaReceive.ACTION_USB_OTG_KEY));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadow.getNextStartedActivity();
		assertEquals("android.intent.action.aas", started.getAction());
		// Masking keeps any other flags the intent carries out of the comparison.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void oneReceiverStartsTheActivityOnlyOnce() {
		PriteriaReceive receiver = new PriteriaReceive();
		receiver.onReceive(app, new Intent(PriteriaReceive.ACTION_USB_OTG_KEY));
		// The second call on the same receiver starts nothing more.
		receiver.onReceive(app, new Intent(PriteriaReceive.ACTION_USB_OTG_KEY));
		assertEquals("android.intent.action.aas", shadow.getNextStartedActivity().getAction());
		assertNull(shadow.getNextStartedActivity());
	}
}
