/*
 * Builds one equally wide clickable TextView per adapter page and keeps mCurrentPage in step with
 * the pager; markCurrent then sets the color, selection and bold of each title. setViewPager must
 * be called before setCurrentItem or notifyDataSetChanged, since both use mViewPager and its
 * adapter. Attaching takes over the pager's single page listener, so outside code gets page events
 * only through this view, which updates its marks first.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the pager's page titles side by side and marks the current one; tapping a title shows
 * its page. Page changes are forwarded to the listener set with setOnPageChangeListener.
 */
public class TitlePageIndicator extends LinearLayout implements PageIndicator, View.OnClickListener {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final int mColorText;
	private final int mColorSelected;
	private final boolean mBoldText;
	private final float mTextSize;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitlePageIndicator);
		mColorText = a.getColor(R.styleable.TitlePageIndicator_android_textColor, Color.GRAY);
		mColorSelected = a.getColor(R.styleable.TitlePageIndicator_selectedColor, Color.BLACK);
		mBoldText = a.getBoolean(R.styleable.TitlePageIndicator_selectedBold, true);
		// Without a textSize attribute this is 0, and the titles then keep the TextView's default
		// size.
		mTextSize = a.getDimension(R.styleable.TitlePageIndicator_android_textSize, 0);
		a.recycle();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// The old pager's listener is removed first so it stops driving this view.
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		// Titles are rebuilt at once from the new pager's adapter, which must already be set.
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// mCurrentPage is also set here, so the marks are right even if the pager reports no page
		// change, for example when the item is already current.
		mCurrentPage = item;
		markCurrent();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Removing every child first keeps repeated calls from adding duplicate titles. It also
		// keeps each child's index equal to its page, which onClick relies on.
		removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView title = new TextView(getContext());
			title.setText(adapter.getPageTitle(i));
			title.setGravity(Gravity.CENTER);
			if (mTextSize > 0) {
				title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mTextSize);
			}
			title.setOnClickListener(this);
			// Width 0 with weight 1 splits the row equally: three pages give each title a third.
			addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		mCurrentPage = mViewPager.getCurrentItem();
		markCurrent();
	}

	private void markCurrent() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView title = (TextView) getChildAt(i);
			// An mCurrentPage outside the child range marks no title.
			boolean current = i == mCurrentPage;
			title.setSelected(current);
			title.setTextColor(current ? mColorSelected : mColorText);
			title.setTypeface(null, current && mBoldText ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	@Override
	public void onClick(View v) {
		// Children are added in page order, so a title's index is its page number.
		setCurrentItem(indexOfChild(v));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Swipes reach this method, so the marks change before the outside listener hears of it.
		mCurrentPage = position;
		markCurrent();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
