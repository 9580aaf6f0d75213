/*
 * Shows an image produced by the host activity's makeRDS from one of two sources: a bundled
 * drawable, or the user's drawing over an optional imported photo. onDraw notices a size change,
 * stores it and calls ChangeImage, which renders the source into imagesrc, picks a reduction
 * factor in getCanvasrasio, has makeRDS fill a reduced pixel array, stores that as image and
 * invalidates. The next onDraw stretches image over the view and adds eye marks and a thumbnail of
 * the source. Scribble mode bypasses this and draws the lines directly. MakeDrawImage and
 * MakeRDSImage return full-size bitmaps of those same two views.
 */
package jp.mellevio.steroidrds;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.InputStream;

public class ImageView extends View {
	/**
	 * Host activity cast from the constructor's context, so the view must be created with a
	 * steroidrds instance; its fields drive every rendering choice here.
	 */
	private steroidrds app;
	private Resources r;
	/**
	 * image is the reduced makeRDS output, stretched to the view when drawn; imagesrc is the
	 * full-size source fed to makeRDS and also shown as the thumbnail.
	 */
	private Bitmap image;
	private Bitmap imagesrc;

	/**
	 * mRasio and the reduced sizes are set together by getCanvasrasio; mWidth and mHeight hold the
	 * last recorded canvas size.
	 */
	private int mRasio;
	private int mReducedWidth;
	private int mReducedHeight;
	private int mWidth;
	private int mHeight;
	/**
	 * Cached imported photo, decoded once and reloaded only when app.bfile is set.
	 */
	private Bitmap importbmp=null;
	 /**
	  * Static buffer refreshed before the makeRDS call in ChangeImage and read only for the debug
	  * log.
	  */
	 private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();


	public ImageView(final Context context) {
		super(context);

		setBackgroundColor(Color.WHITE);
		app = (steroidrds) context;
		r=context.getResources();
	}

	public int getCanvasheight() {
		return mHeight;
	}

	public int getCanvaswidth() {
		return mWidth;
	}

	public int getCanvasrasio() {
		// Picks the largest integer factor that keeps the working size at or above 800x480. E.g.
		// 1920x1080 gives min(2, 2) = 2 and a 960x540 working size, while 720x1280 gives min(0, 2)
		// = 0, raised to 1.
		mRasio = Math.min(mWidth / 800, mHeight / 480);
		if (mRasio < 1) {
			mRasio = 1;
		}
		mReducedWidth = mWidth / mRasio;
		mReducedHeight = mHeight / mRasio;
		return mRasio;
	}

