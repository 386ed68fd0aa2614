/*
 * Stand-in for the vendor widget library's privacy policy article view com.garberex.appcompat.privacypolicy.COUIPrivacyPolicyView, which no
 * registry serves: a vertical LinearLayout that holds the article's headings and paragraphs.
 */
package com.garberex.appcompat.privacypolicy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUIPrivacyPolicyView extends LinearLayout {

    public COUIPrivacyPolicyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public COUIPrivacyPolicyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public COUIPrivacyPolicyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }
}
