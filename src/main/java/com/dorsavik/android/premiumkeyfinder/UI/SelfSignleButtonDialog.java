/*
 * Builds a one-button dialog with no title bar from a layout, all in the constructor. Callers then
 * set the title, message and button text by resource id and give the listener for the button.
 */
package com.dorsavik.android.premiumkeyfinder.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.R;

/**
 * A dialog with a title, a message and one button.
 */
public class SelfSignleButtonDialog extends Dialog {

	private TextView titleTv;
	private TextView messageTv;
	private Button yes;
	private onYesOnclickListener yesOnclickListener;

	public SelfSignleButtonDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.free_exercise_sure_signle_dialog_layout);
		// Only a touch outside is blocked; the back key can still cancel the dialog.
		setCanceledOnTouchOutside(false);

		titleTv = (TextView) findViewById(R.id.title);
		messageTv = (TextView) findViewById(R.id.message);
		yes = (Button) findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set the button does nothing, and the dialog never dismisses
				// itself on the click, so the listener must do that.
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
	}

	@Override
	public void setTitle(int titleId) {
		titleTv.setText(titleId);
	}

	public void setMessage(int messageId) {
		messageTv.setText(messageId);
	}

	/**
	 * Sets the button's label and its listener together.
	 */
	public void setYesOnclickListener(int textId, onYesOnclickListener listener) {
		yes.setText(textId);
		yesOnclickListener = listener;
	}

	public interface onYesOnclickListener {
		void onYesClick();
	}
}
