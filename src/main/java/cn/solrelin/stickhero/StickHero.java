/*
 * Runs the game screen: its layout, a result text, and a main-thread Handler reachable through the
 * public static instance. Message 300 draws the decor view into a PNG at the snapshot path, 1001
 * shares that path to the timeline, and 668 prints a reward taken from the message Bundle. The Web
 * button starts WebActivity for a result, which onActivityResult prints as the result code plus
 * iType or enemy_info.
 */
package cn.solrelin.stickhero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sugargame.cgyx.mi.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher: the game's screen. The gameplay itself (an engine's game view and
 * its native code) is not part of this project; this screen stands in for it, shows
 * what the web pages hand back to the game, and opens Share and the game's web page.
 */
public class StickHero extends Activity {
	/**
	 * Set in onCreate and not cleared in onDestroy, so it holds the most recently created screen.
	 */
	public static StickHero instance;
	private TextView tvResult;
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 300:
				saveSnapshot();
				break;
			case 1001:
				ShareLayout.shareToTimeLine(StickHero.this, CameraUtils.getShareSnapPath(1001),
						getString(R.string.main_share_content));
				break;
			case 668:
				// Reads the int iFrom and the string reward_vs; if the keys are missing, it prints
				// 0 and null.
				tvResult.setText(msg.getData().getInt("iFrom") + ": " + msg.getData().getString("reward_vs"));
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);
		tvResult = findViewById(R.id.tv_result);
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ShareLayout share = new ShareLayout(StickHero.this);
				share.setOnOperListener(new ShareLayout.OnShareOperListener() {
					@Override
					public void onClose() {
						((ViewGroup) share.getParent()).removeView(share);
					}
				});
				// The panel joins the content only when isNeedShow accepts the decor view;
				// otherwise it is dropped.
				if(share.isNeedShow(getWindow().getDecorView()))
					addContentView(share, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
		findViewById(R.id.btn_web).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(StickHero.this, WebActivity.class);
				it.putExtra("from", 0);
				it.putExtra("url", getString(R.string.web_url));
				it.putExtra("tijiao", false);
				startActivityForResult(it, 0);
			}
		});
	}

	// 截取游戏画面，分享时使用
	private void saveSnapshot() {
		View v = getWindow().getDecorView();
		// Needs a laid-out decor view, because a zero width or height makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try {
			FileOutputStream out = new FileOutputStream(CameraUtils.getShareSnapPath(1001));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For example, RESULT_CANCELED with no data prints 0, and code 77 with enemy_info close
		// prints 77: close.
		String s = String.valueOf(resultCode);
		if(data != null)
			s += ": " + (data.hasExtra("iType") ? data.getIntExtra("iType", 0)
					: data.getStringExtra("enemy_info"));
		tvResult.setText(s);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the panel's static snapshot; the tests expect the PNG to be gone after destroy.
		ShareLayout.recycleSnapshot();
	}
}
