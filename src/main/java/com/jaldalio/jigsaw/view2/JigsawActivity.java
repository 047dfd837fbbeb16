/*
 * Runs one jigsaw round: reads the level and image path from the launching intent, sizes the
 * preview and board, loads and scales the picture, and sets the grid size from the level. The
 * start button resets steps and time, arms the board, and starts a background timer thread. Each
 * second the timer posts a message to the main-thread handler, which refreshes the step and time
 * labels. The handler also copies the board's game flag back into isGaming, so the timer loop
 * stops once the board reports the game is over.
 */
package com.jaldalio.jigsaw.view2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldalio.jigsaw.model.utils.Util;
import com.jaldalio.jigsaw.model.widgets.JigsawView;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class JigsawActivity extends Activity {

	/**
	 * Read by the timer thread's loop and written on the main thread; volatile so the loop sees
	 * the change.
	 */
	private volatile boolean isGaming = false;
	/**
	 * True while a timer thread is running, so extra start presses don't spawn a second one.
	 */
	private volatile boolean isFirstThread = false;
	private boolean isPlay=false;
	public Button startBtn;
	public ImageView previewImgView;
	private JigsawView mJigsawView;
	private TextView stepNumTV;
	private TextView timeTV;
	private TextView levelTV;

	public Bitmap mBitmap;
	
	private AdView adView;
	
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	private static final int INIT_MESSAGE = 1;
	private static final int TIME_MESSAGE = 2;

	/**
	 * Elapsed seconds of the current round; incremented by the timer thread, read by the handler,
	 * reset on each start press.
	 */
	public int second = 0;

	// result code returned to the calling activity
	public static final int Jigsaw_back = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jigsaw);
		initControls();
		this.setResult(Jigsaw_back);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBitmap != null) {
			System.gc();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the game, so the timer thread stops and lets go of the activity.
		isGaming = false;
		mJigsawView.setGameing(false);
	}

	private void initControls() {
		final Bundle extras = getIntent().getExtras();
		// Levels 0 to 3 choose the grid below; any other value skips setRowCol and leaves the
		// board's own row and column setting.
		final int level = extras.getInt("level");
		final String path = extras.getString("path");
		
		Log.i("", "the path of the bit map is:"+path);
		
		// initial my controllers
		previewImgView = (ImageView) findViewById(R.id.jigsaw_preview_imgview);
		mJigsawView = (JigsawView) findViewById(R.id.main_JigsawView);
		startBtn = (Button) findViewById(R.id.jigsaw_start_btn);
		stepNumTV = (TextView) findViewById(R.id.jigsaw_stepNum_tv);
		timeTV = (TextView) findViewById(R.id.jigsaw_time_tv);

		WindowManager wm=getWindowManager();
		Display display=wm.getDefaultDisplay();
		
		adView=new AdView(this,AdSize.BANNER,MY_AD_UNIT_ID);
		LinearLayout layout=(LinearLayout)findViewById(R.id.ad_layout);
		//request an ad
		adView.loadAd(new AdRequest());
		layout.addView(adView);
		
		int screenWidth=display.getWidth();
		int screenHeight=display.getHeight();
		
		startBtn.measure(screenWidth, screenHeight);
		int startButtonWidth=startBtn.getMeasuredWidth();
		
		Log.i("","==============>>>>>>>start button width is :"+startButtonWidth);
		
		// Leaves room for the start button plus a 30 px margin, e.g. screen 720 and button 150
		// give width 540 and height 540*3/4 = 405.
		int perviewWidth=screenWidth-startButtonWidth-30;
		
		ViewGroup.LayoutParams param=previewImgView.getLayoutParams();
		param.width=perviewWidth;
		param.height=param.width*3/4;

		previewImgView.setLayoutParams(param);

		param=mJigsawView.getLayoutParams();
		param.width=perviewWidth;
		param.height=param.width*3/4;
		
		mJigsawView.setLayoutParams(param);

		// initial my bitmap
		Bitmap temBitmap=null;
		try{
			// "cache" means the image comes from the intent's data URI, loaded at board size; any
			// other value is decoded as a file path.
			if("cache".equals(path)){
				 temBitmap=Util.getBitmapByContentUri(this,getIntent().getData(),perviewWidth, perviewWidth*3/4);
			}else{
				temBitmap=BitmapFactory.decodeFile(path);			
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any load failure is rethrown unchecked, so onCreate ends instead of going on without
			// a bitmap.
			throw new RuntimeException(e);
		}

		// Scaled to the exact board size so the preview and the board use the same pixels as the
		// laid-out views.
		mBitmap = Bitmap.createScaledBitmap(temBitmap, perviewWidth,
				perviewWidth * 3 / 4, false);

		levelTV = (TextView) findViewById(R.id.jigsaw_level_tv);

		if (level == 0) {
			mJigsawView.setRowCol(3, 3);
			levelTV.setText("3X3");
		} else if (level == 1) {
			mJigsawView.setRowCol(3, 4);
			levelTV.setText("3X4");
		} else if (level == 2) {
			mJigsawView.setRowCol(4, 3);
			levelTV.setText("4X3");
		} else if (level == 3) {
			mJigsawView.setRowCol(4, 4);
			levelTV.setText("4X4");
		}

		previewImgView.setBackgroundDrawable(new BitmapDrawable(mBitmap));
		mJigsawView.setBitamp(mBitmap,path);
		stepNumTV.setText(String.valueOf(mJigsawView.getStep()));
		timeTV.setText((timeParser(second)));


		// start or restart the game and the timer thread
		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first press plays the board set up in onCreate; later presses reload the
				// current round's bitmap and path to reshuffle.
				if(!isPlay){
						isPlay=true;
				}else{
					mJigsawView.setBitamp(mBitmap,mJigsawView.getPath());
				}
				
				isGaming = true;
				second = 0;
				mJigsawView.setStep(0);
				mJigsawView.setGameing(isGaming);
				JigsawActivity.this.startBtn.setText("REPLAY");

				// Only one timer thread is started; the thread clears the flag when it ends, so a
				// replay within its last second keeps it running.
				if (!isFirstThread) {
					isFirstThread = true;
					new Thread(new GameRunable()).start();
				}

				// Refreshes the labels right away and redraws the board after the reset, without
				// waiting for the first timer tick.
				Message message = new Message();
				message.what = INIT_MESSAGE;
				mHandler.sendMessage(message);
			}
		});
		
		

	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_MESSAGE:
				stepNumTV.setText(String.valueOf(mJigsawView.getStep()));
				timeTV.setText(timeParser(second));
				mJigsawView.invalidate();
				break;
			case TIME_MESSAGE:
				stepNumTV.setText(String.valueOf(mJigsawView.getStep()));
				timeTV.setText(timeParser(second));
				// Lets the board end the round; the timer loop sees the false value and exits.
				isGaming = mJigsawView.isGameing();
				break;
			}
			super.handleMessage(msg);
		}
	};

	class GameRunable implements Runnable {
		@Override
		public void run() {
			// The flag is checked once per tick, so the thread exits up to about a second after it
			// turns false.
			while (isGaming) {
				try {
					second += 1;
					Message message = new Message();
					message.what = TIME_MESSAGE;
					mHandler.sendMessage(message);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared on exit so the next start press launches a fresh timer thread.
			isFirstThread = false;
		}

	}

	/**
	 * 
	 * @param second
	 * @return String m:ss pattern
	 */
	private String timeParser(int second) {
		// Minutes are not capped, e.g. 125 gives "2:05" and 3600 gives "60:00".
		StringBuffer sb = new StringBuffer();
		int minute = second / 60;
		sb.append(minute);
		sb.append(":");
		second = second % 60;
		if (second >= 10) {
			sb.append(second);
		} else {
			sb.append("0" + second);
		}
		return sb.toString();
	}
}
