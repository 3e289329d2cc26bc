/*
 * Lays out a balloon's contents as rows of text and images: a vertical container holds horizontal
 * line layouts. addText and addImage append to the current line and call newLine once the measured
 * width would pass maxWidth. parsePetBalloonText walks a string, adding plain runs as text. Each
 * [tag] becomes a drawable named e_<tag>, a contact photo for keys ending in _photo, or the
 * decoder's text, which is parsed again if it holds more tags. The width, height and line counters
 * are shared state updated on every append.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.DisplayUtils;
import app.util.StringUtil;

import com.qualavik.mylittlepet.facedeco.Contact;
import com.qualavik.mylittlepet.facedeco.ContactCommand;
import com.qualavik.mylittlepet.ui.common.CustomFontTextView;

public class PetBalloonView extends FrameLayout {

	/**
	 * Supplies replacement text for a tag key that matches no drawable and no photo; the result
	 * may itself contain [tags].
	 */
	public static interface BalloonTagDecoder {
		String decodeBalloonTag(String key);
	}
	
	LinearLayout lineContainer;
	LinearLayout currentLine;
	/**
	 * Sum of closed line heights plus the spacing between them, added each time newLine closes a
	 * line.
	 */
	int totalHeight;
	int maxLineWidth;
	int currentLineWidth;
	int lineSpacing;
	int balloonMargin;
	int maxWidth;	// pixel unit
	float textSize = 12.0f;
	int currentLineHeight;
	int minHeight;	
	
	boolean centered = false;
	Paint paint = new Paint();
	Rect textBounds = new Rect();
	int maxWidthMargin = 2;				// 맨끝글자가 border 에 너무 가깝게 붙지 않도록 여백을 준다 
	int textColor = 0xff000000;

	public PetBalloonView(Context context) {
		super(context);
		maxWidth = DisplayUtils.PixelFromDP(85);
		init(context);
	}
	public PetBalloonView(Context context, boolean centered) {
		super(context);
		this.centered = centered;
		maxWidth = DisplayUtils.PixelFromDP(85);
		init(context);
	}
	public PetBalloonView(Context context, boolean centered, int maxWidth) {
		super(context);
		this.centered = centered;
		this.maxWidth = maxWidth;
		init(context);
	}
	public PetBalloonView(Context context, boolean centered, int maxWidth, float textSize, int textColor) {
		super(context);
		this.centered = centered;
		this.maxWidth = maxWidth;
		this.textSize = textSize;
		this.textColor = textColor;
		init(context);
	}
	
	/**
	 * Text size is given in sp, the same unit init uses to size the measuring paint.
	 */
	CustomFontTextView createTextView() {
		CustomFontTextView textView = new CustomFontTextView(getContext());
		textView.setTextColor(textColor);
		textView.setTextSize(this.textSize);
		return textView;
	}

	protected void addImageResource(int resId, boolean last) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		addImage(bitmap, last);
	}
	
	protected void addImage(Bitmap bitmap, boolean last) {
		if (bitmap == null) return;
		ensureLine();
		ImageView image = new ImageView(getContext());
		image.setImageBitmap(bitmap);
		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();
		// There is no left gap at the start of a line and no right gap after the last item, so
		// margins only separate neighbours; with balloonMargin 3, a 20px image mid-line takes
		// 26px.
		int leftMargin = (currentLineWidth == 0) ? 0 : balloonMargin;
		int rightMargin = last ? 0 : balloonMargin;
		// Images wrap against a fixed 2px margin rather than maxWidthMargin.
		if ((currentLineWidth + imgWidth + leftMargin + rightMargin) > (maxWidth - 2)) {
			// next line
			newLine();
		}
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(leftMargin, 0, rightMargin, 0);
		param.gravity = Gravity.BOTTOM;
		currentLine.addView(image, param);
		currentLineWidth += leftMargin + imgWidth + rightMargin;
		if (maxLineWidth < currentLineWidth) maxLineWidth = currentLineWidth;
		if (currentLineHeight < imgHeight) currentLineHeight = imgHeight;
	}
	
	protected void addText(String text) {
		if (StringUtil.isEmpty(text)) return;
		ensureLine();
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.BOTTOM;
		
		int wordStart = text.length(); 	// 현재 줄에 넣을 글자 수
		boolean copyAndMove = false;	// 좌/우 단어간 space 는 한줄의 윗 단어에만 붙여주도록. (아래줄 첫번째 단어의 앞에 space 는 붙이지 않는다)  
		// Each pass measures text[0, wordStart). If it overflows, wordStart backs off to the last
		// space or by one character, and once a prefix fits it is added and the rest moves to a
		// new line. With 100px free, "hello world" (130px) is cut at the space, "hello" (50px)
		// fits and is added, the space is dropped and "world" starts the next line.
		while(text.length() > 0) {
			String cpyText = text.substring(0, wordStart);
			int idx = cpyText.lastIndexOf(' ');
			// A space at index 0 is not a break point, since cutting there would leave an empty
			// prefix.
			if (idx == 0) idx = -1;
			paint.getTextBounds(cpyText, 0, cpyText.length(), textBounds);
			if ((currentLineWidth + textBounds.width()) > (maxWidth - maxWidthMargin)) {
				// next line
				if (idx == -1) {
					wordStart--;
					copyAndMove = false;
				} else {
					wordStart = idx;
					copyAndMove = true;
				}
				// Not even one character fits beside what the line already holds, so a new line is
				// started and the whole remaining text is tried again.
				if (wordStart == 0) {
					newLine();
					wordStart = text.length();
				}
				continue;
			}
			
			if (wordStart < text.length()) {
				// If the cut came from dropping characters but the fitting prefix still has a
				// space, back up to that space so a word is not split across lines.
				if (!copyAndMove && idx != -1) {
					wordStart = idx;
					cpyText = text.substring(0, wordStart);
					paint.getTextBounds(cpyText, 0, cpyText.length(), textBounds);
					copyAndMove = true;
				}
				
				CustomFontTextView textView = createTextView();
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setText(cpyText);
				currentLine.addView(textView, param);
				currentLineWidth += textBounds.width();
				if (maxLineWidth < currentLineWidth) maxLineWidth = currentLineWidth;
	
				if (currentLineHeight < textBounds.height()) currentLineHeight = textBounds.height();
				// copyAndMove skips the space at the cut so the next line does not start with it.
				text = text.substring(wordStart + (copyAndMove ? 1 : 0));	// word 전부를 복사, 다음부터 space 없이 시작
				wordStart = text.length();
				newLine();
				copyAndMove = false;
				continue;
			}
			CustomFontTextView textView = createTextView();
			textView.setText(cpyText);
			currentLine.addView(textView, param);
			currentLineWidth += textBounds.width();
			if (maxLineWidth < currentLineWidth) maxLineWidth = currentLineWidth;
			if (currentLineHeight < textBounds.height()) currentLineHeight = textBounds.height();
			return;
		}
	}
	
	Bitmap loadContactPhoto(String contact) {
		Contact obj = null;
		// Only the sms_photo and call_photo keys look up a contact; any other key gives null.
		if (contact.equals("sms_photo")) {
			obj = ContactCommand.getLastSMSContact();
			if (obj == null) return null;
		} else if (contact.equals("call_photo")) {
			obj = ContactCommand.getLastCallContact();
		}
		return (obj != null) ? obj.photoBitmap : null;
	}
	
	void ensureLine() {
		if (currentLine == null) {
			newLine();
		}
	}
	
	void newLine() {
		currentLine = new LinearLayout(getContext());
		currentLine.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int nline = lineContainer.getChildCount();
		param.setMargins(0, (nline == 0) ? 0 : lineSpacing, 0, 0);
		if (centered) {
			param.gravity = Gravity.CENTER_HORIZONTAL;
		} else {
			param.gravity = Gravity.LEFT;
		}
		lineContainer.addView(currentLine, param);
		currentLineWidth = 0;
		// The height of the line being closed is added, plus lineSpacing for every line after the
		// first; the first call closes nothing and leaves it 0.
		if (totalHeight == 0) {
			totalHeight = currentLineHeight;
		} else {
			totalHeight += (currentLineHeight + lineSpacing);
		}
		currentLineHeight = 0;
	}
	
	/**
	 * True when no line holds a child, even if empty lines exist.
	 */
	public boolean isEmpty() {
		for (int i = 0; i < lineContainer.getChildCount(); i++) {
			if (((LinearLayout) lineContainer.getChildAt(i)).getChildCount() > 0) return false;
		}
		return true;
	}
	
	/**
	 * Returns whether anything was added; a null text returns false.
	 */
	public boolean parsePetBalloonText(String text, BalloonTagDecoder decoder) {
		if (text == null) return false;
		while(text.length() > 0) {
			int tagstart = text.indexOf('[');
			if (tagstart == -1) {
				addText(text);
				break;
			}
			// Text before the next '[' is added as plain text, then the loop restarts at the
			// bracket.
			if (tagstart > 0) {
				addText(text.substring(0, tagstart));
				text = text.substring(tagstart);
				continue;
			}
			int tagend = text.indexOf(']');
			// A '[' with no ']' after it is shown as plain text together with the rest of the
			// string.
			if (tagend == -1) {
				addText(text);
				break;
			}
			// A tag that ends the string is the last item, so its image gets no right margin.
			boolean lastTag = (tagend+1 == text.length());
			String resName = "e_" + text.substring(tagstart+1, tagend).toLowerCase();
			Context context = getContext();
			String key = text.substring(tagstart+1, tagend).toLowerCase();
			int nresid = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
			if (nresid != 0) {
				addImageResource(nresid, lastTag);
			} else {
				if (key.endsWith("_photo")) {
					Bitmap bitmap = loadContactPhoto(key);
					if (bitmap != null) addImage(bitmap, lastTag);
				} else {
					// decoder.decodeBalloonTag() 의 return text 가 다시 [] 를 포함하고 있으면 그 안의 tag 도 치환해 줘야 한다
					String decoded = decoder.decodeBalloonTag(key);
					if (!StringUtil.isEmpty(decoded)) {
						if (decoded.contains("[")) {
							// Decoded text containing '[' is put in front of the remaining text
							// and parsed again, so its own tags are replaced too.
							text = decoded + text.substring(tagend + 1);
							continue;
						} else {
							addText(decoded);
						}
					}
				}
			}
			// Skip past the handled tag; a tag with no drawable, no photo and no decoded text adds
			// nothing.
			text = text.substring(tagend+1);
		}
		
		return !isEmpty();
	}
	
	void init(Context context) {
		// In the layout editor fixed pixel values are used; at runtime they come from dp.
		this.minHeight = (isInEditMode()) ? 100 : DisplayUtils.PixelFromDP(25);
		this.lineSpacing = (isInEditMode()) ? 4 : DisplayUtils.PixelFromDP(2);
		this.balloonMargin = (isInEditMode()) ? 6 : DisplayUtils.PixelFromDP(3);
		lineContainer = new LinearLayout(context);
		
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		lineContainer.setOrientation(LinearLayout.VERTICAL);
		addView(lineContainer, param);
		
		// The measuring paint gets textSize converted from sp to pixels, so measured widths follow
		// the size the text views are given.
		this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.textSize, getResources().getDisplayMetrics()));
		
		setMinimumHeight(minHeight);
	}
	
	public void setMaxWidthMargin(int maxWidthMargin) {
		this.maxWidthMargin = maxWidthMargin;
	}
	/**
	 * Stores the value as minHeight and applies it as the view's minimum height right away.
	 */
	public void setMinBalloonHeight(int margin) {
		this.minHeight = margin;
		setMinimumHeight(minHeight);
	}
}