	public void ChangeImage() {
		int [] input_RGB;
		int [] output_RGB;
		int imagewidth;
		int imageheight;
		Canvas c ;

		// The aspect math below divides by mHeight and mWidth, which stay zero until onDraw or
		// DrawSconCanvas records a canvas size.
		if (mWidth == 0 || mHeight == 0) {
			return;
		}

		//手書きモードの場合
		if (app.bScribble) {
			// In scribble mode onDraw draws the lines itself, so only a redraw is needed.
			invalidate();
			return;
		}

		//スペースミッション画像の場合
		if (app.nObjcur < 0) {
			// A negative object index selects the drawing-based source instead of a drawable.
			DrawScRDS();
			return;
		}

		//表示するオブジェクトのサイズを取得
		final Bitmap d=BitmapFactory.decodeResource(r, app.nObj[app.nObjcur]);
		final int dw=d.getWidth();
		final int dh=d.getHeight();


		//最小幅および高さをもつ画像をキャンバスに作成
		if (mWidth*100/mHeight>dw*100/dh) {
		     imagewidth=mWidth*dh/mHeight;
		     imageheight=dh;
		 } else {
		     imagewidth=dw;
		     imageheight=mHeight*dw/mWidth;
		 }
		imagesrc=Bitmap.createBitmap(imagewidth,imageheight,Bitmap.Config.ARGB_8888);
		c=new Canvas(imagesrc);
		c.drawColor(Color.BLACK);
		c.drawBitmap(d, new Rect(0,0,dw,dh),new Rect((imagewidth-dw)/2,(imageheight-dh)/2,(imagewidth-dw)/2+dw,(imageheight-dh)/2+dh),null);


		input_RGB = new int[imagewidth*imageheight];
		imagesrc.getPixels(input_RGB, 0, imagewidth,0,0, imagewidth, imageheight);
		getCanvasrasio();
		//出力画像の生成
		image = null;
		output_RGB= new int[mReducedWidth*mReducedHeight];

		((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(sMemoryInfo);
		Log.d("debug", "availMem003 " + sMemoryInfo.availMem );
		// output_RGB must hold mReducedWidth*mReducedHeight pixels, so getCanvasrasio has to run
		// before this.
		app.makeRDS(input_RGB,output_RGB,imagewidth,imageheight,mReducedWidth,mReducedHeight,app.nFilcur,app.nStbase,app.nDepth,app.nPara);
		// RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
		image= Bitmap.createBitmap(mReducedWidth,mReducedHeight,Bitmap.Config.RGB_565);
		image.setPixels(output_RGB,0,mReducedWidth,0,0, mReducedWidth, mReducedHeight);
		// Requests collection of the large pixel arrays and bitmaps dropped above.
		System.gc();
		invalidate();
	}

	private void DrawSconCanvas(final Canvas c) {
			// Records the canvas size as a side effect, so after drawing straight onto the view in
			// scribble mode, onDraw's size check later treats that size as already handled.
			mWidth=c.getWidth();
			mHeight=c.getHeight();

			c.drawColor(Color.BLACK);

			if(app.dpfile!=null) {
				if (importbmp==null||app.bfile) {
					importbmp=string2bmp(app.dpfile);
					app.bfile=false;
				}
				if (importbmp!=null) {
					final int importbmpwidth=importbmp.getWidth();
					final int importbmpheight=importbmp.getHeight();
					final Rect src1=new Rect(0,0,importbmpwidth,importbmpheight);
					// Centres the photo at its own size; string2bmp has already scaled it to fit
					// the view.
					final Rect dst1=new Rect((mWidth-importbmpwidth)/2,(mHeight-importbmpheight)/2,(mWidth-importbmpwidth)/2+importbmpwidth,(mHeight-importbmpheight)/2+importbmpheight);
					c.drawBitmap(importbmp, src1, dst1, null);
				}
			} else {
				importbmp=null;
			}

			final Paint paint = new Paint();
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setAntiAlias(true);
			final int n = app.lines.size();
			for (int i = 0; i < n; i++) {
				// Stroke widths are stored as a percentage of the canvas height, so lines scale
				// with the view.
				paint.setStrokeWidth(mHeight*app.stroke.elementAt(i)/100);
				paint.setColor(app.colors.elementAt(i));
				final Rect r = app.lines.elementAt(i);
				// Only segments whose right and bottom coordinates are both positive are drawn.
				if (r.right > 0 && r.bottom > 0) {
			    	c.drawLine(r.left, r.top, r.right, r.bottom, paint);
			    }
			}
	}

	public void DrawScRDS() {
		int [] input_RGB;
		int [] output_RGB;
		Canvas c ;

		if (mWidth == 0 || mHeight == 0) {
			return;
		}
		if (mWidth != 0 && mHeight != 0) {
			// The source here is the view-sized drawing itself, so no aspect padding is needed
			// before makeRDS.
			imagesrc=Bitmap.createBitmap(mWidth, mHeight,Bitmap.Config.ARGB_8888);
		    c=new Canvas(imagesrc);
			DrawSconCanvas(c);
			final int dw=imagesrc.getWidth();
			final int dh=imagesrc.getHeight();
			input_RGB = new int[dw*dh];
			imagesrc.getPixels(input_RGB, 0, dw,0,0, dw, dh);
			getCanvasrasio();
			//出力画像の生成
			output_RGB= new int[mReducedHeight * mReducedWidth];
			app.makeRDS(input_RGB,output_RGB,dw,dh,mReducedWidth,mReducedHeight,app.nFilcur,app.nStbase,app.nDepth,app.nPara);
			image = Bitmap.createBitmap(mReducedWidth, mReducedHeight,Bitmap.Config.RGB_565);
			image.setPixels(output_RGB, 0, mReducedWidth, 0, 0, mReducedWidth, mReducedHeight);
			System.gc();
			invalidate();
		}
	}

	/**
	 * Full-size bitmap of the drawing layer alone, without makeRDS; null until a size is known.
	 */
	public Bitmap MakeDrawImage() {
		final Bitmap finalimage;
		Canvas c ;

		if (mWidth == 0 || mHeight == 0) {
			return null;
		}
		finalimage = Bitmap.createBitmap(mWidth, mHeight,Bitmap.Config.ARGB_8888);
	    c = new Canvas(finalimage);
		DrawSconCanvas(c);
		return finalimage;
	}

	/**
	 * The current makeRDS result stretched to the view with the eye marks, as onDraw draws it but
	 * without the thumbnail; null before a size is known or before image exists.
	 */
	public Bitmap MakeRDSImage() {
		final Bitmap finalimage;
		Canvas c ;

		if (mWidth == 0 || mHeight == 0) {
			return null;
		}

		finalimage = Bitmap.createBitmap(mWidth, mHeight,Bitmap.Config.ARGB_8888);
	    c = new Canvas(finalimage);


		if (image == null) return null;

		final int dw=image.getWidth();
		final int dh=image.getHeight();
		final Rect src1=new Rect(0,0,dw,dh);
		final Rect dst1=new Rect(0,0,mWidth,mHeight);
		c.drawBitmap(image,src1 , dst1, null);
		//プレビュー用のアイマークの作成
		if (app.beyemark) {
			// The eye marks scale with height. With mHeight 960, y = 20, so each white oval is
			// 80x40 starting 20 from the top, with a 40x40 inner dot offset by 20. nsep multiplies
			// nStbase by mRasio, the factor by which image is roughly enlarged when stretched to
			// the view.
			final int y=mHeight/48;
			final int x=y*4;
			final int nsep=mRasio * app.nStbase;
			final Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			c.drawOval(new RectF((mWidth-nsep)/2,y,(mWidth-nsep)/2+x,3*y), paint);
			c.drawOval(new RectF((mWidth+nsep)/2,y,(mWidth+nsep)/2+x,3*y), paint);
			// The inner dot is black when nPara is 0 and grey otherwise.
			if (app.nPara==0) {
				paint.setColor(Color.BLACK);
			} else {
				paint.setColor(Color.rgb(128, 128, 128));
			}
			c.drawOval(new RectF((mWidth-nsep)/2+y,y,(mWidth-nsep)/2+3*y,3*y), paint);
			c.drawOval(new RectF((mWidth+nsep)/2+y,y,(mWidth+nsep)/2+3*y,3*y), paint);

		}
		return finalimage;

	}

	@Override
	protected void onDraw(final Canvas c) {

		if (app.bScribble) {
			DrawSconCanvas(c);
			return;
		}
		// On a size change this frame draws nothing; ChangeImage rebuilds image and calls
		// invalidate, so the next pass draws it.
		if (mWidth != c.getWidth() ||  mHeight != c.getHeight()) {
			mWidth = c.getWidth();
			mHeight = c.getHeight();
			ChangeImage();
			return;
		}
		if (image == null) return;

		final int dw=image.getWidth();
		final int dh=image.getHeight();
		final Rect src1=new Rect(0,0,dw,dh);
		final Rect dst1=new Rect(0,0,mWidth,mHeight);
		c.drawBitmap(image,src1 , dst1, null);


		//プレビュー用のアイマークの作成
		if (app.beyemark) {
			// Same eye-mark geometry as in MakeRDSImage.
			final int y=mHeight/48;
			final int x=y*4;
			final int nsep=mRasio * app.nStbase;
			final Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			c.drawOval(new RectF((mWidth-nsep)/2,y,(mWidth-nsep)/2+x,3*y), paint);
			c.drawOval(new RectF((mWidth+nsep)/2,y,(mWidth+nsep)/2+x,3*y), paint);
			if (app.nPara==0) {
				paint.setColor(Color.BLACK);
			} else {
				paint.setColor(Color.rgb(128, 128, 128));
			}
			c.drawOval(new RectF((mWidth-nsep)/2+y,y,(mWidth-nsep)/2+3*y,3*y), paint);
			c.drawOval(new RectF((mWidth+nsep)/2+y,y,(mWidth+nsep)/2+3*y,3*y), paint);

		}

		//サムネイルの作成
		if (app.bshowobj&&imagesrc!=null) {
			int thumbwidth;
			int thumbheight;
			final int imwidth = imagesrc.getWidth();
			final int imheight = imagesrc.getHeight();
			// Landscape sources get a width of a quarter of the view height, others a height of a
			// fifth. E.g. a 711x400 source in a 1080-high view becomes 270x151 at the top-left
			// corner.
			if (imwidth>imheight) {
				thumbwidth = mHeight/4;
				thumbheight = thumbwidth * imheight / imwidth;
			} else {
				thumbheight = mHeight/5;
				thumbwidth = thumbheight * imwidth / imheight;
			}
			final Rect srcsrc=new Rect(0,0,imwidth,imheight);
			final Rect dstsrc=new Rect(0,0,thumbwidth,thumbheight);
			c.drawBitmap(imagesrc, srcsrc, dstsrc, null);
		}
	}

	/**
	 * Opens the file as a file Uri through the ContentResolver, decodes it downsampled and then
	 * scales it to fit the view; any exception yields null after closing the stream.
	 */
	private Bitmap string2bmp(final String photoPath) {
        final ContentResolver cr = app.getContentResolver();
        // The pixel budget is four times the view area, capped at 800,000.
        final int areaSize = mWidth * mHeight*4;
        final int MAX_AREA_SIZE = 800*1000;
        final int maxSize = Math.min(areaSize, MAX_AREA_SIZE);

        final Uri photoUri = Uri.fromFile(new File(photoPath));
        InputStream is = null;
        try {
             // IN_SAMPLE_SIZEの算出
        	//まずはJustDecodeで読み込んで大まかなサイズを決める
             final BitmapFactory.Options options = new BitmapFactory.Options();
             options.inJustDecodeBounds = true;

             is = cr.openInputStream(photoUri);
             BitmapFactory.decodeStream(is, null, options);
             is.close();

             int sampleSize = 1;
             if (options.outWidth * options.outHeight > maxSize) {
                 // E.g. a 4000x3000 photo against the 800,000 cap: sqrt(15) = 3.87, truncated to
                 // 3, plus 1 gives 4.
                 sampleSize = (int) Math.sqrt((double) (options.outWidth * options.outHeight) / maxSize);
                 sampleSize += 1;
             }
             // Values between powers of two are raised to the next one, up to 32; 4, 8, 16 and
             // values of 32 or more stay as they are.
             if (sampleSize==3){
                 sampleSize=4;
             }else if (sampleSize>4 && sampleSize<8) {
                 sampleSize=8;
             }else if (sampleSize>8 && sampleSize<16) {
                 sampleSize=16;
             }else if (sampleSize>16 && sampleSize<32) {
                 sampleSize=32;
             }
             options.inJustDecodeBounds = false;
             options.inSampleSize = sampleSize;

             is = cr.openInputStream(photoUri);
             final Bitmap tmpBitmap = BitmapFactory.decodeStream(is, null, options);
             is.close();
             if (tmpBitmap == null) {
                 return null;
             }

             final int orgWidth = tmpBitmap.getWidth();
             final int orgHeight = tmpBitmap.getHeight();

             //選択範囲に収まるように拡大縮小
             final float scale = getFitScale(mWidth,
                     mHeight,
                     orgWidth,
                     orgHeight);
             final Matrix mat = new Matrix();
             mat.postScale(scale, scale);

             // Scaling after the decode makes the final size depend on the view rather than on the
             // coarse sample size.
             return Bitmap.createBitmap(tmpBitmap, 0, 0, orgWidth, orgHeight, mat, true);

         } catch (final Exception e) {
             if (is != null) {
                 try {
                     is.close();
                 } catch (final Exception e2) {
                 }
             }
             return null;
         }
	}

    // 表示範囲に画像を収めることができる拡大縮小率を計算
    public static float getFitScale(final int dw, final int dh, final int bw, final int bh) {
        // When display and bitmap are both portrait, or both landscape-or-square, it fits one axis
        // and switches to the other if the first overflows. E.g. a 1920x1080 display and a
        // 1000x500 bitmap: 1920/1000 = 1.92, and 1.92*500 = 960 fits within 1080, so the result is
        // 1.92.
        float ratioH = 0;
        float ratioW = 0;
        if ( dw < dh ) {
            if ( bw < bh ) {
                ratioH = (float) dh / bh;
                if ((ratioH * bw) > dw) {
                    ratioH = (float) dw / bw;
                }
                return ratioH;
            } else {
                // When the shapes differ, the scale comes from the display's shorter side alone.
                ratioW = (float) dw / bw;
                return ratioW;
            }
        } else {
            if ( bw < bh ) {
                ratioH = (float) dh / bh;
                return ratioH;
            } else {
                ratioW = (float) dw / bw;
                if ((ratioW * bh) > dh) {
                    ratioW = (float) dh / bh;
                }
                return ratioW;
            }
        }
    }


}
