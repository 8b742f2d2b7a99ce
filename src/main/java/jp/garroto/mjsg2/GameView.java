/*
 * Runs a pair-matching game on a SurfaceView with its own render thread. GAME_MODE switches
 * between a select screen and play, and the shared `mode` field holds the sub-state of whichever
 * screen is active. Starting a stage reads a block layout from an asset file into Block objects
 * with left, right and top neighbour links. makeStage then deals types in pairs by repeatedly
 * removing two random free blocks, so every deal has at least one clearing order. During play,
 * taps select free blocks, equal types are deleted and pushed on an undo stack, and RemakeBack
 * chooses between clear, stuck and continue. The loop in run calls update then draw every 50 ms
 * while touches on the UI thread change the same fields, and best times per picture and stage are
 * kept as text files where 6000 seconds means no record.
 */
package jp.garroto.mjsg2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements SurfaceHolder.Callback to start and stop the render thread with the surface, and
 * Runnable to be that thread's loop.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback,Runnable

{
    /**
     * Play sub-states stored in mode. The select screen stores SELECT_GIRL (0) and SELECT_STAGE
     * (1) in the same field, which equal MODE_SETTING and MODE_READY, so every switch between
     * screens must set GAME_MODE and mode together.
     */
    private static final int MODE_SETTING 	= 0; //ゲーム初期化　ブロック作成 hint等の準備.
    private static final int MODE_READY = 1;
    private static final int MODE_GAME 		= 2;
    private static final int MODE_GAME_END	= 3;
    private static final int MODE_GAME_END_BUTTON	= 4;
    private static final int MODE_GAME_CLEAR= 5;
    private static final int MODE_GAME_CLEAR_BUTTON= 6;
    private static final int MODE_GAME_NEW= 7;
    private int mode;
    private Vibrator vib;
    
    /**
     * SE_Play takes an index into this table, so reordering entries changes which sound each
     * caller plays; for example InitClear plays 5 and RemakeBack plays 6 when no pair is left.
     */
    public static final int[] SE_TBL = {
		R.raw.se_select,
		R.raw.se_delete,
		R.raw.se_hazure,
		R.raw.se_help,
		R.raw.se_undo,
		R.raw.se_clear,
		R.raw.se_tedumari
	};

	/**
	 * SoundPool sample ids parallel to SE_TBL; soundSuspend and soundRelease set them to -1 so
	 * SE_Play and SE_STOP do nothing until soundResume reloads them.
	 */
	public int SE_ID[] = new int[SE_TBL.length];	// 効果音ＩＤ
	private SoundPool SE;
	/**
	 * Gates SE_Play and selects which sound icon SetImage and setSEFlag decode.
	 */
	boolean seFlag;
	/**
	 * Set by soundSuspend; the next surfaceCreated then only restarts the thread and keeps the
	 * scale and rectangles from the first creation.
	 */
	private boolean pause_flag = false;
	private boolean BestTimeFlag;

    /**
     * Shared by every instance and reseeded from the clock in the constructor.
     */
    private static Random rand = new Random();

    private Bitmap imageBack;
    private Bitmap hai_image,hint_hai_image,select_hai_image,failed_image;
    private Rect select_hai_rect;

    private Bitmap clear_image;								// クリア画像
    private Bitmap Retry_image,sound_image;								// 絵
    private Bitmap Back_image;								// 絵
    private Bitmap Timebar_image;
    private Bitmap Time_image;

    
    /**
     * Frames cycled by update while mode is MODE_GAME_NEW.
     */
    private Bitmap[] newrecord = new Bitmap[6];
    private Bitmap hint_image,undo_image;
    
private RectF TimebarRect;
    private Rect TimebarSrcRect;
    private Rect ClearSrcRect;
    private RectF ClearRect;
    private Rect RetrySrcRect;
    private Rect BackSrcRect;
    

/**
 * Five cells each for the elapsed and best time, laid out as MM:SS with the colon in the middle
 * cell.
 */
private RectF[] timeRect = new RectF[5],bestRect = new RectF[5];
/**
 * Source cells in the font strip for the best time; built when a stage starts and again on Retry.
 */
private Rect[] bestSrcRect = new Rect[5];
/**
 * Best seconds per picture and stage; 6000 is the LoadData default and means no record, and any
 * smaller value marks that stage as cleared.
 */
private int[][] BestTime = new int[4][4];
    private RectF RetryRect;
    private RectF BackRect;
    
    private Rect newrecordSrcRect;				// 絵の矩形
    private RectF newrecordRect;
    /**
     * Frame index into newrecord, wrapped to its length.
     */
    private int newRecordCount;
    /**
     * Frames spent in MODE_GAME_NEW; 60 ends the animation and 18 allows a tap to skip it.
     */
    private int newRecordWaitCount;
    private Rect failedSrcRect;				// 絵の矩形
    private RectF failedRect;
    /**
     * Fade of the failed image, 0 to 255.
     */
    private int failedAlpha;
    private RectF[] GirlWakuRect = new RectF[4];
    private Rect GirlWakuSrcRect;
    private Bitmap Girl_select,Girl_select_r,Girl_select_b;
    /**
     * Per picture and stage: 255 while there is no record, 0 once one exists. doDraw draws that
     * stage's mask band only while the record is 6000 or more and the alpha is positive, and
     * MoveClear lowers it by 32 each frame.
     */
    private int[][] maskAlpha = new int[4][4]; 

    private Rect hintSrcRect;
    private RectF hintRect;

    private Rect undoSrcRect;
    private RectF undoRect;

    private Rect soundSrcRect;
    private RectF soundRect;

    /**
     * Undo stack of block-index pairs; 144 entries hold 72 pairs.
     */
    private int undo_num;
    private int[] undo = new int[144];
    
    private Rect backSrcRect;
    private RectF backRect;
    
    /**
     * Indexes of currently free blocks, packed at the front with free_num as the count and -1
     * after them.
     */
    private int[] free = new int[144];
    private int free_num;
    
    /**
     * Matching free pairs stored flat, two entries per pair, so hint_num is always even;
     * hintDraw_num is the even offset of the pair on screen.
     */
    private int[] hint = new int[144];
    private int hint_num;
    private int hintDraw_num;
    private int[] hai_type = new int[free.length];
    /**
     * Blocks not yet deleted; RemakeBack treats zero as a clear.
     */
    private int hai_num;
    /**
     * Scale of the view width against a 480-pixel design width; every design coordinate is
     * multiplied by it.
     */
    private float size;
    /**
     * Position in free[] of the selected block, not a block index; -1 means none.
     */
    private int selectHai;
    /**
     * Blink phase for selection and hint overlays, stepped by 15 in update and wrapped below 128.
     */
    private int selectColor;

    /**
     * Full block rectangle including thickness; the *_atumi values are that thickness and the
     * *_men values the face that remains.
     */
    private float hai_width;
    private float hai_height;
    private float hai_w_atumi;
    private float hai_h_atumi;
    private float hai_width_men; 
    private float hai_height_men;

    private boolean hintDraw;

    private Canvas canvas;
    private Thread thread = null;
    private Paint paint;

    private ArrayList<Block> block;
    
private float ClearSize;
    private long stTime;
	private long nowTime;

	private Game GAME;//呼び出し元
	private int GAME_MODE;

	/**
	 * Rows indexed by hai_size, which setStage picks from the block count; CENTER_Y is indexed by
	 * level and has one row per picture.
	 */
	private final float[] HAI_WIDTH = {108,108,81,54,40};
	private final float[] HAI_HEIGHT ={148,148,111,74,60};
	private final float[] HAI_W_ATUMI ={12,12,9,6,4};
	private final float[] HAI_H_ATUMI ={12,12,9,6,4};
	private final float[] CENTER_Y = {330,330,330,290};
	private int hai_size;
	/**
	 * Cell size in the hai_image sprite sheet, which drawHai reads as nine cells per row.
	 */
	private final int hai_img_width = 54;
	private final int hai_img_height = 74; 
	
		
	//レベル4個
	public static final String[] folder = {
		"st1",
		"st2",
		"st3",
		"st4",
	};
	 //キャラ選択　ステージ選択
    private static final int 	GAME_SELECT = 0;
 	private static final int 	GAME_GAME = 1;
 	/**
 	 * Sub-states of the select screen, stored in mode.
 	 */
 	private static final int 	SELECT_GIRL = 0;
 	private static final int 	SELECT_STAGE = 1;

	/**
	 * Picture and stage of the running game, -1 until the first start; they index BestTime,
	 * maskAlpha and folder.
	 */
	private int level;
	private int stage;

	 private int[] Girl_tbl ={
				R.drawable.st1,R.drawable.st2,R.drawable.st3,R.drawable.st4,
			};
	 /**
	  * Each mask image is cut into four 480x192 bands, one per stage, through GirlMaskSrcRect.
	  */
	 private int[] GirlMask_tbl ={
				R.drawable.st1_mask,R.drawable.st2_mask,R.drawable.st3_mask,R.drawable.st4_mask,
			};
	  
	private Bitmap[] Girl = new Bitmap[Girl_tbl.length];
    private Bitmap[] Girl_mask = new Bitmap[GirlMask_tbl.length];
    private RectF GirlRect;
    private Rect GirlSrcRect;
    private Rect[] GirlMaskSrcRect = new Rect[GirlMask_tbl.length];
	/**
	 * Highlighted choices on the select screen; a second tap on the highlighted entry confirms it.
	 */
	private int select_girl;
	private int select_stage;
	/**
	 * True once makeStage has finished a deal; update leaves MODE_SETTING only while it is set.
	 */
	private boolean makeStageFlag;
	
	  public GameView(Game context,boolean _se) {

	        super(context);

	        getHolder().addCallback(this);

	        paint = new Paint();
	        paint.setAntiAlias(true);

	        GAME = context;
	        seFlag = _se;
	        
	        block = new ArrayList<Block>();
	        rand.setSeed(System.currentTimeMillis());

	        mode = MODE_SETTING;
	        vib = (Vibrator)GAME.getSystemService(Context.VIBRATOR_SERVICE);

	        soundSet();
	 
	        makeStageFlag = false;
	        //ゲーム状態
	        GAME_MODE = GAME_SELECT;
	        mode = MODE_SETTING;
	        level = -1;
	        stage = -1;
	        
	        select_girl = -1;
	        select_stage = -1;
	        
	        // Reads all 16 records, one file per picture and stage; picture 1, stage 3 reads
	        // "st2_3.txt".
	        for(int i = 0;i < Girl_tbl.length;i++){
	        	for(int j = 0;j < Girl_tbl.length;j++){
			        BestTime[i][j] = LoadData(folder[i]+"_"+j+".txt");
			        // A stored record hides the stage mask at once; a missing one keeps it fully
			        // opaque.
			        if(BestTime[i][j] < 6000){
				        maskAlpha[i][j] = 0;	        	
			        }else{
				        maskAlpha[i][j] = 255;
			        }
	        	}
	        }
	    }
	  
	
//空きハイ一覧リスト
 	    private void freeHaiInit() {

			// Empties the free list; FreePaiCheck calls this before each rebuild.
			free_num = 0;
			for(int i = 0;i < free.length;i++) {
				free[i] = -1;
			}
	    }
    //空きリストに追加
 	    private void freeSetHai(int _i) {
			// Appends at free_num; callers add at most one entry per block per rebuild, so a
			// layout must hold no more than 144 blocks.
			free[free_num] = _i;
			free_num++;
	    }
	   //空きリストをシャッフル
		private void freeHaiShuffle() {

			// Tags each entry with a random key and sorts the first free_num entries by that key,
			// which permutes the free prefix and leaves the -1 padding behind it. Example: free
			// [4,9,2] with keys [700,30,5000] becomes [9,4,2].
			int[][] sf = new int[free.length][2];
			for(int i = 0;i < free.length;i++) {
				sf[i][0] = free[i];
				sf[i][1] = rand(10000);
			}
			
			for(int i = 0;i < free_num-1;i++) {
				for(int j = i+1;j < free_num;j++) {
					if(sf[j][1] < sf[i][1]) {
						int a = sf[i][0];
						int b = sf[i][1];
						sf[i][0] = sf[j][0];
						sf[i][1] = sf[j][1];
						sf[j][0] = a;
						sf[j][1] = b;
					}
				}
			}
			
			for(int i = 0;i < free.length;i++) {
				free[i] = sf[i][0];
			}
		}
	    
//ヒント牌
	    private void hintHaiInit() {

			// Clears the hint list and count before HintPaiCheck refills it.
			hint_num = 0;
			for(int i = 0;i < hint.length;i++) {
				hint[i] = -1;
			}
	    }
	    //ヒントリストに追加
 	    private void hintSetHai(int _i) {
			hint[hint_num] = _i;
			hint_num++;
	    }
	    /**
	     * Called from makeStage, so undo never reaches back into an earlier deal.
	     */
	    private void undoHaiInit() {

			undo_num = 0;
			for(int i = 0;i < undo.length;i++) {
				undo[i] = -1;
			}
	    }
	    //アンドゥリストに追加
 	    private void undoSetHai(int _i,int _j) {
			// Each pushed pair stands for two deleted blocks, so a 144-block stage can fill the
			// stack exactly once.
			undo[undo_num] = _i;
			undo[undo_num+1] = _j;
			undo_num+=2;
	    }
 	    
	    /**
	     * Pops the last pair, sets both blocks back to status 1, adds 2 to hai_num and rebuilds
	     * the free list; with fewer than two entries nothing happens.
	     */
	    private void Undo(){
	    	if(undo_num >= 2){
	    		undo_num-=2;
				if((undo[undo_num] >= 0) && (undo[undo_num+1] >= 0)) {
			    	Block bk = block.get(undo[undo_num]);
			    	Block bk2 = block.get(undo[undo_num+1]);	    	    
					//削除状態を基本状態に
					bk.setStatus(1);
					bk2.setStatus(1);
	
			    	hai_num+=2;
			    	// Keeps hai_num from exceeding the block count.
			    	if(hai_num > block.size()) hai_num = block.size();
			    	
			    	FreePaiCheck();
			    	// selectHai indexes the old free[]; the rebuilt one may hold other tiles there.
			    	selectHai = -1;
				}
	    	}
	    }
	    
	    /**
	     * Builds the layout of folder[level]/st<stage>.dat: byte 32 is the unsigned block count,
	     * then four bytes per block from offset 33 give x, y and layer, the fourth byte being
	     * skipped. The 609-byte buffer is 33 + 144*4.
	     */
	    private void setStage() {
			byte[] dat = new byte[609];
			if(stage < 0) stage = 0 ;
			try{
				String st = folder[level] + "/st"+ stage + ".dat";
				InputStream input = getResources().getAssets().open(st);
				input.read(dat);
				input.close();            
				block.clear();
			    
				int num = dat[32];
				// Bytes are signed in Java, so a count of 144 reads as -112 and is moved back to
				// 144 here.
				if(num < 0) num+=256;
				// Chooses the size class by count, e.g. 8 blocks give 0, 36 give 2 and 144 give 4.
				if(num <= 8) hai_size = 0;
				else if(num > 8 && num <= 16) hai_size = 1;
				else if(num > 16 && num < 72) hai_size = 2;
				else if(num >= 72 && num < 108) hai_size = 3;
				else hai_size = 4;
			    hai_width = HAI_WIDTH[hai_size]*size;
			    hai_height = HAI_HEIGHT[hai_size]*size;
			    hai_w_atumi = HAI_W_ATUMI[hai_size]*size;
			    hai_h_atumi = HAI_H_ATUMI[hai_size]*size;
			    
			    hai_width_men = hai_width - hai_w_atumi; 
			    hai_height_men= hai_height - hai_h_atumi;

				// Offset of the first block record.
				int n = 33;					//牌データの開始位置
				float centerY = CENTER_Y[level]*size; 
				
				// Grid x, y and layer of each block, kept for the neighbour pass below.
				int[][] hai = new int[144][3];
				for(int i = 0;i < num ;i++){
					// x and y come from signed bytes, so they are offsets of -128 to 127 around
					// the centre.
					int x = dat[n];
					int y = dat[n+1];
					int z = dat[n+2];
					if(x > 128)x-=255;
					if(y > 128)y-=255;
					hai[i][0] = x;
					hai[i][1] = y;
					hai[i][2] = z;

				    float bgW = imageBack.getWidth();
				    bgW = bgW*size;
					float x2 = bgW/2;
					// Grid units are a quarter face, so 4 steps one face along; each layer shifts
					// up and left by the thickness. With size 1 and hai_size 4, x=4 moves 36 px
					// right and z=1 moves 4 px left and up.
					float dx = x2+x*(hai_width_men/4)- z*(hai_w_atumi);
					float dy = centerY+y*(hai_height_men/4)- z*(hai_h_atumi);
					RectF draw = new RectF(dx,dy, dx + hai_width, dy + hai_height);
					Block bk = new Block(draw, z);
					// The hit area is only the face, so the thickness edge does not take taps.
					RectF r = new RectF(dx,dy, dx + hai_width_men, dy + hai_height_men);
					bk.setHitRect(r);
					block.add(bk);
					n+=4;
				}
	            
				// Links every ordered pair of blocks. Same layer with rows less than 4 apart and x
				// exactly 4 apart makes a left or right neighbour; one layer up with both x and y
				// less than 4 apart makes a top. Example: (0,0,0) and (4,2,0) are right
				// neighbours, and (2,-2,1) is on top of (0,0,0).
				for(int i = 0;i < block.size() ;i++){
					for(int j = 0;j < block.size() ;j++){
						if(i!=j){
							Block bk = block.get(i);
							if(hai[i][2] == hai[j][2]) {
								if((hai[i][1]-4 < hai[j][1] && (hai[i][1]+4 > hai[j][1]))){
									if(hai[i][0]-4 == hai[j][0]) bk.addLeft(j);
									if(hai[i][0]+4 == hai[j][0]) bk.addRight(j);
								}
							}else if((hai[i][2]+1)== hai[j][2]){
								if((hai[i][1]-4 < hai[j][1] &&hai[i][1]+4 > hai[j][1]) && hai[i][0]-4 < hai[j][0] &&hai[i][0]+4 > hai[j][0]){
									bk.addTop(j);
								}
							}
						}
					}
				}
			}catch(IOException e){
				// On a read failure the block list is not rebuilt and makeStage is skipped.
				return;
			}
			
			// Dealing needs the neighbour links just built, because it depends on which blocks are
			// free.
			makeStage();
			selectHai = -1;
	    }
	    
	 @Override

	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	    }

	    /**
	     * On a resume only the thread restarts. Otherwise it computes size and every layout
	     * rectangle in design units, then starts the render thread.
	     */
	    @Override

	    public void surfaceCreated(SurfaceHolder holder) {
		// Bitmaps are decoded on every surface creation, because releaseImage drops them.
		SetImage();
		if(pause_flag){
			pause_flag = false;
			 thread = new Thread(this);
			 thread.start();
		}else{
	    // E.g. a 720-pixel-wide view gives size 1.5.
	    size = getWidth();
	    size /= 480;
	    
			try {
/////////////////////////////////////////////座標設定////////////////////////////////////////////////////////////////
				select_hai_rect = new Rect(0,0,select_hai_image.getWidth(),select_hai_image.getHeight());											// 絵の矩形


				backSrcRect = new Rect(0, 0, imageBack.getWidth(), imageBack.getHeight());											// 絵の矩形
				float bgH = imageBack.getHeight();
				bgH *= size;
				backRect = new RectF(0,0,getWidth(),bgH);		

	            // The clear image starts at three times its size and shrinks in MoveClear.
	            ClearSize = 3.0f;
				ClearSrcRect = new Rect(0, 0, clear_image.getWidth(), clear_image.getHeight());
				ClearRect = new RectF(0, 0,10,10);

				RetrySrcRect = new Rect(0, 0, Retry_image.getWidth(), Retry_image.getHeight());

				BackSrcRect = new Rect(0, 0, Back_image.getWidth(), Back_image.getHeight());

				TimebarSrcRect = new Rect(0, 0, Timebar_image.getWidth(), Timebar_image.getHeight());


			    float w = Retry_image.getWidth();
			    w *= size;
			    float h = Retry_image.getHeight();
			    h *= size;
			    float x = (getWidth()-w)/2;
			    // Retry is centred across and two button heights above the middle; Back sits on
			    // the middle line after y moves down by 2h.
			    float y = ((getHeight()-h)/2)-2*h;
			    RetryRect = new RectF(x, y, x + w, y + h);

			    y+= 2*h;
			    BackRect = new RectF(x, y, x + w, y + h);
			    
			    w = Timebar_image.getWidth();
			    w *= size;
			    h = Timebar_image.getHeight();
			    h *= size;
			    x = 0;
			    // The time bar sits at design y 640.
			    y = 640*size;
			    TimebarRect = new RectF(0, y, x + w, y + h);
			    
			    // Digit cells are 16x26 design pixels; the elapsed time starts at x 90 and the
			    // best time at 330, each cell one width right of the last.
			    w = 16*size;
			    h = 26*size;
			    x = 90*size;
			    float xx = 330*size;
			    y = TimebarRect.top+2*size;
			    
			    for(int i = 0;i < timeRect.length;i++){
			    	timeRect[i] = new RectF(x, y, x + w, y + h);
			    	bestRect[i] = new RectF(xx, y, xx + w, y + h);
			    	x += w; 
			    	xx += w;
			    }
			    
				
				newrecordSrcRect = new Rect(0, 0, newrecord[0].getWidth(), newrecord[0].getHeight());	
			    w = newrecord[0].getWidth();
			    w *= size;
			    h = newrecord[0].getHeight();
			    h *= size;
			    x = (getWidth()-w)/2;
			    y = 200*size;

			    newrecordRect = new RectF(x, y, x + w, y + h);

			    w = failed_image.getWidth();
			    w *= size;
			    h = failed_image.getHeight();
			    h *= size;
			    x = (getWidth()-w)/2;
			    // Centres the failed image vertically within the top 500 design pixels.
			    y = (500*size-h)/2;

				failedSrcRect = new Rect(0, 0, failed_image.getWidth(), failed_image.getHeight());
			    failedRect = new RectF(x, y, x + w, y + h);
			    failedAlpha = 0;

			    w = hint_image.getWidth();
			    w *= size;
			    h = hint_image.getHeight();
			    h *= size;
			    x = 0;
			    // The button row starts 5 design pixels below the time bar.
			    y =TimebarRect.bottom + 5*size;
			    
				hintSrcRect = new Rect(0, 0, hint_image.getWidth(), hint_image.getHeight());

			    hintRect = new RectF(x, y, x + w, y + h);
			    //ずらし
			    x =	hint_image.getWidth()*size; 
			    
				undoSrcRect = new Rect(0, 0, hint_image.getWidth(), hint_image.getHeight());

			    undoRect = new RectF(x, y, x + w, y + h);

			    x =	hint_image.getWidth()*2*size; 	    			    
				soundSrcRect = new Rect(0, 0, hint_image.getWidth(), hint_image.getHeight());

			    soundRect = new RectF(x, y, x + w, y + h);
			    
			    GirlSrcRect = new Rect(0,0,Girl[0].getWidth(),Girl[0].getHeight());
			    w = Girl[0].getWidth();
			    w *= size;
			    h = Girl[0].getHeight();
			    h *= size;
			    GirlRect = new RectF(0,0,w,h);
			    // Band i of a mask image covers rows i*192 to (i+1)*192 of the source bitmap.
			    int w2 = 480;
			    int h2 = 192;
			    for(int i = 0;i < GirlMaskSrcRect.length;i++){
				    GirlMaskSrcRect[i] = new Rect(0,i*h2,w2,(i+1)*h2);
			    }
			    
			    GirlWakuSrcRect = new Rect(0,0,Girl_select_r.getWidth(),Girl_select_r.getHeight());
			    w = Girl_select_r.getWidth();
			    w *= size;
			    // Four stacked rows of 192 design pixels that match the mask bands; they are also
			    // the tap targets for both select steps.
			    h = 192*size;
			    for(int i = 0;i < GirlWakuRect.length;i++){
			    	GirlWakuRect[i] = new RectF(0,i*h,w,(i+1)*h);
			    }

			}catch(Exception e) {
			    e.toString();
			}
			thread = new Thread(this);   

			thread.start();
	    }
	}
		    

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
		// Ends the run loop after its current pass; the thread is not joined.
		thread = null;
	    }

	    /**
	     * Decodes every bitmap used by both screens; the sound icon follows seFlag.
	     */
	    private void SetImage() {
				imageBack = BitmapFactory.decodeResource(
					getResources(), R.drawable.back);
				hint_hai_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.hint_hai);
				select_hai_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.select_hai);
				clear_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.clear);
				Retry_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.retry);
				Back_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.back_b);
				Timebar_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.timeber);
				Time_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.font);
				failed_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.failed);
				hint_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.hint);
				undo_image = BitmapFactory.decodeResource(
						getResources(), R.drawable.undo);
				if(seFlag) sound_image = BitmapFactory.decodeResource(
					getResources(), R.drawable.sound);
				else sound_image = BitmapFactory.decodeResource(
				getResources(), R.drawable.sound_off);
				
				newrecord[0] = BitmapFactory.decodeResource(
					getResources(), R.drawable.newrecord_1);
				newrecord[1] = BitmapFactory.decodeResource(
					getResources(), R.drawable.newrecord_2);
				newrecord[2] = BitmapFactory.decodeResource(
					getResources(), R.drawable.newrecord_3);
				newrecord[3] = BitmapFactory.decodeResource(
					getResources(), R.drawable.newrecord_4);
				newrecord[4] = BitmapFactory.decodeResource(
					getResources(), R.drawable.newrecord_5);
				newrecord[5] = BitmapFactory.decodeResource(
					getResources(), R.drawable.newrecord_6);

				hai_image = BitmapFactory.decodeResource(
					getResources(), R.drawable.hai);
				for(int i = 0;i < Girl.length;i++){
					Girl[i] = BitmapFactory.decodeResource(
							getResources(), Girl_tbl[i]);
					Girl_mask[i] = BitmapFactory.decodeResource(
							getResources(), GirlMask_tbl[i]);
				}
				Girl_select = BitmapFactory.decodeResource(
						getResources(), R.drawable.st_select);
				Girl_select_r = BitmapFactory.decodeResource(
						getResources(), R.drawable.st_select_waku_r);
				Girl_select_b = BitmapFactory.decodeResource(
						getResources(), R.drawable.st_select_waku_b);

	    }
	    
	    /**
	     * Drops every bitmap reference; called from soundRelease, and SetImage decodes them again
	     * on the next surfaceCreated.
	     */
	    private void releaseImage() {
			imageBack = null;
			hai_image = null;
			hint_hai_image = null;
			select_hai_image = null;
			clear_image = null;
			Retry_image = null;
			Timebar_image = null;
			Time_image = null;
			failed_image = null;
			hint_image = null;
			undo_image = null;
			sound_image = null;
			for(int i = 0;i < newrecord.length;i++){
				newrecord[i] = null;
			}

			for(int i = 0;i < Girl.length;i++){
				Girl[i] = null;
				Girl_mask[i] = null;
			}
			Girl_select = null;
			Girl_select_r = null;
			Girl_select_b = null;
	    }
	    
	    /**
	     * Advances the play sub-state once per loop pass. SETTING moves to READY once a deal
	     * exists, and READY moves to GAME and starts the clock on the next pass.
	     */
	    private void update() {
	    	if(mode == MODE_SETTING) {
	    		if(makeStageFlag) mode = MODE_READY ;
	    	}else if(mode == MODE_READY) {
	    		mode = MODE_GAME;
	    		stTime = System.currentTimeMillis();
	    		nowTime = stTime;
	    	//点滅
	    	}else if(mode == MODE_GAME) {
	    		nowTime = System.currentTimeMillis();
	    		// The blink only runs while a block is selected or a hint is showing.
	    		if(selectHai >= 0 || hintDraw) {
	    			//タイミングを取る
		    	    selectColor+=15;
		    		// The phase runs 0, 15, ... 120, then 135 wraps to 0, a cycle of nine passes.
		    		if(selectColor >= 128) selectColor = 0;
	    		}
	    	}else if(mode == MODE_GAME_CLEAR){
	    		MoveClear();
	    	}else if(mode == MODE_GAME_CLEAR_BUTTON){
	    	}else if(mode == MODE_GAME_END) {
	    		// Fades in by 32 per pass and slides down 4*size each pass while below 255: the
	    		// eighth pass reaches 256 and clamps, after seven moves of 28*size in all.
	    		failedAlpha+=32;
	    		if(failedAlpha < 255){
		    		failedRect.top += 4*size;
		    		failedRect.bottom += 4*size;
	    		}else failedAlpha = 255;
	    	}else if(mode == MODE_GAME_END_BUTTON) {
	    	}else if(mode == MODE_GAME_NEW) {
	    		// Cycles through the six frames and moves to the buttons after 60 passes.
	    		newRecordCount++;
	    		if(newRecordCount >= newrecord.length) newRecordCount = 0;
	    		newRecordWaitCount++;
	    		if(newRecordWaitCount >= 60) mode = MODE_GAME_CLEAR_BUTTON;
	    	}
	    }
	    private void update_select() {
	    }

	    /**
	     * Draws the play screen: background, the picture for level, masks over stages still
	     * lacking a record, the blocks, then the overlay for the current mode, all between
	     * lockCanvas and unlockCanvasAndPost.
	     */
	    private void doDraw() {
	    	try{
	    		//Canvasの背景とする絵を作成
		    canvas = getHolder().lockCanvas();
			canvas.drawBitmap(imageBack,backSrcRect, backRect, paint);
			canvas.drawBitmap(Girl[level], GirlSrcRect, GirlRect, paint);
			for(int i = 0;i < GirlWakuRect.length;i++){
	    		// A stage band stays masked while it has no record and its alpha has not faded to
	    		// zero.
	    		if(BestTime[level][i] >= 6000 && maskAlpha[level][i] > 0){
    				Paint p = new Paint();
    				p.setARGB(maskAlpha[level][i], 255, 255, 255);
	    			canvas.drawBitmap(Girl_mask[level],GirlMaskSrcRect[i], GirlWakuRect[i], p);
	    		}
			}
			drawHai();
			if(mode == MODE_GAME){
				drawTime();
				drawButton();
			}else if(mode ==MODE_GAME_CLEAR) {
				 canvas.drawBitmap(clear_image,ClearSrcRect, ClearRect, paint); 				
			 }else if(mode == MODE_GAME_CLEAR_BUTTON) {
					 GameEndDraw();
	    		}else if(mode == MODE_GAME_END) {
	    			// While fading, the paint's alpha sets the image opacity; at 255 it is drawn
	    			// without a paint.
	    			if(failedAlpha == 255) canvas.drawBitmap(failed_image, failedSrcRect, failedRect, null);
	    			else{
	    				Paint p = new Paint();
	    				p.setColor(Color.argb(failedAlpha, 255, 25, 255));
	    				canvas.drawBitmap(failed_image, failedSrcRect, failedRect, p);
	    			}
	    		}else if(mode == MODE_GAME_END_BUTTON) {
	    					GameEndDraw();
	    		}else if(mode == MODE_GAME_NEW){
				canvas.drawBitmap(newrecord[newRecordCount%newrecord.length], newrecordSrcRect, newrecordRect, paint);
			}
		 getHolder().unlockCanvasAndPost(canvas);
	    		}catch(Exception e) {
	    	        e.toString();
	    	    }
	    } 

	    /**
	     * Draws the select screen; here mode holds SELECT_GIRL or SELECT_STAGE, and Girl_select
	     * reuses GirlSrcRect taken from Girl[0].
	     */
	    private void doDraw_select() {
	    	try{
	    		//Canvasの背景とする絵を作成
	    		    canvas = getHolder().lockCanvas();
	    			canvas.drawBitmap(imageBack,backSrcRect, backRect, paint);
	    			if(mode == SELECT_GIRL){
	    				canvas.drawBitmap(Girl_select, GirlSrcRect,GirlRect, paint);
	    				if(select_girl >= 0 && select_girl < GirlWakuRect.length) canvas.drawBitmap(Girl_select_r, GirlWakuSrcRect,GirlWakuRect[select_girl],paint);
	    			}
	    			else if(mode == SELECT_STAGE && select_girl >= 0&&  select_girl < Girl.length){
	    				canvas.drawBitmap(Girl[select_girl],GirlSrcRect, GirlRect, paint);
	    				for(int i = 0;i < GirlWakuRect.length;i++){
	    	    			// Stages without a record keep the mask band at full opacity on this
	    	    			// screen.
	    	    			if(BestTime[select_girl][i] >= 6000) canvas.drawBitmap(Girl_mask[select_girl],GirlMaskSrcRect[i], GirlWakuRect[i], paint);
	    				}
	    				// Design units scaled inside drawString: the text baseline of row i sits
	    				// at 150 + i*192 + 30, so row 1 is at 372.
	    				float y = 150;
	    				float h = 192;
	    				float fsize = 30;
	    				for(int i =0;i < GirlWakuRect.length;i++){
	    					if(i == select_stage)canvas.drawBitmap(Girl_select_r,GirlWakuSrcRect, GirlWakuRect[i], paint);
	    					else canvas.drawBitmap(Girl_select_b,GirlWakuSrcRect, GirlWakuRect[i], paint);
	    					drawString("BEST TIME    "+SecToTime(BestTime[select_girl][i]),30,y+(i*h)+fsize,fsize,Color.WHITE,Color.BLUE);
	    				}
	    			
	    			}
		    		       
			 getHolder().unlockCanvasAndPost(canvas);
	    		}catch(Exception e) {
	    	        e.toString();
	    	    }
	    } 
 
	    /**
	     * Runs after each deletion. No blocks left starts the clear; otherwise the hints are
	     * rebuilt and an empty list enters MODE_GAME_END with the failed image reset to its start,
	     * because update moved it during any earlier fade.
	     */
	    private void RemakeBack(){ 
	    	if(hai_num == 0){
	        	InitClear();
	    	}else{	
				HintPaiCheck();
				if(hint_num == 0){
					mode = MODE_GAME_END;
					float w = failed_image.getWidth();
				    w *= size;
				    float h = failed_image.getHeight();
				    h *= size;
				    float x = (getWidth()-w)/2;
				    float y = (500*size-h)/2;
				    failedRect = new RectF(x, y, x + w, y + h);
				    failedAlpha = 0;
						SE_Play(6);		//効果音再生
				}
	    	}
	    }

	    /**
	     * Each pass dispatches on GAME_MODE, then sleeps 50 ms, so every per-pass count in update
	     * lasts at least that long.
	     */
	    @Override
		public void run() {

			while (thread != null) {
				
				if(GAME_MODE == GAME_GAME){
					//ゲームチェック
					update();
					doDraw();
				}
				else if(GAME_MODE == GAME_SELECT){
					//ゲームチェック
					update_select();
					doDraw_select();
				}
	            try {
	                Thread.sleep(50);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
			}
		}

	    //取れる牌の組合せを探す
	    private void HintPaiCheck() {
			
			// Lists every matching pair among free blocks, so three free blocks of one type add
			// three pairs (six entries); hint_num of zero means no move is left.
			FreePaiCheck();

			//フリーリストでHINTをチェック
			hintHaiInit();
			for(int i = 0;i < (free_num-1);i++) {
				for(int j = (i+1);j < free_num;j++) {
					if(free[i] >= 0 && free[j] >= 0) {
						if(block.get(free[i]).getType() == block.get(free[j]).getType()) {
							hintSetHai(free[i]);
							hintSetHai(free[j]);
						}
					}
				}
			}
			
			// Hint display restarts from the first pair.
			hintDraw_num = 0;
	    }
	    
	    //押すたびに次の組合せを表示し、最後まで行くと最初に戻る
	    private void Hint() {

			// The first press computes pairs and shows pair 0; later presses step two entries and
			// wrap, so with hint_num 6 the offset goes 0, 2, 4, 0.
			if(hintDraw == false) {
				HintPaiCheck();//削除可能な組合せを作成
				// The blink phase resets only when no selection is using it.
				if(selectHai < 0) selectColor = 0;

				hintDraw = true;
			}else{
				hintDraw_num+=2;
				if(hint_num <= hintDraw_num) { hintDraw_num = 0;
				}
			}
	    }
	    
	    //空き牌リストを更新
	    private boolean FreePaiCheck() {

	    	// Rebuilds the free list from scratch. Returns false only when exactly one block is
	    	// free, which makeStage treats as a dead end; zero free blocks return true.
	    	freeHaiInit();
			for(int i = 0;i < block.size();i++) {
				if(checkFree(i) == true) {
		    		freeSetHai(i);
				}
			}
			if(free_num == 1){
		    	return false;
			}else return true;
	    }

	    
	    /**
	     * Only a block with status 1 can be free. It is blocked when any top neighbour has status
	     * 1 or when both a left and a right neighbour do.
	     */
	    private boolean checkFree(int i) {
	    	Block bk = block.get(i);

//上記に牌があれば対象外
	    	if(bk.getStatus() == 1) {
//左右牌チェック　左右共に牌がある場合要対象外	 
				int l[] = 	bk.getLeftHai();
				int r[] = 	bk.getRightHai();
				int u[] = 	bk.getTopHai();//最上段チェック
				
				boolean lb = false;
				boolean rb = false;
				boolean ub = false;//最上段チェック
				
				for(int j = 0;j < l.length;j++) {
					if(l[j] >= 0) {
						if(block.get(l[j]).getStatus() == 1) lb = true;
					}
				}
				for(int j = 0;j < r.length;j++) {
					if(r[j] >= 0) {
						if(block.get(r[j]).getStatus() == 1) rb = true;
					}
				}	  
				
				for(int j = 0;j < u.length;j++) {
					if(u[j] >= 0) {
						if(block.get(u[j]).getStatus() == 1) ub = true;
					}
				}
				  
				// The three tests reduce to: free unless a top is present or both sides are; a
				// block with only a left neighbour present and nothing on top is free.
				if(lb == true || rb == true) {
					if(ub == true) return false;
	    		}
	    		
	    		if(lb == true && rb == true) {
	    			return false;
	    		}
	    		
	    		if(ub == true) {
	    			return false;
	    		}
	    		
	    		return true;
	    		
	    	}
	    	
			return false;
	    }
	    
    	/**
    	 * Deals types so the stage can be cleared. It shuffles 36 type ids, marks all blocks
    	 * present, then repeatedly takes two random free blocks, sets them to status 0 and gives
    	 * both the same type, restarting the whole deal at a dead end. The removal order it found
    	 * is therefore a valid solution; afterwards all blocks return to status 1, hints and undo
    	 * are reset and makeStageFlag is set.
    	 */
    	private void makeStage() {

			makeStageFlag = false;
			//フリータイプリストをセット（４つセットのHAI IDリスト）
			int[][] type = new int[36][2];
			for(int i = 0;i < 36;i++) 
			{
				type[i][0] = i;
				type[i][1] = rand(10000);
			}
			
			//フリータイプリストをシャッフル
			for(int i = 0;i < type.length-1;i++) {
				for(int j = i+1;j < type.length;j++) {
					// Sorts by descending random key, which leaves the 36 ids in random order.
					if(type[i][1] < type[j][1]) {
						int a = type[i][0];
						int b = type[i][1];
						type[i][0] = type[j][0];
						type[i][1] = type[j][1];
						type[j][0] = a;
						type[j][1] = b;
					}
				}
			}
			
			//麻将牌配置
			for(Block bk : block ) {
				bk.setStatus(1);
			}

			int hainum = block.size();
			int roundUp = 0;
			// Types in use are the block count divided by 4, rounded up; 18 blocks use 5 types and
			// 144 use 36.
			if((block.size() % 4)!= 0) roundUp = 1;
			int type_num = (block.size() / 4)+roundUp;
			int num = 0;
			while(hainum > 0) {//ハイ一覧が０になるまで実行
				// A single free block cannot be paired, so every block is restored and the deal
				// starts over.
				if(FreePaiCheck() == false) {//取れる牌がなければやり直し
					for(Block bk : block ) {
						bk.setStatus(1);
					}
					hainum = block.size();
				}else {
					//空きリストの先頭2枚に同じ種類を割り当てる
					freeHaiShuffle();
					// After the shuffle the first two free entries are random free blocks; if
					// either is -1 the deal starts over.
					if(free[0] >= 0 && free[1] >= 0) {
						Block a = block.get(free[0]);
						Block b = block.get(free[1]);
				    	
						a.setStatus(0);
						b.setStatus(0);
				    	
						a.setType(type[num][0]);
						b.setType(type[num][0]);
					    // The type index wraps at type_num, so each type goes to up to two pairs;
					    // 144 blocks use each of 36 types exactly four times.
					    num = (num+1)%type_num;
						
						hainum -= 2;
					}else {
						for(Block bk : block ) {
							bk.setStatus(1);
						}
						hainum = block.size();
					}
				}

			}
	    	
			// Status 0 only marked blocks taken during dealing; play starts with every block
			// present.
			for(Block bk : block ) {
				bk.setStatus(1);
			}
	    
			hai_num = block.size();
			HintPaiCheck();
			hintDraw = false;
			undoHaiInit();
			
	    	makeStageFlag = true;
	    }
    	
	    //HAI一覧	    
	    private void drawHai() {
	    	
			// Blocks are drawn in list order, so later entries cover earlier ones; status 2 runs
			// the delete animation and draws with the block's alpha.
			if(mode != MODE_SETTING) {
				for(int i = 0;i < block.size();i++) {
					Block bk =  block.get(i);
						if(bk.getStatus() >= 1) {
						// Type t comes from column t%9 and row t/9 of the sheet; type 20 takes
						// (108,148) to (162,222).
						Rect r = new Rect(hai_img_width*(bk.getType()%9), hai_img_height*(bk.getType()/9) , hai_img_width*(bk.getType()%9)+hai_img_width, hai_img_height*(bk.getType()/9)+hai_img_height );
							Paint p = new Paint();
							if(bk.getStatus() == 2) {
								bk.deleteAnim();
								p.setColor(Color.argb(bk.getAlpha(),255, 255, 255));	
							}
							canvas.drawBitmap(hai_image, r, bk.getDrawRect(), p);
							if(mode == MODE_GAME){
								// selectHai indexes free[], so it is compared through free[] with
								// the block index.
								if(selectHai >= 0 && i == free[selectHai]) {
									Paint p2 = new Paint();
									// The overlay alpha falls from 255 and climbs back: phase 60
									// gives 195 and 120 gives 249.
									if(selectColor < 64) {
										p2.setColor(Color.argb( 255-selectColor,255, 255, 255));
									}else p2.setColor(Color.argb(255-(126-selectColor),255, 255, 255));
									canvas.drawBitmap(select_hai_image, select_hai_rect, bk.getDrawRect(), p2);
								}else
								if(hintDraw && hint[hintDraw_num] >= 0 && hint[hintDraw_num+1] >= 0) {
									Paint p2 = new Paint();
									p2.setColor(Color.argb(100, 255, 255, 255));
									if(selectColor < 64) {
										p2.setColor(Color.argb(255-selectColor,255, 255, 255));
									}else p2.setColor(Color.argb(255-(126-selectColor),255, 255, 255));
									if(hint[hintDraw_num] == i) {
										canvas.drawBitmap(hint_hai_image, select_hai_rect, bk.getDrawRect(), p2);
									}else if(hint[hintDraw_num+1] == i) {
										canvas.drawBitmap(hint_hai_image, select_hai_rect, bk.getDrawRect(), p2);	
									}
								}
							}
					}
				}
			}
	    }
	    
	    private void drawTime() {
	    	canvas.drawBitmap(Timebar_image,TimebarSrcRect, TimebarRect, null);
	    	
	    	//秒チェック
	    	int time = (int)((nowTime - stTime)/1000);
	    	// Elapsed seconds stop at 5999, shown as 99:59.
	    	if(time >= 6000) time = 5999;
	    	// Each digit d is a 16-pixel cell at x = 16*d in the font strip and cell 10 is the
	    	// colon; 754 s gives 1, 2, colon, 3, 4, which reads 12:34.
	    	int sx = (time/600)*16;
			Rect[] rect = new Rect[5];

	    	rect[0] = new Rect(sx,0, sx + 16, 26);
	    	sx = ((time/60)%10)*16;
	    	rect[1] = new Rect(sx,0, sx + 16, 26);
	    	sx = 10*16;
	    	rect[2] = new Rect(sx,0, sx + 16, 26);
	    	sx = ((time%60)/10)*16;
	    	rect[3] = new Rect(sx,0, sx + 16, 26);
	    	sx = ((time%60)%10)*16;
	    	rect[4] = new Rect(sx,0, sx + 16, 26);
	    	
	    	for(int i = 0;i < 5;i++){
	    		canvas.drawBitmap(Time_image, rect[i], timeRect[i], null);
	    		// Best-time cells come from bestSrcRect, built when the stage started.
	    		canvas.drawBitmap(Time_image, bestSrcRect[i], bestRect[i], null);
	    	}
	    }
	    
	    private void drawButton() {
	    	canvas.drawBitmap(hint_image, hintSrcRect, hintRect, null);
			canvas.drawBitmap(undo_image, undoSrcRect, undoRect, null);
	    	canvas.drawBitmap(sound_image, soundSrcRect, soundRect, null);
	    }
	    //牌を選択させる
	    private int hitCheck(int x, int y) {

			// Returns a position in free[], not a block index: the first free block in list order
			// whose hit area holds the point. Only free blocks can be picked, and a hit vibrates.
			for(int i = 0;i < free_num ;i++) {
				if(free[i] >= 0) {
					Block bk = block.get(free[i]);
					if(bk.checkHit(x, y) == true) {			
			    		vib.vibrate(30);
						return i;
					}
				}
			}
					
			return -1;
	    }	    
	    
	    /**
	     * nowTime is set here and update stops refreshing it outside MODE_GAME, so the elapsed
	     * time stays fixed for MoveClear.
	     */
	    private void InitClear() {
			 ClearSize = 3;
	    	setClear(ClearSize);
			nowTime = System.currentTimeMillis();
			mode = MODE_GAME_CLEAR;
			SE_Play(5);		//効果音再生
	    }
	    
	    /**
	     * Scales the clear image by _size times size and centres it across and at design y 350.
	     */
	    private void setClear(float _size){
	    	float w = clear_image.getWidth();
		    w *= _size*size;
		    float h = clear_image.getHeight();
		    h *= _size*size;
		    float x = (getWidth()-w)/2;
		    float y = ((700*size)-h)/2;
		    ClearRect.set(x, y, x + w, y + h);
	    }
	    /**
	     * ClearSize falls by 0.2 per pass, and the drawn size stops at 1 after ten passes. When
	     * ClearSize passes -5 (about 40 passes) the elapsed time is compared with the record: not
	     * faster shows the buttons, faster stores and saves it and shows the record animation.
	     */
	    private void MoveClear() {
			ClearSize-=0.2f;
			float drawSize = ClearSize;
			//秒チェック
			int time = (int)((nowTime - stTime)/1000);
			if(time >= 6000) time = 5999;
			
			if(drawSize <= 1.0f) drawSize = 1.0f;

			if(ClearSize < -5.0f){
				if(BestTime[level][stage] <= time){
					mode = MODE_GAME_CLEAR_BUTTON;
			    	BestTimeFlag = false;
				}else{
					mode = MODE_GAME_NEW;
			    	BestTimeFlag = true;
					BestTime[level][stage] = (int)((nowTime - stTime)/1000);
					SaveData(folder[level]+"_"+stage+".txt",time);
			    	newRecordCount = 0;
			    	newRecordWaitCount = 0;
				}
			}
	    	setClear(drawSize);
	    	// Fades this stage's mask during the clear animation.
	    	maskAlpha[level][stage]-= 32;
	    }
	    
	    /**
	     * Retry deals new types onto the same layout without reading the stage file again and
	     * refreshes the best-time cells if a record exists; Back returns to the stage list.
	     */
	    private void GameEndMove(int x,int y) {
	    	if(RetryRect.contains(x, y)){
		    	// Cleared before the mode changes, so update() waits for the new deal.
		    	makeStageFlag = false;
		    	mode = MODE_SETTING;
		    	// Without a record the cells set at stage start stay in place.
		    	if(BestTime[level][stage] < 6000){
			    	int sx = (BestTime[level][stage]/600)*16;
			    	bestSrcRect[0] = new Rect(sx,0, sx + 16, 26);
			    	sx = ((BestTime[level][stage]/60)%10)*16;
			    	bestSrcRect[1] = new Rect(sx,0, sx + 16, 26);
			    	sx = 10*16;
			    	bestSrcRect[2] = new Rect(sx,0, sx + 16, 26);
			    	sx = ((BestTime[level][stage]%60)/10)*16;
			    	bestSrcRect[3] = new Rect(sx,0, sx + 16, 26);
			    	sx = ((BestTime[level][stage]%60)%10)*16;
			    	bestSrcRect[4] = new Rect(sx,0, sx + 16, 26);
		    	}
	    		makeStage();
	    	}
	    	if(BackRect.contains(x,y)){
	    		// Back returns to the stage list.
	    		GAME_MODE = GAME_SELECT;
	    		mode = SELECT_STAGE;
	    	}
	    	 
	    }
	    /**
	     * Both buttons were placed in surfaceCreated.
	     */
	    private void GameEndDraw() {
	    	canvas.drawBitmap(Retry_image, RetrySrcRect, RetryRect, null);
	    	canvas.drawBitmap(Back_image, BackSrcRect, BackRect, null);
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {	   
	    	
	    	// Only ACTION_DOWN is acted on, dispatched by screen.
	    	switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if(GAME_MODE == GAME_GAME)ACTION_DOWN(event);
						else if(GAME_MODE == GAME_SELECT)ACTION_DOWN_SELECT(event);
					break;
					default:
					break;
	
				}
			return super.onTouchEvent(event);
		}

	    /**
	     * Handles a play-screen tap by mode. A tap during READY returns to SETTING, and update
	     * moves back to READY on the next pass because the deal is still there.
	     */
	    private void ACTION_DOWN(MotionEvent event) {
			int x = (int)event.getX();
			int y = (int)event.getY();
				if(mode == MODE_READY) {
					mode = MODE_SETTING;					 
				}else if(mode == MODE_SETTING) {
					
				}else if(mode == MODE_GAME) {
					// Buttons are tested before blocks, so a block under a button cannot be
					// picked.
					if(hintRect.contains(x, y)) {
						//バイブレーション
						vib.vibrate(30);	
						SE_Play(3);
						Hint();
					}else if(undoRect.contains(x, y)) {
						vib.vibrate(30);	
						SE_Play(4);		//効果音再生
						Undo();
					}else if(soundRect.contains(x, y)) {
						vib.vibrate(30);
						 setSEFlag();
						 SE_Play(0);
					}else if(selectHai == -1) {//ハイが選択されてない
						
			    		selectHai = hitCheck(x, y);//座標とフリーリスト上の番号
			    		if(selectHai >= 0){

							SE_Play(0);		//効果音再生
						}
	
				    	// Restarts the blink for a new selection unless a hint is already using
				    	// it.
				    	if(hintDraw == false) {
				    		selectColor = 0;
				    	}
					} else {
						
						// A second tap on the selected block clears the selection, which also
						// skips the match test below. A different block of equal type deletes both
						// and pushes them on the undo stack; another type plays the miss sound and
						// keeps the selection.
						int hai = hitCheck(x, y);
						if(hai != -1 && selectHai == hai) {
							selectHai = -1;
							SE_Play(0);		//効果音再生
						}
						if(hai >= 0 && selectHai >= 0 &&free[hai] >= 0 && free[selectHai] >= 0 ) {
							if( block.get(free[hai]).getType() ==  block.get(free[selectHai]).getType()) {
								// The pair is pushed before the blocks are deleted, so Undo can
								// restore them.
								undoSetHai(free[hai],free[selectHai]);
								block.get(free[hai]).delete();
								block.get(free[selectHai]).delete();
				
								selectHai = -1;
			    			
								hai_num-=2;
								if(hai_num < 0)hai_num = 0;
			    		
								// RemakeBack rebuilds the free list, so free[] positions from
								// before this deletion are no longer valid.
								RemakeBack(); 
			    			
								hintDraw = false;
								SE_Play(1);		//効果音再生
							}else if(block.get(free[hai]).getType() !=  block.get(free[selectHai]).getType()){
								SE_Play(2);		//効果音再生
							}
						}
					}
				}else if(mode == MODE_GAME_CLEAR){//アニメーション中
				}else if(mode == MODE_GAME_CLEAR_BUTTON) {
			    	GameEndMove(x,y);				  
				}else if(mode == MODE_GAME_END) {
					// The tap is ignored until the fade has finished.
					if(failedAlpha == 255)mode = MODE_GAME_END_BUTTON;

				}else if(mode == MODE_GAME_END_BUTTON) {
			    	GameEndMove(x,y);
			    }else if(mode == MODE_GAME_NEW) {
			    	// Skips the record animation after 18 passes.
			    	if(newRecordWaitCount >=18) mode = MODE_GAME_CLEAR_BUTTON;
			}
	    }	 
	    
	    //GAME_SELECT
	    private void ACTION_DOWN_SELECT(MotionEvent event) {
			// A first tap on a row highlights it and a second tap confirms. In the picture step,
			// confirming opens the stage step with no stage highlighted; in the stage step, it
			// starts the game.
			int x = (int)event.getX();
			int y = (int)event.getY();
			if(mode == SELECT_GIRL){
				for(int i = 0;i < Girl.length;i++){
					if(GirlWakuRect[i].contains(x,y)){
						vib.vibrate(30);
				    	SE_Play(0);	
				    	if(select_girl != i){
				    		select_girl = i;
				    		
				    	}else{
				    		select_stage = -1;
				    		mode = SELECT_STAGE;
				    	}
						break;
					}
				}			
			}else if(mode == SELECT_STAGE){
				for(int i = 0;i < Girl.length;i++){
					if(GirlWakuRect[i].contains(x,y)){
						vib.vibrate(30);
				    	SE_Play(0);	
				    	if(select_stage != i){
					    	
				    		select_stage = i;
				    	}else{//スタート
					    	level = select_girl;
					    	stage = select_stage;	
					    	
						    // GAME_MODE changes only after setStage returns, so the render thread
						    // stays on the select branch while the block list is rebuilt.
						    setStage();
					    	GAME_MODE = GAME_GAME;
					    	mode = MODE_READY;
					    	
					    	// Builds the best-time cells once per start, as in drawTime; without a
					    	// record every digit uses cell 11 of the font strip (x = 176) and the
					    	// middle cell keeps the colon.
					    	if(BestTime[level][stage] < 6000){
						    	int sx = (BestTime[level][stage]/600)*16;
						    	bestSrcRect[0] = new Rect(sx,0, sx + 16, 26);
						    	sx = ((BestTime[level][stage]/60)%10)*16;
						    	bestSrcRect[1] = new Rect(sx,0, sx + 16, 26);
						    	sx = 10*16;
						    	bestSrcRect[2] = new Rect(sx,0, sx + 16, 26);
						    	sx = ((BestTime[level][stage]%60)/10)*16;
						    	bestSrcRect[3] = new Rect(sx,0, sx + 16, 26);
						    	sx = ((BestTime[level][stage]%60)%10)*16;
						    	bestSrcRect[4] = new Rect(sx,0, sx + 16, 26);
					    	}else{
						    	int sx = 176;
						    	bestSrcRect[0] = new Rect(sx,0, sx + 16, 26);
						    	bestSrcRect[1] = new Rect(sx,0, sx + 16, 26);
						    	sx = 10*16;
						    	bestSrcRect[2] = new Rect(sx,0, sx + 16, 26);
						    	sx = 176;
						    	bestSrcRect[3] = new Rect(sx,0, sx + 16, 26);
						    	bestSrcRect[4] = new Rect(sx,0, sx + 16, 26);
					    	}
				    	}
						break;
					}
				}
			}
	    }
	    
	    //ラジアンを度に変換
		public static float RadToDeg(double _rad) {
				// Result lies in [0, 360): -pi/2 gives -90, shifted to 270.
				float an = (float)((_rad*180.0)/Math.PI);
			    if(an < 0) an = an + 360;
			    return an;
		}

		//度をラジアンに変換
	    public static float DegToRad(float _deg) {
	    	return (float)((_deg*Math.PI)/180.0);
	    }
	    
	    /**
	     * Formats seconds as MM:SS, e.g. 754 gives "12:34"; 6000 or more gives "--:--".
	     */
	    public String SecToTime(int _time) {
	    	String st = "--:--";
			if(_time < 6000){
				int f10 = (_time/600);
				int f1 = ((_time/60)%10);
				int b10 = ((_time%60)/10);
				int b1 = ((_time%60)%10);
				st = "" + f10 + f1 + ":" + b10 + b1;
	    	}
			return st;
	    }
	    //乱数
	    private static int rand(int num) {
	    	// The unsigned shift clears the sign bit, so the result is in 0 to num-1.
	    	return ((rand.nextInt() >>> 1) % num);
	    }
	    
	    /**
	     * Pads with leading zeros to len, e.g. (7,3) gives "007"; longer strings are left as they
	     * are.
	     */
	    private static String num2str(int num, int len) {
	    	
	    	String str="" + num;
			while (str.length() < len) str = "0" + str;
	    
			return str;
	    }
	    public Bitmap res2bmp(Context context, int resID) {    
	    	return BitmapFactory.decodeResource(context.getResources(), resID);
	    }

	    /**
	     * Toggles sound, swaps the icon and stores the new setting.
	     */
	    private void setSEFlag() {
	    	seFlag = !seFlag;
			sound_image = null;
			if(seFlag) sound_image = BitmapFactory.decodeResource(
				getResources(), R.drawable.sound);
			else sound_image = BitmapFactory.decodeResource(
			getResources(), R.drawable.sound_off);
			SaveSEFlag();
	    }
	    
		/**
		 * _id must be below SE_TBL.length; plays at full volume on both channels, no loop, normal
		 * rate.
		 */
		public void SE_Play(int _id){
			if (seFlag==true && _id >= 0 && SE_ID[_id] != -1) {
				SE.play(SE_ID[_id], 1, 1, 0, 0, 1);
			}
		}
		/**
		 * Same guards as SE_Play, but without the seFlag check.
		 */
		public void SE_STOP(int _id){
			if ( _id >= 0 && SE_ID[_id] != -1) {
				SE.stop(SE_ID[_id]);
			}
		}

	    /**
	     * One SoundPool stream per effect; load ids go into SE_ID in table order.
	     */
	    public void soundSet(){

	    	// 効果音 ロード
	        int se_max = SE_TBL.length;
	        SE = new SoundPool(se_max, AudioManager.STREAM_MUSIC, 0);
	 
	        for(int i=0; i<se_max; i++) {
	            SE_ID[i] = SE.load(getContext() , SE_TBL[i], 1);
	        }
	    }
	    /**
	     * Releases the pool, marks every id -1, drops the bitmaps and stops any vibration.
	     */
	    public void soundRelease(){
	    	// 効果音
	        if(SE!=null){
	            
	            for(int i=0; i < SE_TBL.length; i++){
	                SE.stop(i);
	               SE_ID[i] = -1; 
	            }
	            SE.release();
	        }
	        releaseImage();
			vib.cancel();
	    
	    }
	    /**
	     * Builds a new pool and reloads every effect, undoing soundSuspend.
	     */
	    public void soundResume(){
	    	 // 効果音 ロード
	        int se_max = SE_TBL.length;
	        SE = new SoundPool(se_max, AudioManager.STREAM_MUSIC, 0);
	 
	        for(int i=0; i<se_max; i++) {
	            SE_ID[i] = SE.load(getContext() , SE_TBL[i], 1);
	        }
	    }
	    /**
	     * Releases the pool and sets pause_flag, so the next surfaceCreated only restarts the
	     * thread.
	     */
	    public void soundSuspend(){
	    	// 効果音
	        if(SE!=null){
	            
	            for(int i=0; i < SE_TBL.length; i++){
	                SE.stop(i);
	               SE_ID[i] = -1; 
	            }
	            SE.release();
	        }
	        pause_flag = true;
	    }

	    /**
	     * Writes the seconds as decimal text to the app files directory, overwriting; failures are
	     * ignored.
	     */
	    private void SaveData(String _stg,int  time){
	    	try{
				String path=GAME.getFilesDir()+"/"+_stg;
				String str = ""+time;
				data2file(str.getBytes(),path);
				
			}catch(Exception e){
				}
	    	}
	    
	    private void SaveSEFlag(){
	    	try{
				String path=GAME.getFilesDir()+"/"+"seflag.txt";
				// Stores 0 when sound is on and 1 when it is off.
				String str = ""+ (seFlag?0:1) ;
				data2file(str.getBytes(),path);
				
			}catch(Exception e){
				}
	    	}
	    
	    /**
	     * Returns 6000, the no-record value, when the file is missing or does not parse as an
	     * integer.
	     */
	    private int LoadData(String _stg){
	    	int i = 6000;
	    	try{
				//読込み
				String path=GAME.getFilesDir()+"/"+_stg;
				String str = new String(file2data(path));
				i = Integer.valueOf(str);

	    	}catch(Exception e){
	    		 
	    	}
	    	return i;
	    }

	    /**
	     * Overwrites the file; on failure closes the stream and rethrows.
	     */
	    private void data2file(byte[] w,String fileName)throws Exception{
			FileOutputStream fos=null;
			try{
			fos=new FileOutputStream(fileName);
			fos.write(w);
			fos.close();
			}catch(Exception e){
			if(fos!=null)fos.close();
			throw e;
			}
		}
	    
	    /**
	     * Reads the whole file in 1024-byte chunks until read returns zero or less.
	     */
	    private byte[] file2data(String fileName)throws Exception{
			byte[] w=new byte[1024];
			FileInputStream fin=null;
			ByteArrayOutputStream out=null;
			try{
			fin=new FileInputStream(fileName);
			out=new ByteArrayOutputStream();
			while(true){
			int size=fin.read(w);
			if(size<=0)break;
			out.write(w,0,size);
			}
			fin.close();
			out.close();
			return out.toByteArray();
			}catch(Exception e){
			try{if(fin!=null)fin.close();if(out!=null)out.close();}catch(Exception e2){}
			throw e;
			}	
		}
		
		/**
		 * Draws _st with its baseline at design point (_x, _y), scaled by size, outlined in
		 * _color2 by four 1-pixel offset copies, with _color1 on top.
		 */
		private void drawString(String _st,float _x,float _y, float _size,int _color1,int _color2){
	    	if(_st != null){
				Paint p= new Paint();
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.FILL);
		    	p.setTextSize(size*_size);
		    	p.setColor(_color2);
		    	float x = _x*size;
		    	float y = _y*size;
		    	canvas.drawText(_st,x-1,y,p);
		    	canvas.drawText(_st,x+1,y,p);
		    	canvas.drawText(_st,x,y-1,p);
		    	canvas.drawText(_st,x,y+1,p);
		    	p.setColor(_color1);
		    	canvas.drawText(_st,x,y,p);

	    	}
		}
		
		
