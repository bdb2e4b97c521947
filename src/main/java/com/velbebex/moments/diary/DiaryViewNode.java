/*
 * Holds three views and an integer position together as one serializable value, with plain getters
 * and setters and a constructor that fills all four at once.
 */
package com.velbebex.moments.diary;

import android.view.View;

import java.io.Serializable;

public class DiaryViewNode implements Serializable {

    /**
     * Fixed stream version for Java serialization of this class.
     */
    private static final long serialVersionUID = 106901307534700764L;

    private View prevView;

    private View currentView;

    private View lastView;

    private int position;

    /**
     * Leaves all three views null and the position at zero until the setters are called.
     */
    public DiaryViewNode() {

    }

    public DiaryViewNode(View pv, View cv, View lv, int position) {
        prevView = pv;
        currentView = cv;
        lastView = lv;
        this.position = position;
    }

    public View getPrevView() {
        return prevView;
    }

    public void setPrevView(View prevView) {
        this.prevView = prevView;
    }

    public View getCurrentView() {
        return currentView;
    }

    public void setCurrentView(View currentView) {
        this.currentView = currentView;
    }

    public View getLastView() {
        return lastView;
    }

    public void setLastView(View lastView) {
        this.lastView = lastView;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "DiaryViewNode [prevView=" + prevView + ", currentView=" + currentView + ", lastView=" + lastView
                + ", position=" + position + "]";
    }

}
