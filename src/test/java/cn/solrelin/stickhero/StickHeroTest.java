/*
 * Starts the game as the home screen would and checks what onCreate sets up. Then it checks that a
 * cancelled page result with no data shows only its code.
 */
package cn.solrelin.stickhero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sugargame.cgyx.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickHeroTest {
	// the program's start: the manifest's launcher, as a device's home screen starts it
	@Test
	public void startsTheGameScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// Resolved from the manifest's MAIN and LAUNCHER entry, so it fails if StickHero stops
		// being the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StickHero.class.getName(), launch.getComponent().getClassName());
		StickHero game = Robolectric.buildActivity(StickHero.class, launch).setup().get();
		// onCreate assigns the static instance, so it is the very object built here.
		assertSame(game, StickHero.instance);
		assertNotNull(game.handler);
		assertEquals(View.VISIBLE, game.findViewById(R.id.btn_share).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.btn_web).getVisibility());

		// a page closed with no data: the game shows its code alone
		game.findViewById(R.id.btn_web).performClick();
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED is 0, and null data skips the extras branch, so the text is exactly 0.
		shadowOf(game).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("0", ((TextView) game.findViewById(R.id.tv_result)).getText().toString());
	}
}
