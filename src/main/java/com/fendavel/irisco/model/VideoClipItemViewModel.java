/*
 * Wraps a VideoClipRowItemData as a list row under a header id. It adds isLast and isLoading
 * flags, which the base class reaches through the isLast and setIsLoading overrides. The
 * two-argument constructor makes a row that is neither last nor loading.
 */
package com.fendavel.irisco.model;

import lannetor.viewmodels.IsLastListItemViewModelBase;

public class VideoClipItemViewModel extends IsLastListItemViewModelBase {

  /*******[ private members ]******************************************************************************************/

  private VideoClipRowItemData item;
  /**
   * Marks the final row of its list; the base class reads it through isLast.
   */
  private boolean isLast;
  /**
   * Set through the overridden setIsLoading, so the base class can flag a row while its data is
   * still loading.
   */
  private boolean isLoading;

  /*******[ constructors ]******************************************************************************************/

  public VideoClipItemViewModel(int headerId, VideoClipRowItemData item) {
    this(headerId, item, false, false);
  }

  public VideoClipItemViewModel(int headerId, VideoClipRowItemData item, boolean isLast, boolean isLoading) {
    super(headerId);
    setItem(item);
    setHeaderId(headerId);
    setIsLast(isLast);
    setIsLoading(isLoading);
  }


  /*******[ public interfaces ]****************************************************************************************/

  public VideoClipRowItemData getItem() {
    return item;
  }

  public void setItem(VideoClipRowItemData item) {
    this.item = item;
  }

  @Override
  public boolean isLast() {
    return isLast;
  }
  public void setIsLast(boolean isLast) {
    this.isLast = isLast;
  }

  public boolean isLoading() {
    return isLoading;
  }

  @Override
  public void setIsLoading(boolean isLoading) {
    this.isLoading = isLoading;
  }
}
