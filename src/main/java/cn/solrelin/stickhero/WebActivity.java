/*
 * Full-screen WebView screen for online game pages: it loads the URL passed in the starting
 * intent, shows a loading dialog while pages load and turns special marker URLs into activity
 * results or handler messages for StickHero. All dialog changes and exits go through a main-thread
 * Handler that the WebViewClient callbacks message. The "from" extra decides which result codes
 * are used, and the "tijiao" extra makes the screen go back and finish as soon as the first
 * loading dialog closes.
 */
package cn.solrelin.stickhero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sugargame.cgyx.mi.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebActivity extends Activity {
	/**
	 * 0 selects result codes 66, 55 and 77; any other value selects 88 and 99 and skips the close
	 * result.
	 */
	int iFrom = -1;
	/**
	 * When true, the first page finish that closes a dialog also goes back one page and finishes
	 * the activity.
	 */
	private boolean bTijiao;

	private WebView web;
	private Dialog dialog;
	private static final int MSG_DIALOG_CANCEL = 1000;
	private static final int MSG_DIALOG_SHOW = 1001;
	private static final int MSG_DIALOG_QUIT = 1002;
	/**
	 * Serialises dialog show and cancel and the quit action onto the main thread, whichever
	 * callback sends the message.
	 */
	private Handler splashHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_DIALOG_CANCEL:
				if(dialog!=null){
					dialog.cancel();
					dialog = null;
					// Runs only when a dialog was actually closed, so a finish with no dialog
					// showing never triggers the tijiao exit.
					if(bTijiao){
						web.goBack();
						finish();
					}
				}
				break;
			case MSG_DIALOG_SHOW:
				if(dialog==null)
					displayLoadingDlg();
				break;
			case MSG_DIALOG_QUIT:
				// Stops the load before finishing so no further callbacks act on the closing
				// screen.
				web.stopLoading();
				finish();
				break;
			}
		}
	};
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.myweb);
		// "from", "url" and "tijiao" must be in the extras; a missing bundle makes getExtras
		// return null and onCreate fails.
		Bundle bundle = this.getIntent().getExtras();
		iFrom = bundle.getInt("from");
		String sUrl = bundle.getString("url");
		bTijiao = bundle.getBoolean("tijiao");
		web = findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		web.clearCache(true);
		web.getSettings().setSupportZoom(true);
		web.loadUrl(sUrl);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				splashHandle.sendEmptyMessage(MSG_DIALOG_SHOW);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bReturn = false;
				// The close marker finishes the screen with no result set here; onLoadResource
				// handles the 77 result.
				if(url.contains("http://solrelin_stickhero/")){
					splashHandle.sendEmptyMessage(MSG_DIALOG_QUIT);
				}else if (url.contains("http://stickhero_revenge/")) {
				    Intent it = getIntent();
					it.setAction("cn.solrelin.stickhero.StickHero");
					try {
						// The whole decoded URL is returned as enemy_info with result 66 or 88; if
						// decoding throws, no result is set and the screen stays open.
						it.putExtra("enemy_info", URLDecoder.decode(url,"utf-8"));
						if(iFrom==0){
							setResult(66, it);
						}else{
							setResult(88, it);
						}
						splashHandle
								.sendEmptyMessage(MSG_DIALOG_QUIT);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else if(url.contains("http://stickhero_race/region/1")){
					Intent it = getIntent();
					it.setAction("cn.solrelin.stickhero.StickHero");
					it.putExtra("iType", 1);
					try {
						if(iFrom==0)
							setResult(55, it);
						else
							setResult(99, it);
						splashHandle
								.sendEmptyMessage(MSG_DIALOG_QUIT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(url.contains("http://stickhero_race/region/2")){
					Intent it = getIntent();
					it.setAction("cn.solrelin.stickhero.StickHero");
					it.putExtra("iType", 2);
					try {
						if(iFrom==0)
							setResult(55, it);
						else
							setResult(99, it);
						splashHandle
								.sendEmptyMessage(MSG_DIALOG_QUIT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(url.contains("http://stickhero_race/reward/idx/")){
					try {
						
						Log.e("qq", "data======"+URLDecoder.decode(url,"utf-8"));
						Message msg = new Message();
						msg.what = 668;
						Bundle bundle = new Bundle();
						bundle.putString("reward_vs", URLDecoder.decode(url,"utf-8"));
						if(iFrom==0)
							bundle.putInt("iFrom", 55);
						else
							bundle.putInt("iFrom", 99);
						msg.setData(bundle);
						StickHero.instance.handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
						// True is returned even if building the message failed, so the WebView
						// never navigates to the reward link.
						bReturn = true;
				}else{
					// The base WebViewClient returns false, letting the WebView load any other URL
					// itself.
					bReturn =  super.shouldOverrideUrlLoading(view, url);
				}
				return bReturn;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// A store link opens an external store search and stops the in-page load.
				if(url.contains("market.android.com")){
					Intent it = new Intent(Intent.ACTION_VIEW);   
					Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
					it.setData(uri);   
					startActivity(it);   
					web.stopLoading();
				}else if(url.contains("http://solrelin_stickhero/")){
					if(iFrom==0){
						Intent it = getIntent();
						it.setAction("cn.solrelin.stickhero.StickHero");
						it.putExtra("enemy_info", "close");
						setResult(77, it);
					}
					splashHandle.sendEmptyMessage(MSG_DIALOG_QUIT);
				}
			}

			@Override
			public void onPageFinished(WebView webview, String url) {
				splashHandle.sendEmptyMessage(MSG_DIALOG_CANCEL);
			}

			// Replaces the failed page with a message linking to the close marker, so tapping it
			// goes through the close handling and exits.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view
						.loadDataWithBaseURL(
								null,
								String
										.format(
												"%s:\n%s<a href='http://solrelin_stickhero/'>%s</a>",
												getResources()
														.getString(
																R.string.network_warn),
												getResources()
														.getString(
																R.string.network_suggest),
												getResources()
														.getString(
																R.string.network_back)),
								"text/html", "UTF-8", null);
			}
		});
	}

	/**
	 * Any failure while building or showing the dialog clears it and finishes the activity.
	 */
	private void displayLoadingDlg() {
		try{
			View v = LayoutInflater.from(this).inflate(R.layout.loading_dialog,
					null);
			LinearLayout layout = v.findViewById(R.id.dialog_view);
			ImageView loadingImage = v.findViewById(R.id.img);
			TextView tipTextView = v.findViewById(R.id.tipTextView);
			// 加载动画
			Animation loadingAnimation = AnimationUtils.loadAnimation(
					this, R.anim.loading_animation);
			// 使用ImageView显示动画
			loadingImage.startAnimation(loadingAnimation);
			
			tipTextView.setText("Please wait while loading...");
			dialog = new Dialog(this, R.style.loading_dialog);// 创建自定义样式dialog
			dialog.setContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
			dialog.setCancelable(true);
			dialog.show();
			
		}catch(Exception e){
			dialog = null;
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with history: for from 0 sets result 77, then rewinds to the first page and
		// consumes the key, so the screen stays open; with no history the default back behaviour
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			if(iFrom==0){
				Intent it = getIntent();
				it.setAction("cn.solrelin.stickhero.StickHero");
				it.putExtra("enemy_info", "close");
				setResult(77, it);
			}
			while(web.canGoBack()){
				Log.e("cc", "=====web.goBack====");
					web.goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
