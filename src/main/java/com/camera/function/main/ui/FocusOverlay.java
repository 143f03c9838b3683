/*
 * Paints the camera preview's focus feedback and detected faces onto a canvas supplied by the
 * caller, reading the activity's preview controller state on each call. drawFocus draws a ring at
 * the touched point or at the centre once a focus run has a start time. After a successful focus
 * it may add a tap-to-shoot icon and publish that icon's bounds in static fields on
 * CameraPreviewActivity. A delayed task later broadcasts show_camera_exposure and zeroes those
 * bounds; reset, or a visible exposure view, cancels it. drawFocusAnimation plays a short ring
 * started by startAnimation, and drawFaces frames faces scoring 50 or more.
 */
package com.camera.function.main.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;
import com.camera.function.main.camera.CameraController;
import com.camera.function.main.glessential.CameraPreviewController;
import com.camera.s9.camera.R;

public final class FocusOverlay {
	public boolean enabled = false;
	
    // for rectangle drawing
    private final RectF faceRect = new RectF();
    /**
     * Covers the whole face_detection_rect bitmap once the constructor knows its size; drawFaces
     * uses it as the source rectangle.
     */
    private Rect srcRect = new Rect();
    
    public  CameraPreviewActivity activity;
    public Bitmap smileBitmap;
    private Bitmap faceRectBitmap;
    private Bitmap takePicBitmap;

	public SharedPreferences prefs;

    private long animStartTime;
    private boolean animating;
    /**
     * Shared by all the draw methods; each one that changes the style sets it back to FILL when
     * done.
     */
    public Paint paint;

    public long focusDuration = 10000;
    public long lastFocusTime = 0;
    /**
     * Created without a looper argument, so hideFocusTask runs on the looper of the thread that
     * built the overlay.
     */
    private Handler handler = new Handler();
    /**
     * Posted by drawFocus after a successful focus; it sends show_camera_exposure and zeroes the
     * tap-to-shoot bounds that drawFocus published.
     */
    private Runnable hideFocusTask = new Runnable() {

		@Override
		public void run() {
			
			LocalBroadcastManager.getInstance(
					CameraApplication.getInstance()).sendBroadcast(
							new Intent("show_camera_exposure")); 
			
			// 清除对焦拍照区域
			CameraPreviewActivity.focusShootLeft = 0;
			CameraPreviewActivity.focusShootTop = 0;
			CameraPreviewActivity.focusShootRight = 0;
			CameraPreviewActivity.focusShootBottom = 0;
		}
	};

