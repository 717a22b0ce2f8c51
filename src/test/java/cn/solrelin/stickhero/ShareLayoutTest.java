/*
 * Robolectric tests of the share panel that the game's Share button opens. Each test registers
 * fake apps with the shadow package manager, clicks Share, and reads the panel back from the
 * content frame. The panel's buttons then decide which app receives an ACTION_SEND intent, and
 * whether the snapshot goes along as an image stream or only text is sent. Sent intents are read
 * from the activity's started-activity queue, and the snapshot file at the fixed path ties the
 * game's capture to what each app receives.
 */
package cn.solrelin.stickhero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.sugargame.cgyx.mi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareLayoutTest {
	private static final File SNAPSHOT = new File("/sdcard/tmpshare.png");
	/**
	 * Built per test instance with setup(), so each test gets a created, started and resumed
	 * screen with its buttons in place.
	 */
	private final ActivityController<StickHero> start = Robolectric.buildActivity(StickHero.class).setup();
	private final StickHero game = start.get();

	@After
	public void deleteSnapshot() {
		// Removes the capture so that one test's snapshot cannot satisfy another test's existence
		// checks.
		SNAPSHOT.delete();
	}

	// an app with a launcher and a share activity
	private void install(String pkg) {
		// A launcher activity makes the package look installed, and a SEND filter for any type
		// lets share intents resolve to the package's Share activity.
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		ComponentName share = new ComponentName(pkg, pkg + ".Share");
		pm.addActivityIfNotPresent(share);
		IntentFilter send = IntentFilter.create(Intent.ACTION_SEND, "*/*");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(share, send);
	}

	// the game's Share button; the panel, or null when it is not shown
	private ShareLayout share() {
		game.findViewById(R.id.btn_share).performClick();
		// Runs the work that the click queued on the main looper before the panel is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = game.findViewById(android.R.id.content);
		// addContentView appends, so a shown panel is the last child; without one, the last child
		// is the game's own layout and the result is null.
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof ShareLayout ? (ShareLayout) last : null;
	}

	private Intent sent() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void panelShowsTheInstalledAppsAndCancelCloses() {
		install(ShareLayout.TWITTER_PKG);
		install(ShareLayout.WEIXIN_PKG);
		ShareLayout panel = share();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_twitter).getVisibility());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_weixin).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.btn_weibo).getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.btn_facebook).getVisibility());
		// Opening the panel has already written a non-empty snapshot.
		assertTrue(SNAPSHOT.length() > 0);
		panel.findViewById(R.id.tv_cancel).performClick();
		assertNull(panel.getParent());
	}

	@Test
	public void twitterAndFacebookGetTheSnapshotWhenThereIsOne() {
		install(ShareLayout.TWITTER_PKG);
		install(ShareLayout.FACEBOOK_PKG);
		ShareLayout panel = share();
		panel.findViewById(R.id.btn_twitter).performClick();
		Intent it = sent();
		assertEquals(new ComponentName(ShareLayout.TWITTER_PKG, ShareLayout.TWITTER_PKG + ".Share"), it.getComponent());
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("image/*", it.getType());
		assertEquals(game.getString(R.string.share_title), it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(game.getString(R.string.main_share_content), it.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(SNAPSHOT), it.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(panel.getParent());

		panel = share();
		// Without the file, Facebook gets the plain text set by setSpecialContent and no stream.
		SNAPSHOT.delete();
		panel.setSpecialContent("my score");
		panel.findViewById(R.id.btn_facebook).performClick();
		it = sent();
		assertEquals(ShareLayout.FACEBOOK_PKG, it.getComponent().getPackageName());
		assertEquals("text/plain", it.getType());
		assertEquals("my score", it.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(it.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void weiboGetsTheSnapshot() {
		install(ShareLayout.WEIBO_PKG);
		share().findViewById(R.id.btn_weibo).performClick();
		Intent it = sent();
		assertEquals(ShareLayout.WEIBO_PKG, it.getComponent().getPackageName());
		assertEquals("image/*", it.getType());
		assertEquals(game.getString(R.string.main_share_content), it.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(SNAPSHOT), it.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void weixinSendsTheSnapshotToTheTimeline() {
		install(ShareLayout.WEIXIN_PKG);
		share().findViewById(R.id.btn_weixin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = sent();
		// Weixin targets the timeline UI class and carries the snapshot as its stream.
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", it.getComponent().getClassName());
		assertEquals(Uri.fromFile(SNAPSHOT), it.getParcelableExtra(Intent.EXTRA_STREAM));

		SNAPSHOT.delete();
		// Without a snapshot, message 1001 starts no activity.
		game.handler.sendEmptyMessage(1001);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(sent());
	}

	@Test
	public void nothingToShareToShowsNoPanel() {
		// With no share app installed, neither a panel nor a snapshot appears.
		assertNull(share());
		assertFalse(SNAPSHOT.exists());
	}

	@Test
	public void panelSlidesInAndServesAsARowOfAList() {
		ShareLayout panel = new ShareLayout(game);
		assertNotNull(panel.findViewById(R.id.share_content_layout).getAnimation());
		panel.hide();
		assertEquals(View.GONE, panel.getVisibility());
		// Hidden, the panel shrinks to a 1-pixel list-row height; show restores WRAP_CONTENT.
		assertEquals(1, ((AbsListView.LayoutParams) panel.getLayoutParams()).height);
		panel.show();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
	}

	@Test
	public void closingTheGameDeletesTheSnapshot() {
		install(ShareLayout.FACEBOOK_PKG);
		share();
		assertTrue(SNAPSHOT.exists());
		// Destroy runs onDestroy, whose recycleSnapshot call must remove the file.
		start.pause().stop().destroy();
		assertFalse(SNAPSHOT.exists());
	}
}
