/*
 * Shows a photo from a BGPhotoItem inside a randomly chosen speech-bubble frame, centred above the
 * control's bounds. buildContent decodes the photo, places the frame and the photo in a container,
 * sizes everything from the frame image and starts a ten-second timer that calls hide. Clicking
 * the container opens the main menu carrying the photo item. hide stops the timer and closes the
 * output stream the constructor opened.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import app.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.FileUtils;
import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.photo.BGPhotoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//펫이 찍은 사진을 풍선 모양으로 보여주는 View
public class PhotoBalloonView extends DecoViewBase {
	
	FrameLayout container;
	ImageView frameView;	// 풍선 모양
	ImageView photoView;	// 사진 Bitmap
	
	BGPhotoItem photoItem;
	
	Point viewSize;
	FileOutputStream balloonStream;
	
	DelayedCommand hideTimer;
	
	public PhotoBalloonView(Context context, boolean isBackground, DecoControl control, BGPhotoItem photoItem) throws IOException {
		super(context, isBackground, control);
		
		this.photoItem = photoItem;
		String filename = Environment.getExternalStorageDirectory() + "/HelloPet/PhotoBalloon.dat";
		// Throws IOException when the file under external storage cannot be opened for writing, so
		// the view is never created in that case.
		balloonStream = new FileOutputStream(filename);
	}
	
	void startHideTimer() {
		hideTimer = new DelayedCommand(10000);
		hideTimer.setOnCommandResult(new Command.CommandListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				// The field is cleared before hide, so cancelHideTimer inside hide finds nothing
				// to cancel.
				hideTimer = null;
				PhotoBalloonView.this.hide();
			}
		});
		hideTimer.execute();
	}
	
	void cancelHideTimer() {
		if(hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}
	}

	@Override
	protected boolean buildContent() {
		Bitmap bmp = BitmapUtils.decodeBitmapFromUri(getContext(), Uri.fromFile(new File(photoItem.imagePath)),
				DisplayUtils.PixelFromDP(100));
		// An undecodable image ends the build with false before any child view is added.
		if(bmp == null)
			return false;
		
		container = new FrameLayout(getContext());
		addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openMainMenu();
			}
		});
		
		frameView = new ImageView(getContext());
		container.addView(frameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		frameView.setImageResource(getRandomPhotoFrameResId());
		
		// Measured while the container holds only the frame, so the bubble image alone sets
		// viewSize.
		viewSize = DisplayUtils.getViewSize(container);
		
		photoView = new ImageView(getContext());
		photoView.setImageBitmap(bmp);
		photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		int marginLeft = DisplayUtils.PixelFromDP(2), marginTop = DisplayUtils.PixelFromDP(2), marginRight = DisplayUtils.PixelFromDP(2), marginBottom = DisplayUtils.PixelFromDP(7);
		// The photo sits inside the frame with 2dp margins on three sides and 7dp at the bottom;
		// for example, a 200×220 px frame with margins of 4 px and 14 px gives a 192×202 px photo.
		FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(viewSize.x - marginLeft - marginRight, viewSize.y - marginTop - marginBottom);
		lparam.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		// Index 0 places the photo beneath the frame image, so the frame is drawn over the photo's
		// edges.
		container.addView(photoView, 0, lparam);
		
		startHideTimer();
		return true;
	}
	
	@Override
	public Rect calcDecoViewBounds(int petViewWidth, int petViewHeight) {
		Rect controlBounds = control.getDecoControlBounds();
		// Centres the view on the control and puts its bottom edge on the control's top; for
		// example, centerX 300, top 500 and a 200×220 view give (200, 280, 400, 500). viewSize
		// comes from buildContent, which must have run first.
		int left = controlBounds.centerX() - viewSize.x/2;
		int top = controlBounds.top - viewSize.y;
		bounds.set(left, top, left + viewSize.x, top + viewSize.y);
		return bounds;
	}
	
	@Override
	public View getContentView() {
		return container;
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.PhotoBalloon;
	}
	
	int getRandomPhotoFrameResId() {
		// Values 0 through 19 each pick one of twenty frames; any other value leaves resId at 0.
		int resId = 0, random = AppUtils.getRandomInt(20); 
		switch(random) {
		case 0: resId = R.drawable.photo_speechbubble_1; break;
		case 1: resId = R.drawable.photo_speechbubble_2; break;
		case 2: resId = R.drawable.photo_speechbubble_3; break;
		case 3: resId = R.drawable.photo_speechbubble_4; break;
		case 4: resId = R.drawable.photo_speechbubble_5; break;
		case 5: resId = R.drawable.photo_speechbubble_6; break;
		case 6: resId = R.drawable.photo_speechbubble_7; break;
		case 7: resId = R.drawable.photo_speechbubble_8; break;
		case 8: resId = R.drawable.photo_speechbubble_9; break;
		case 9: resId = R.drawable.photo_speechbubble_10; break;
		case 10: resId = R.drawable.photo_speechbubble_11; break;
		case 11: resId = R.drawable.photo_speechbubble_12; break;
		case 12: resId = R.drawable.photo_speechbubble_13; break;
		case 13: resId = R.drawable.photo_speechbubble_14; break;
		case 14: resId = R.drawable.photo_speechbubble_15; break;
		case 15: resId = R.drawable.photo_speechbubble_16; break;
		case 16: resId = R.drawable.photo_speechbubble_17; break;
		case 17: resId = R.drawable.photo_speechbubble_18; break;
		case 18: resId = R.drawable.photo_speechbubble_19; break;
		case 19: resId = R.drawable.photo_speechbubble_20; break;
		}
		return resId;
	}

	@Override
	public void hide() {
		super.hide();
		
		cancelHideTimer();
		FileUtils.safeCloseOutputStream(balloonStream);
	}
	
	@Override
	public boolean isTouchable() {
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces the size taken from the frame image, whatever the measure specs ask for.
		setMeasuredDimension(viewSize.x, viewSize.y);
	}

	void openMainMenu() {
		Intent intent = MainActivity.getMainMenuIntent(getContext(), "");
		// The photo item travels as the "albumItem" extra of the main menu intent.
		intent.putExtra("albumItem", photoItem);
		getContext().startActivity(intent);
	}
}
