/*
 * Password transformation that hides each character as '*' instead of the platform's default mask.
 * It wraps the source text in a view that keeps its length and subsequences.
 */
package com.fendavel.irisco.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    private class AsteriskCharSequence implements CharSequence {
        private CharSequence mCharSequence;

        public AsteriskCharSequence(CharSequence source) {
            mCharSequence = source;
        }

        public int length() {
            return mCharSequence.length();
        }

        /**
         * subSequence returns the source's real characters, not asterisks; only charAt masks.
         */
        public CharSequence subSequence(int start, int end) {
            return mCharSequence.subSequence(start, end);
        }

        public char charAt(int index) {
            return '*';
        }
    }
}