    public FocusOverlay(CameraPreviewActivity activity) {
        this.activity = activity;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.smileBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_smile);
        this.faceRectBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.face_detection_rect);
        this.srcRect = new Rect(0, 0, faceRectBitmap.getWidth(), faceRectBitmap.getHeight());
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.takePicBitmap  =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_focus_take_pic);
	}

    /**
     * Starts the clock only when isFaceFocus is true and no run is active, so repeated calls
     * during a run do not restart it.
     */
    public final void startAnimation(boolean isFaceFocus) {
        if (isFaceFocus && !this.animating) {
            this.animating = true;
            this.animStartTime = System.currentTimeMillis();
        }
    }

    public final void resetAnimation() {
        this.animating = false;
        this.animStartTime = 0;
    }

    /** The centred ring runs while the camera focuses continuously. */
    public final void showContinuousFocus(boolean focusing) {
        if (focusing) {
            startAnimation(true);
        } else {
            resetAnimation();
        }
    }

    public final void reset() {
        resetAnimation();
        // removeCallbacks drops every pending post of hideFocusTask, so the published tap-to-shoot
        // bounds stay until the next hide.
        handler.removeCallbacks(hideFocusTask);
    }

    public final void drawFocus(Canvas canvas) {
        boolean cameraExposureDisplayed =
                this.activity.exposureView == null ? false : this.activity.exposureView.getVisibility() == View.VISIBLE;
        
		// While the exposure view is visible, pending hides are cancelled; a successful focus
		// later in this same call can post a new one.
		if (cameraExposureDisplayed) {
			handler.removeCallbacks(hideFocusTask);
		}
        
        CameraPreviewController preview = this.activity.preview;
        float scale = this.activity.getResources().getDisplayMetrics().density;
        
        // 对焦开始
		long duration = preview.focusStartTime == -1 ? -1 : System.currentTimeMillis() - preview.focusStartTime;
		
		if (!preview.previewState.focusCircleHidden && (preview.focusState == 0 || preview.isFocusSuccess() || preview.isFocusFailed()) && duration > 0) {
			float start_radius = (float) (40 * scale + 0.5f); // convert dps to pixels
			float end_radius = (float) (45 * scale + 0.5f); // convert dps to pixels
			
			if (duration > 0) {
				// The radius shrinks as alpha grows. At density 1, start_radius is 40.5 and
				// end_radius 45.5: at 0 ms the radius is 45.5, at 250 ms alpha doubles to 1 and
				// the radius is 40.5, and from 500 ms on alpha is 2 and the radius stays at 35.5.
				float alpha = duration / 500.0f;
				alpha = alpha > 1.0f ? 1.0f : alpha;
				alpha *= 2;
				start_radius = alpha * start_radius + (1 - alpha) * end_radius;
			}
			
			if (preview.isFocusSuccess()) {
				this.paint.setColor(this.activity.getResources().getColor(R.color.color_focus_success));
			}
			else if (preview.isFocusFailed()) {
				this.paint.setColor(this.activity.getResources().getColor(R.color.color_focus_failed));
			}
			else {
				this.paint.setColor(Color.WHITE);
			}

			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(2.0f);
			
			int cx, cy;
			// The ring centres on the touched point when a focus area is set, and on the canvas
			// centre otherwise.
			if (preview.hasFocusArea) { // focus area has been set
				cx = preview.focusX;
				cy = preview.focusY;
			} else {
				cx = canvas.getWidth() / 2;
				cy = canvas.getHeight() / 2;
			}
			canvas.save();
	        // The clip is the circle's bounding box plus 10 px, the same box later published as
	        // the tap-to-shoot area.
	        canvas.clipRect(cx - start_radius - 10, cy - start_radius - 10, cx + start_radius + 10, cy + start_radius + 10);
	        canvas.drawCircle((float)cx, (float)cy, start_radius, this.paint);
	        canvas.restore();
			
	        if (preview.isFocusSuccess()&&!CameraPreviewActivity.isFocusShootDisabled()) {
	    		// The icon sits inside the ring, inset 20 dp on each side. At density 2 after 500
	    		// ms, the radius is 2*80.5-90.5 = 70.5 px and the inset 40 px, giving a 61 px
	    		// square icon, while the tap area spans cx±80.5.
	    		int padding = SizeUtils.dp2px(20.0f);
	            
	    		// The default is true, so focus-shoot stays on unless the preference has been
	    		// turned off.
	    		if (prefs.getBoolean("preference_photo_focus_shoot", true)) {
	    			    canvas.drawBitmap(this.takePicBitmap, null, new RectF(cx - start_radius + padding, cy - start_radius + padding, cx + start_radius - padding, cy + start_radius - padding), this.paint);
	    				CameraPreviewActivity.focusShootLeft = cx - start_radius - 10;
	    				CameraPreviewActivity.focusShootTop = cy - start_radius - 10;
	    				CameraPreviewActivity.focusShootRight = cx + start_radius + 10;
	    				CameraPreviewActivity.focusShootBottom = cy + start_radius + 10;
	    		}
	    	}
	     
			
			this.paint.setStyle(Paint.Style.FILL);
			
			if (preview.isFocusSuccess()) {
		        long delayTime;
		        // The hide waits 3.1 s while the tap-to-shoot icon can be shown and 1.1 s
		        // otherwise.
		        if (prefs.getBoolean("preference_photo_focus_shoot", true)&&!CameraPreviewActivity.isFocusShootDisabled()) {
		        	delayTime = 3100L;
		        } else {
		        	delayTime = 1100L;
		        }
		        
				// Posted on every draw in which focus has succeeded, so several copies can be
				// pending; the earliest fires delayTime after the first such draw unless
				// cancelled.
				handler.postDelayed(hideFocusTask, delayTime);
			}
		}
    }

    public final void drawFocusAnimation(Canvas canvas) {
    	// Nothing is drawn while the activity hides or pauses the animation, but the clock keeps
    	// running; a run that expires meanwhile is ended by the first visible draw after it.
    	if (!this.activity.isFocusAnimationHidden() && !this.activity.isFocusAnimationPaused()) {
    		CameraController camera = this.activity.preview.cameraController;
            float scale = this.activity.getResources().getDisplayMetrics().density;

            if (camera != null && this.animating) {
                long timeMillis = System.currentTimeMillis() - this.animStartTime;
                int radii_hold_time_ms = 500;
                int radii_time_ms = 200;
                // A run lasts 700 ms: white for the first 500 ms and the success colour for the
                // last 200; the first frame after that turns animating off.
                if (timeMillis <= (long) (radii_hold_time_ms + radii_time_ms)) {
                    float cx = canvas.getWidth() / 2.0f;
                    float cy = canvas.getHeight() / 2.0f;
                    float start_radius = (float) (40 * scale + 0.5f); // convert dps to pixels
                    float end_radius = (float) (45 * scale + 0.5f); // convert dps to pixels
                    float frac = timeMillis / (float) radii_hold_time_ms;
                    frac = frac > 1.0f ? 1.0f : frac;
                    frac *= 2;
                    // Uses the same curve as drawFocus: at density 1 the radius is 45.5 px at 0
                    // ms, 40.5 at 250 ms and 35.5 from 500 ms on.
                    float radius = frac * start_radius + (1 - frac) * end_radius;
                    int col;
                    if (timeMillis <= radii_hold_time_ms) {
                        col = Color.WHITE;
                    } else {
                    	col = this.activity.getResources().getColor(R.color.color_focus_success);
                    }
                    this.paint.setColor(col);
                    this.paint.setStrokeWidth(2.0f);
                    this.paint.setStyle(Paint.Style.STROKE);
                    
                    canvas.save();
                    canvas.clipRect(cx - radius - 10, cy - radius - 10, cx + radius + 10, cy + radius + 10);
                    canvas.drawCircle(cx, cy, radius, this.paint);
                    canvas.restore();
                    this.paint.setStyle(Paint.Style.FILL);
                    
                } else {
                    this.animating = false;
                }
            }
        }
    }

    public final void drawFaces(Canvas canvas) {
        CameraPreviewController preview = this.activity.preview;
        // Faces come from a static field on CameraPreviewController, not from this preview
        // instance.
        CameraController.FaceBox[] camera_faceList = CameraPreviewController.faces;
        if (camera_faceList != null && !this.activity.faceDrawingDisabled) {
            this.paint.setColor(this.activity.getResources().getColor(R.color.primary_color));
            this.paint.setStyle(Paint.Style.STROKE);
            for (CameraController.FaceBox camera_face : camera_faceList) {
                // An exception for one face is ignored and the loop moves on to the next face.
                try {

                    if (camera_face.score >= 50)// 置信度不低于50才绘制
                    {

                        this.faceRect.set(camera_face.rect);
                        // touchMatrix is refreshed before each face and maps the face rectangle
                        // into the canvas space used for drawing.
                        preview.updateTouchMatrix();
                        preview.touchMatrix.mapRect(this.faceRect);
                        canvas.save();
                        // The clip keeps the frame bitmap inside the mapped face box.
                        canvas.clipRect(faceRect);
                        canvas.drawBitmap(faceRectBitmap, srcRect, faceRect, paint);
                        canvas.restore();
                    }
                } catch (Exception e) {
                }
            }
            this.paint.setStyle(Paint.Style.FILL);
        }
    }
}
