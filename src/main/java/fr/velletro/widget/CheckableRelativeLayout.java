/*
 * In a multiple-choice ListView the list calls setChecked on rows that implement Checkable, so the
 * checked state lives in the field and the background follows it. The two-argument constructor
 * lets the row be inflated from XML.
 */
package fr.velletro.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list row that a ListView in a choice mode can check. A checked row is shown with a light blue
 * background.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setBackgroundColor(checked ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
