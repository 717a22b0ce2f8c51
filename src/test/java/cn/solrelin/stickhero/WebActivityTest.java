/*
 * Robolectric tests of WebActivity as the game's Web button opens it, covering the link scheme
 * through which the page reports back. Tests call the WebViewClient callbacks directly, as a
 * loading page would, then check whether the page is finishing and what result it set.
 * resultShown() hands that result to the game's onActivityResult and reads the printed text, so
 * expected strings read as code, colon, extra. Several tests reopen the page with from 1 to check
 * that the same link answers with a different code.
 */
package cn.solrelin.stickhero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sugargame.cgyx.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	private StickHero game;
	private Intent started;
	private WebActivity page;
	private WebView web;
	private WebViewClient client;

	// the game's Web button opens the page; from and tijiao as given
	private void open(int from, boolean tijiao) {
		// Each call builds a fresh game, so reopening inside a test replaces game, started, page
		// and client.
		game = Robolectric.buildActivity(StickHero.class).setup().get();
		game.findViewById(R.id.btn_web).performClick();
		started = shadowOf(game).getNextStartedActivityForResult().intent;
		// Copies the game's intent, keeping its url, and overrides only from and tijiao.
		Intent it = new Intent(started).putExtra("from", from).putExtra("tijiao", tijiao);
		page = Robolectric.buildActivity(WebActivity.class, it).setup().get();
		web = page.findViewById(R.id.webview);
		client = shadowOf(web).getWebViewClient();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the page's result handed back to the game, and what the game shows of it
	private String resultShown() {
		// Mirrors the platform returning the page's result to the request the game made.
		shadowOf(game).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		return ((TextView) game.findViewById(R.id.tv_result)).getText().toString();
	}

	@Test
	public void webButtonLoadsTheGamesPageWithJavaScript() {
		open(0, false);
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("from", -1));
		assertFalse(started.getBooleanExtra("tijiao", true));
		assertEquals(game.getString(R.string.web_url), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void loadingDialogSpinsWhileThePageLoads() {
		open(0, false);
		client.onPageStarted(web, "http://localhost/a", null);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.img).getAnimation());
		client.onPageFinished(web, "http://localhost/a");
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void submitPageGoesBackAndClosesOnceLoaded() {
		open(0, true);
		// Two history entries give goBack something to step over when the submit page finishes.
		shadowOf(web).pushEntryToHistory("http://localhost/form");
		shadowOf(web).pushEntryToHistory("http://localhost/sent");
		client.onPageStarted(web, "http://localhost/sent", null);
		client.onPageFinished(web, "http://localhost/sent");
		idle();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(page.isFinishing());
	}

	@Test
	public void closeLinkFromTheMenuAnswers77() {
		open(0, false);
		// Seen as a resource, the close URL finishes the page with code 77 and enemy_info close.
		client.onLoadResource(web, "http://solrelin_stickhero/");
		idle();
		assertTrue(page.isFinishing());
		assertEquals("77: close", resultShown());
	}

	@Test
	public void revengeLinkHandsTheDecodedUrlToTheGame() {
		open(0, false);
		// Returning false lets the WebView continue; decoding turns id%3D7%20b into id=7 b, which
		// comes back under code 66 when from is 0.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://stickhero_revenge/id%3D7%20b"));
		idle();
		assertTrue(page.isFinishing());
		assertEquals("66: http://stickhero_revenge/id=7 b", resultShown());
		open(1, false);
		client.shouldOverrideUrlLoading(web, "http://stickhero_revenge/x");
		// The same link opened with from 1 answers 88.
		assertEquals(88, shadowOf(page).getResultCode());
	}

	@Test
	public void regionLinksHandTheirTypeToTheGame() {
		open(0, false);
		// Region 2 with from 0 finishes with code 55 and iType 2, which the game prints as 55: 2.
		client.shouldOverrideUrlLoading(web, "http://stickhero_race/region/2");
		idle();
		assertTrue(page.isFinishing());
		assertEquals("55: 2", resultShown());
		open(1, false);
		client.shouldOverrideUrlLoading(web, "http://stickhero_race/region/1");
		// With from 1, the region code becomes 99.
		assertEquals(99, shadowOf(page).getResultCode());
		assertEquals(1, shadowOf(page).getResultIntent().getIntExtra("iType", 0));
	}

	@Test
	public void rewardLinkReachesTheGameAndThePageStays() {
		open(0, false);
		// Returning true stops the WebView from loading the link; the decoded URL reaches the
		// game's text with no page result, and the page stays open.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://stickhero_race/reward/idx/3%2C4"));
		idle();
		assertFalse(page.isFinishing());
		assertEquals("55: http://stickhero_race/reward/idx/3,4",
				((TextView) game.findViewById(R.id.tv_result)).getText().toString());
	}

	@Test
	public void marketResourceOpensTheMarket() {
		open(0, false);
		// A market.android.com resource is redirected to a market search intent.
		client.onLoadResource(web, "https://market.android.com/details?id=x");
		Intent it = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://search?q=pub:SamplePublisher", it.getDataString());
	}

	@Test
	public void networkErrorShowsAWarningWithABackLinkThatCloses() {
		open(1, false);
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost/a");
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The error page is plain HTML whose back link is the close URL.
		assertEquals(page.getString(R.string.network_warn) + ":\n" + page.getString(R.string.network_suggest)
				+ "<a href='http://solrelin_stickhero/'>" + page.getString(R.string.network_back) + "</a>", html);
		// Both a click on the close link and its resource load are fed in; with from 1, the page
		// ends with RESULT_CANCELED rather than 77.
		client.shouldOverrideUrlLoading(web, "http://solrelin_stickhero/");
		client.onLoadResource(web, "http://solrelin_stickhero/");
		idle();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
	}

	@Test
	public void backKeyReturnsToTheFirstPage() {
		open(0, false);
		shadowOf(web).pushEntryToHistory("http://localhost/b");
		shadowOf(web).pushEntryToHistory("http://localhost/c");
		// Back is consumed: history returns to the first entry and the page stays open, yet the
		// close result is already set.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(web.canGoBack());
		assertFalse(page.isFinishing());
		assertEquals("77: close", resultShown());
	}
}
