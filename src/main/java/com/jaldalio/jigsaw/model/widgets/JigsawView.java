/*
 * Shows a picture cut into a grid of tiles in shuffled order and lets the player swap two
 * orthogonally neighbouring tiles, using two taps, until every tile is back in place. setBitamp
 * starts a round: init records each cell's solved index, randomGenerated draws a random
 * permutation, and cutBitmap slices the image and gives each cell the tile matching its value.
 * onTouchEvent selects or swaps cells, then checks isGameOver. A win saves the best round to
 * shared preferences and loads the next numbered picture from the local folder if one exists. It
 * then shows a dialog and, through mHandler, updates JigsawActivity's preview and timer.
 */
package com.jaldalio.jigsaw.model.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.jaldalio.jigsaw.model.domain.Picture;
import com.jaldalio.jigsaw.model.utils.Util;
import com.jaldalio.jigsaw.view2.JigsawActivity;
import com.jaldalio.jigsaw.view2.PictureChoose;
import com.jaldalio.jigsaw.view2.R;

import java.io.File;
import java.util.Vector;

/**
 * 拼图View容器.
 */
public class JigsawView extends View {
	/**
	 * Picture of the current round; cutBitmap slices it, and after a win the handler passes it to
	 * JigsawActivity.
	 */
	public Bitmap mBitmap;// 原图
	//私有
	private String mPath;
	/**
	 * Created by the one-argument constructor or by setBitamp. draw needs it, and also the grids
	 * that setBitamp builds, so setBitamp must run before the first draw.
	 */
	private Paint mPaint;
	private float x;
	private float y;
	/**
	 * 可以容纳的最大矩形范围
	 */
	private int maxRectH;
	/**
	 * cutBitmap sets this to row * offsetW; together with maxRectH it bounds the drawn board and
	 * the touches accepted. Truncated tile sizes can leave it short of the picture: 1001 px across
	 * with row 2 gives 1000.
	 */
	private int maxRectW;
	/**
	 * WxH
	 */
	private int offsetW;
	/**
	 * offsetW and offsetH always equal the tile size and convert pixel positions to grid indices
	 * and back.
	 */
	private int offsetH;
	private int cutBitmapWidht;
	private int cutBitmapHeight;
	/**
	 * Tiles are stored in reading order at index i + j * row, so each tile's index equals the
	 * oValue of the cell where it belongs.
	 */
	private Bitmap[] oBitamp;// 切图的数组
	
	/**
	 * Solved layout: cell [i][j] holds oValue i + j * row, for example 5 at [2][1] when row is 3.
	 */
	private Picture[][] oPictrueArray = null;
	/**
	 * Current board: each cell's value names the tile it shows, and its bitamp is oBitamp[value].
	 */
	private Picture[][] pictrueArray = null;
	
	/**
	 * row counts tiles across the width and is the first grid index; col counts tiles down the
	 * height. Both size the grids in init, so setRowCol takes effect only at the next setBitamp.
	 */
	private int row = 2;
	private int col = 2;
	private int dmWidth = 0;
	private int dmHeight = 0;
	
	//获取Activity JigsawActivity
	private JigsawActivity mContext;
	
