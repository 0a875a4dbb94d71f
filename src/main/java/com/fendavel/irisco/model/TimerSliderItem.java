/*
 * Stores one tick of a time slider: its time in minutes, an optional label and span, and two pixel
 * positions, one for the text and one for the mark. calculatePosition recomputes both positions
 * from a pixels-per-minute scale, and pulls the first or last tick inward when its offset flag is
 * set. isInView then tests the text position against the view width.
 */
package com.fendavel.irisco.model;

/**
 * Configuration for an item in the Date Slider custom view.
 */
public class TimerSliderItem {
  public int timeMinutes;
  public String label;
  public int positionText;
  /**
   * Public flags that callers set directly; both default to false, which leaves edge ticks
   * unshifted.
   */
  public boolean offsetLast;
  public boolean offsetFirst;
  public int positionMark;
  public int timeMinutesDuration;

  public TimerSliderItem(int timeMinutes, int position) {
    this.timeMinutes = timeMinutes;
    this.positionText = position;
    this.positionMark = position;
  }

  public TimerSliderItem(int timeMinutes, int position, int widthInMinutes) {
    this.timeMinutes = timeMinutes;
    this.positionText = position;
    this.positionMark = position;
    this.timeMinutesDuration = widthInMinutes;
  }

  public boolean isInView(int viewWidth) {
    // Both bounds are inclusive, so a tick at exactly 0 or viewWidth counts as visible.
    return this.positionText >= 0 && this.positionText <= viewWidth;
  }

  public void calculatePosition(int initialTimeMinutes, float pxPerMinute, int lastMinutes, int leftMargin, float taleWidth) {
    // Scales minutes to pixels and subtracts initialTimeMinutes as it is: 2 px per minute, time 30
    // and initial 10 give 50.
    this.positionText = (int) (pxPerMinute * this.timeMinutes - initialTimeMinutes);
    this.positionMark = positionText;

    if (this.offsetLast && this.timeMinutes == lastMinutes) {
      // With leftMargin 20 and taleWidth 8.5, the text moves left by 18 and the mark by 8.
      this.positionText -= leftMargin / 2 + (int) taleWidth;
      this.positionMark -= (int) taleWidth;
    } else if (this.offsetFirst && this.positionText == 0) {
      this.positionText = leftMargin / 2;
    }
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return "TimerSliderItem{" +
        "timeMinutes=" + timeMinutes +
        ", timeMinutesDuration=" + timeMinutesDuration +
        ", positionText=" + positionText +
        ", positionMark=" + positionMark +
        ", label=" + label +
        '}';
  }
}
