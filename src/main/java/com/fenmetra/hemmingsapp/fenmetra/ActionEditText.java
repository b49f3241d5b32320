/*
 * Shows the keyboard's action key instead of Enter, even for multi-line text, by clearing one IME
 * flag when the input connection is made.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {

	public ActionEditText(Context context) {
		super(context);
	}

	public ActionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection conn = super.onCreateInputConnection(editorInfo);
        // Runs after super, which fills editorInfo; clearing the flag earlier would be
        // overwritten.
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }
}
