/*
 * Turns touches on a TextView's clickable spans into listener callbacks instead of the usual link
 * handling. onTouchEvent stores the widget and text of the current touch in fields, then passes
 * the event to a GestureDetector. The detector's tap and long-press callbacks read those fields
 * through getLinkText, so they only work once onTouchEvent has run. A tap reports the span's text
 * together with a kind found by pattern matching, and a long press reports the text alone. Touches
 * that miss every span reach no listener.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Reports taps and long presses on a TextView's links to a listener, in place of opening them.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    /**
     * Receives the full text of the touched span; only onLinkClicked also gets the kind chosen by
     * getLinkType.
     */
    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType linkType);

        void onLongClick(String linkText);
    }

    public enum LinkType {
        EMAIL_ADDRESS, WEB_URL, PHONE, NONE
    }

    /**
     * Kept across events because a tap or long press is recognised from a sequence of touch
     * events, not from one.
     */
    private final GestureDetector gestureDetector;
    /**
     * Set on every touch by onTouchEvent and read by getLinkText inside the same detector call;
     * null before the first touch.
     */
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(OnTextViewClickMovementListener listener, Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // True makes the detector report the down event as handled, so the movement method
                // claims the gesture from its start.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                String linkText = getLinkText(event);
                if (linkText != null) {
                    listener.onLinkClicked(linkText, getLinkType(linkText));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                String linkText = getLinkText(event);
                if (linkText != null) {
                    listener.onLongClick(linkText);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        // The detector's answer becomes this method's answer, so the superclass's link opening
        // never runs.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The text of the link under the touch, or null when there is none.
     */
    private String getLinkText(MotionEvent event) {
        // Converts view coordinates to layout coordinates by subtracting padding and adding
        // scroll; a touch at x=120 with 16 px of left padding and no scroll gives x=104.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        // Picks the nearest character offset on the touched line, so a touch past a line's end
        // maps to that line's last offset.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return null;
        }
        // When several spans cover the offset, only the first one returned is used.
        return buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
    }

    private static LinkType getLinkType(String linkText) {
        // The first pattern that matches the whole text wins, tried as email, then web URL, then
        // phone; text that matches none is NONE.
        if (Patterns.EMAIL_ADDRESS.matcher(linkText).matches()) {
            return LinkType.EMAIL_ADDRESS;
        } else if (Patterns.WEB_URL.matcher(linkText).matches()) {
            return LinkType.WEB_URL;
        } else if (Patterns.PHONE.matcher(linkText).matches()) {
            return LinkType.PHONE;
        }
        return LinkType.NONE;
    }
}
