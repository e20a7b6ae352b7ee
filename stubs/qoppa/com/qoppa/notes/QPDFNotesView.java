/*
 * Stand-in for the Qoppa PDF viewer view (commercial, not available), a renderer: a plain view that
 * shows one page of the open document. Apache PDFBox reads the page; the view draws its words where
 * they stand, marked words on yellow, and each annotation as a red frame with its text. A tap on the
 * right or left third of the view turns to the next or previous page.
 */
package com.qoppa.notes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QPDFNotesView extends View {

	private PDDocument mDocument;
	private int mPage;
	private String[] mMarked = new String[0];
	private final Map<Integer, List<Word>> mWords = new HashMap<Integer, List<Word>>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private static class Word {
		String text;
		float x, y, size;
	}

	public QPDFNotesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDocument(PDDocument document) {
		mDocument = document;
		mPage = 0;
		mWords.clear();
		invalidate();
	}

	/** The page shown, counted from 0. */
	public int getPageIndex() {
		return mPage;
	}

	public void setPageIndex(int page) {
		if (mDocument != null && page >= 0 && page < mDocument.getNumberOfPages()) {
			mPage = page;
			invalidate();
		}
	}

	/** Marks the words (separated by blanks) and shows the first page holding one. */
	public void highlight(String words) {
		mMarked = words.trim().toLowerCase(Locale.GERMAN).split("\\s+");
		for (int page = 0; mDocument != null && page < mDocument.getNumberOfPages(); page++) {
			for (Word word : words(page)) {
				if (isMarked(word.text)) {
					setPageIndex(page);
					return;
				}
			}
		}
	}

	private boolean isMarked(String text) {
		String lower = text.toLowerCase(Locale.GERMAN);
		for (String marked : mMarked) {
			if (marked.length() > 0 && lower.contains(marked)) {
				return true;
			}
		}
		return false;
	}

	private List<Word> words(int page) {
		List<Word> words = mWords.get(page);
		if (words == null) {
			final List<Word> found = new ArrayList<Word>();
			try {
				PDFTextStripper stripper = new PDFTextStripper() {
					@Override
					protected void writeString(String text, List<TextPosition> positions) {
						Word word = new Word();
						word.text = text;
						word.x = positions.get(0).getXDirAdj();
						word.y = positions.get(0).getYDirAdj();
						word.size = Math.max(positions.get(0).getFontSizeInPt(), 4);
						found.add(word);
					}
				};
				stripper.setStartPage(page + 1);
				stripper.setEndPage(page + 1);
				stripper.getText(mDocument);
			} catch (IOException e) {
				found.clear();
			}
			words = found;
			mWords.put(page, words);
		}
		return words;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.GRAY);
		if (mDocument == null || mDocument.getNumberOfPages() == 0) {
			return;
		}
		PDRectangle box = mDocument.getPage(mPage).getCropBox();
		float scale = Math.min(getWidth() / box.getWidth(), getHeight() / box.getHeight());
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, box.getWidth() * scale, box.getHeight() * scale, mPaint);
		for (Word word : words(mPage)) {
			mPaint.setTextSize(word.size * scale);
			float x = word.x * scale, y = word.y * scale;
			String lower = word.text.toLowerCase(Locale.GERMAN);
			mPaint.setColor(Color.YELLOW);
			for (String marked : mMarked) {
				for (int at = marked.length() == 0 ? -1 : lower.indexOf(marked); at >= 0; at = lower.indexOf(marked, at + 1)) {
					float left = x + mPaint.measureText(word.text, 0, at);
					float right = left + mPaint.measureText(word.text, at, at + marked.length());
					canvas.drawRect(left, y - word.size * scale, right, y + word.size * scale / 4, mPaint);
				}
			}
			mPaint.setColor(Color.BLACK);
			canvas.drawText(word.text, x, y, mPaint);
		}
		try {
			mPaint.setTextSize(10 * scale);
			for (PDAnnotation annotation : mDocument.getPage(mPage).getAnnotations()) {
				PDRectangle rect = annotation.getRectangle();
				if (rect == null) {
					continue;
				}
				float left = (rect.getLowerLeftX() - box.getLowerLeftX()) * scale;
				float top = (box.getUpperRightY() - rect.getUpperRightY()) * scale;
				float bottom = top + rect.getHeight() * scale;
				mPaint.setColor(Color.RED);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(left, top, left + rect.getWidth() * scale, bottom, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
				if (annotation.getContents() != null) {
					canvas.drawText(annotation.getContents(), left + 2 * scale, bottom - 4 * scale, mPaint);
				}
			}
		} catch (IOException e) {
			// the page's annotations can't be read: the text stays shown
		}
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(12 * scale);
		canvas.drawText("Seite " + (mPage + 1) + " / " + mDocument.getNumberOfPages(), 8, getHeight() - 8, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getX() > getWidth() * 2 / 3) {
				setPageIndex(mPage + 1);
			} else if (event.getX() < getWidth() / 3) {
				setPageIndex(mPage - 1);
			}
		}
		return true;
	}
}