/**
 * Same as drawString, but _x is the right edge of the text.
 */
private void drawStringR(String _st,float _x,float _y, float _size,int _color1,int _color2){
			 
		if(_st != null){
	    	Paint p= new Paint();
	    	p.setAntiAlias(true);
	    	p.setStyle(Paint.Style.FILL);
	    	p.setTextSize(size*_size);
	    	p.setColor(_color2);
		    float x = _x*size-(p.measureText(_st));
		    float y = _y*size;
		    
		    canvas.drawText(_st,x-1,y,p);
		    canvas.drawText(_st,x+1,y,p);
		    canvas.drawText(_st,x,y-1,p);
		    canvas.drawText(_st,x,y+1,p);
		    p.setColor(_color1);
		    canvas.drawText(_st,x,y,p);
	    	}
		}
/**
 * Same as drawString, but centred across the view.
 */
private void drawStringC(String _st,float _y, float _size,int _color1,int _color2){
	 
	if(_st != null){
    	Paint p= new Paint();
    	p.setAntiAlias(true);
    	p.setStyle(Paint.Style.FILL);
    	p.setTextSize(size*_size);
    	p.setColor(_color2);
    	float x = (getWidth()-(p.measureText(_st)))/2;
    	float y = _y*size;
    	canvas.drawText(_st,x-1,y,p);
    	canvas.drawText(_st,x+1,y,p);
    	canvas.drawText(_st,x,y-1,p);
    	canvas.drawText(_st,x,y+1,p);
    	p.setColor(_color1);
    	canvas.drawText(_st,x,y,p);
    	}
	}
	
		/**
		 * Back key handling. Returns true only in the picture step of the select screen; the stage
		 * step goes back to the picture step, and a running game goes back to the stage list, both
		 * returning false.
		 */
		public boolean onKeyDown() {
			
			if(GAME_MODE == GAME_SELECT){
				if(mode == SELECT_STAGE){
					mode =  SELECT_GIRL;
				}else if(mode == SELECT_GIRL){
			    	return true;
				}
			}else if(GAME_MODE == GAME_GAME){
	    		GAME_MODE = GAME_SELECT;
				mode =  SELECT_STAGE;
			}
			return false;
		}
}