	private PointF downPoint = new PointF();
	private PointF currPoint = new PointF();
	private boolean isMoving = false;//移动opCode
	private int chooseRow;//press按下的row
	private int chooseCol;//press按下的col
	private int chooseRowBefore;
	private int chooseColBefore;
	private int step = 0;
	/**
	 * Stays true until a win loads no next picture; it gates win handling in onTouchEvent and the
	 * timer reset in mHandler.
	 */
	private boolean isGameing = true;
	private boolean isChoose = false;//是否已经点击了第一个
	
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread after a win, showing the current image (possibly the next
			// round's) as the preview and resetting the timer for a next round; a game that is
			// over keeps its time.
			mContext.previewImgView.setBackgroundDrawable(new BitmapDrawable(mBitmap));
			mContext.mBitmap = mBitmap;
			if (isGameing) {
				mContext.second = 0;
			}
		}
		
	};
	
	public JigsawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor casts the context, so the view must be created in a JigsawActivity;
		// any other context throws ClassCastException.
		this.mContext = (JigsawActivity) context;
	}

	public JigsawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = (JigsawActivity) context;
	}

	public JigsawView(Context context) {
		super(context);
		this.mContext = (JigsawActivity) context;
		mPaint = new Paint();
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		dmWidth = dm.widthPixels;
		dmHeight = dm.heightPixels;
	}

	/**
	 * 设定当前的Bitamp
	 * 
	 * @param bitmap
	 */
	public void setBitamp(Bitmap bitmap, String path) {
		mBitmap = bitmap;
		mPath = path;
		if (mPaint == null) {
			mPaint = new Paint();
		}

		// Rebuilds both grids with the current row and col and a fresh random order; the step
		// count is kept.
		init();
	}

	public void setRowCol(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * 绘制
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		mPaint.setAntiAlias(true);
		// 设置画笔的样式为填充
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(4f);

		// The paint's colour is never set and so stays at Paint's default black, which gives a
		// black backing of the board's size under the tiles.
		canvas.drawRect(0, 0, maxRectW, maxRectH, mPaint);

		for (int i = 0; i < row; i++)
			for (int j = 0; j < col; j++) {
				if (pictrueArray[i][j].bitamp != null) {
					// The first index gives x: with 500x400 tiles, cell [1][0] is drawn at (500,
					// 0).
					canvas.drawBitmap(pictrueArray[i][j].bitamp, i * offsetW, j
							* offsetH, null);
				}
			}
		if (isChoose) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(4f);
			p.setColor(0x88ff0000);
			
			canvas.drawRect(chooseRow * cutBitmapWidht, chooseCol
					* cutBitmapHeight, (chooseRow + 1) * cutBitmapWidht,
					(chooseCol + 1) * cutBitmapHeight, p);
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		oPictrueArray = new Picture[row][col];
		pictrueArray = new Picture[row][col];

		// 初始化oPictrueArray
		for (int j = 0; j < col; j++) {
			for (int i = 0; i < row; i++) {
				Picture oPicture = new Picture();
				oPicture.oValue = i + j * row;

				oPictrueArray[i][j] = oPicture;
			}
		}
		isMoving = false;
		randomGenerated((row * col));
	}

	/**
	 * 生成初始混乱的矩阵array 以及相对应的切图
	 * 
	 * @param pSize
	 *            切块的数量
	 */
	private void randomGenerated(int pSize) {
		Vector<Integer> pos = new Vector<Integer>();
		int pArray[] = new int[pSize];

		// Rejection sampling: a value already drawn is drawn again, so pArray ends as a
		// permutation of 0 to pSize - 1.
		for (int i = 0; i < pSize; i++) {
			int b = (int) (Math.random() * pSize);

			while (pos.contains(b)) {
				b = (int) (Math.random() * pSize);
			}
			pos.add(b);
			pArray[i] = b;
		}

		for (int j = 0; j < col; j++) {
			for (int i = 0; i < row; i++) {
				Picture picture = new Picture();
				// Values are read in the same reading order as oValue, so cell [i][j] starts with
				// tile pArray[i + j * row].
				picture.value = pArray[i + j * row];
				pictrueArray[i][j] = picture;

				System.out.println(pictrueArray[i][j].value);
			}
		}

		cutBitmap(mBitmap);
	}

	/**
	 * 剪图
	 * 
	 * @param srcBitamp
	 *            源图片
	 */
	private void cutBitmap(Bitmap srcBitamp) {
		int iWidth = srcBitamp.getWidth();
		int iHight = srcBitamp.getHeight();
		// Integer division drops the leftover pixels at the right and bottom edges, and those
		// pixels are never shown.
		cutBitmapWidht = iWidth / row;
		cutBitmapHeight = iHight / col;

		offsetW = cutBitmapWidht;
		offsetH = cutBitmapHeight;

		oBitamp = new Bitmap[row * col];
		for (int j = 0; j < col; j++) {
			for (int i = 0; i < row; i++) {
				oBitamp[i + j * row] = Bitmap.createBitmap(srcBitamp, i
						* cutBitmapWidht, j * cutBitmapHeight, cutBitmapWidht,
						cutBitmapHeight);
			}
		}

		for (int j = 0; j < col; j++) {
			for (int i = 0; i < row; i++) {
				pictrueArray[i][j].bitamp = oBitamp[pictrueArray[i][j].value];
			}
		}

		maxRectW = row * offsetW;
		maxRectH = col * offsetH;
	}

	/**
	 * 交换图片
	 * 
	 * @param swapPicture1
	 * @param swapPicture2
	 */
	private void swapPictrue(Picture swapPicture1, Picture swapPicture2) {
		// Value and bitmap move together, which keeps each cell's bitmap equal to oBitamp[value].
		int tmpValue = swapPicture1.value;
		swapPicture1.value = swapPicture2.value;
		swapPicture2.value = tmpValue;

		Bitmap tmpBitmap = swapPicture1.bitamp;
		swapPicture1.bitamp = swapPicture2.bitamp;
		swapPicture2.bitamp = tmpBitmap;
	}

	/**
	 * Only ACTION_DOWN changes the game. Each tap either completes a swap with the selected
	 * neighbour or moves the selection to the tapped cell, and while isGameing holds it is
	 * followed by a win check.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getX();
		y = event.getY();
		// Touches on or past the puzzle area's right and bottom edges are ignored; the view's own
		// handler is not called for them.
		if (x >= maxRectW || y >= maxRectH) {
			return false;
		}

		boolean returnValue = false;
		int currentRow = 0, currentCol = 0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按下
			// Converts the pixel position to a cell: with 500 px tiles, x = 730 gives index 1.
			currentRow = (int) (event.getX() / offsetW);
			currentCol = (int) (event.getY() / offsetH);
			if (canSwap(x, y)) {
				isChoose = false;
				Picture swapPictrue1 = pictrueArray[chooseRow][chooseCol];
				Picture swapPictrue2 = pictrueArray[currentRow][currentCol];
				swapPictrue(swapPictrue2, swapPictrue1);
				step++;
			} else {
				// Any other tap, whether it is the first, on the same cell, diagonal or farther
				// off, selects the tapped cell.
				chooseRow = ((int) event.getX()) / offsetW;
				chooseCol = ((int) event.getY()) / offsetH;
				isChoose = true;
			}			
			// Once the game is over, taps on the solved board win nothing more.
			if (isGameing && isGameOver()) {
				success();
				// Re-slices whichever picture is current after success and pairs each cell with
				// its tile again.
				cutBitmap(mBitmap);
			}
			reset();
			invalidate();
			break;

		default:
			break;
		}
		returnValue = super.onTouchEvent(event);

		return returnValue;
	}

	/**
	 * Returns true only while a cell is selected and the tapped cell matches it in one index and
	 * differs by exactly one in the other. From [1][1], the cells [1][0], [1][2], [0][1] and
	 * [2][1] qualify, but [2][2] does not.
	 */
	private boolean canSwap(float x, float y) {

		boolean flag = false;
		if (isChoose) {
			int tmpChooseRowBefore = (int) x / offsetW;
			int tmpChooseColBefore = (int) y / offsetH;
			if (tmpChooseRowBefore == chooseRow) {
				if (chooseCol == tmpChooseColBefore + 1 || chooseCol == tmpChooseColBefore - 1) {
					flag = true;
				}
			} else {
				if (tmpChooseColBefore == chooseCol) {
					if (chooseRow == tmpChooseRowBefore + 1 || chooseRow == tmpChooseRowBefore - 1) {
						flag = true;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 清空坐标值
	 */
	private void reset() {
		isMoving = false;
		downPoint.set(0, 0);
		currPoint.set(0, 0);
	}

	/**
	 * 判断胜利
	 * 
	 * @return
	 */
	private boolean isGameOver() {
		
			int n = 0;
			for (int j = 0; j < col; j++) {
				for (int i = 0; i < row; i++) {
					System.out.println("oValue=" + oPictrueArray[i][j].oValue
							+ "  value=" + pictrueArray[i][j].value);
					if (oPictrueArray[i][j].oValue == pictrueArray[i][j].value) {
						n++;
					}

				}
			}
			System.out.println("n=" + n);
			// The values form a permutation, so once all but one cell match, the last value can
			// only be that cell's own index; this threshold therefore means a full solve. On 2x2,
			// three matches leave a single value, which belongs to the fourth cell.
			if (n >= row * col - 1) {
				return true;
			} else {
				return false;
			}

	}

	/**
	 * 判断是否成功并且处理成功
	 */
	private void success() {
		// The score is saved first because goToNextRound may call setBitamp, which replaces mPath.
		saveScore();
		int finishMode = goToNextRound(mPath);
		// A win that loads no next picture ends the game, which stops JigsawActivity's timer.
		isGameing = finishMode == 0;
		String strTitle = "";
		// finishMode 1, a cached picture, gets the same title as a new round.
		if (finishMode == 2) {
			//表明拼图结束了
			strTitle = getResources().getString(R.string.success2);
		} else {
			//下一轮拼图
			strTitle = getResources().getString(R.string.success);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(strTitle);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface diaInterface,
							int whichButton) {
					}
				});
		builder.create().show();
		// The message is handled after this touch event returns, so the activity receives mBitmap
		// as goToNextRound left it.
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * 进入下一轮拼图
	 * @param path
	 * @return 0已进入下一轮,1表明是缓存图片,2拼图已经结束了
	 */
	private int goToNextRound(String path) {
		int returnValue = 1;
		// A cached picture has no numbered series to continue, so 1 is returned and nothing
		// changes.
		if (!"cache".equals(path)) {
			Bitmap bitmap = null;
			String currentName = mPath.substring(mPath
					.lastIndexOf("/") + 1, mPath.length());
			int currentRound = PictureChoose.getNumber(currentName);
			//本地图片目录
			File file = new File(Util.DEFAULT_ROOT + "/.sex/");
			// The local picture folder must exist; otherwise listFiles returns null and the loop
			// throws.
			File[] files = file.listFiles();
			// A name starting with l looks for the l file whose number, as PictureChoose.getNumber
			// gives it, is one higher: after l3 comes l4.
			if ((currentName.startsWith("l"))) {
				for (int i = 0; i < files.length; i++) {
					String tempName = files[i].getName();
					if (tempName.startsWith("l")) {
						int tempRound = PictureChoose.getNumber(tempName);
						if (tempRound == currentRound + 1) {
							bitmap = BitmapFactory.decodeFile(files[i]
									.getAbsolutePath());
							// The next picture is stretched to the view's current size. setBitamp
							// then reshuffles the board and moves mPath to the new file, so the
							// following win continues from there.
							bitmap = Bitmap.createScaledBitmap(bitmap,
									getWidth(), getHeight(), false);
							setBitamp(bitmap, files[i].getAbsolutePath());
							return 0;
						}
					}
				}
			}
			
			// When no next l picture exists, the d series takes over from d1: currentRound 0 makes
			// the search below look for number 1. A download preference that is missing, and so
			// read as -1, is set to 0.
			if ((currentName.startsWith("l")) ) {
						//表明从默认->下载所以沿用默认开始的编号d0
						currentRound = 0;
						currentName = "d0";
						SharedPreferences preferences = getContext().getSharedPreferences(
								"sex", Context.MODE_PRIVATE);
						int temp =preferences.getInt("download", -1);
						if(temp < 0){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("download",0);
							editor.commit();
						}
			}
			files = file.listFiles();
			// A name starting with neither letter skips both searches and ends with 2.
			if ((currentName.startsWith("d"))) {
				for (int i = 0; i < files.length; i++) {
					String tempName = files[i].getName();
					if ((tempName.startsWith("d"))) {
						int tempRound = PictureChoose.getNumber(tempName);
						if (tempRound == (currentRound + 1)) {
								bitmap = BitmapFactory.decodeFile(files[i]
										.getAbsolutePath());
								bitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), false);
								setBitamp(bitmap, files[i].getAbsolutePath());
								return 0;
						}
					}
				}
			}
			returnValue = 2;// 表明拼图结束了
			
		}
		return returnValue;
	}
	
	/*
	 * 保存成绩下局新游戏继续
	 * @return m int 当前round，如果是缓存图片或名称不可识别则返回-1
	 */
	public int saveScore(){
		// Keeps the highest round per series in preferences, l under default and d under download.
		// For example, with default at 2, a win on l5 stores 5, and a later win on l1 leaves it at
		// 5.
		int round = -1;
		if (!"cache".equals(mPath)) {
			String name = mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length());
			SharedPreferences preferences = getContext().getSharedPreferences(
					"sex", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			round = PictureChoose.getNumber(name);
			if (name.startsWith("l")) {
				int his = preferences.getInt("default", 0);
				if (his < round) {
					editor.putInt("default", round);
				}
			}else if((name.startsWith("d"))){
					int his = preferences.getInt("download", 0);
					if (his < round) {
						editor.putInt("download", round);
					
				} 
			}else{
				round = -1;
			}
			editor.commit();
		}
		return round;
	}
	
	public String getPath() {
		return mPath;
	}

	public int getStep() {
		return step;
	}

	/**
	 * Lets the caller reset the swap counter; starting a new picture does not reset it.
	 */
	public void setStep(int step) {
		this.step = step;
	}

	public boolean isGameing() {
		return isGameing;
	}

	public void setGameing(boolean isGameing) {
		this.isGameing = isGameing;
	}

}
