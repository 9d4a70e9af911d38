package com.ralbetec.onclan.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Text editor that suggests people after an "@" and puts each chosen one in the text as a
 * [[@userId:name]] token.
 */
public class TokenCompleteTextView extends MultiAutoCompleteTextView {

	public TokenCompleteTextView(Context context) {
		super(context);
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A token starts at an "@" that opens a word and runs to the next white space. The "@" inside
	 * a finished [[@ token follows a bracket, so it starts none.
	 */
	public static class TagTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
				i--;
				if (text.charAt(i) == '@' && (i == 0 || Character.isWhitespace(text.charAt(i - 1)))) {
					return i;
				}
			}
			return cursor;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			return i;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			int i = text.length();
			if (i > 0 && text.charAt(i - 1) == ' ') {
				return text;
			}
			if (text instanceof Spanned) {
				SpannableString sp = new SpannableString(text + " ");
				TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
				return sp;
			}
			return text + " ";
		}
	}
}
