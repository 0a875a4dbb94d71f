/*
 * Wraps an item of any type as a sticky-header list row under a header id, with two flags that
 * callers set: isCamera and isCameraScreen. Only the five-argument constructor sets header text.
 */
package com.fendavel.irisco.model;

import lannetor.stickyheaders.viewmodel.ItemModelBase;

public class VideoDoorbellItemViewModel extends ItemModelBase {


  /**
   * Stays null when the four-argument constructor is used.
   */
  private String mHeaderText;

  /*******[ public interfaces ]****************************************************************************************/

  public Object getItem() {
    return item;
  }

  public void setItem(Object item) {
    this.item = item;
  }

  /*******[ private members ]******************************************************************************************/

  private Object item;
  private boolean isCamera;
  private boolean isCameraScreen;

  /*******[ constructors ]******************************************************************************************/

  public VideoDoorbellItemViewModel(int headerId, Object item, boolean isCamera, boolean isCamScreen) {
    super(headerId);
    setItem(item);
    setIsCamera(isCamera);
    setIsCameraScreen(isCamScreen);
  }

  public VideoDoorbellItemViewModel(String headerText, int headerId, Object item, boolean isCamera, boolean isCamScreen) {
    super(headerId);
    this.mHeaderText = headerText;
    setItem(item);
    setIsCamera(isCamera);
    setIsCameraScreen(isCamScreen);
  }

  public boolean isCamera() {
    return isCamera;
  }

  public void setIsCamera(boolean isCamera) {
    this.isCamera = isCamera;
  }

  public void setIsCameraScreen(boolean isCameraScreen) {
    this.isCameraScreen = isCameraScreen;
  }

  public boolean isCameraScreen() {
    return isCameraScreen;
  }

  public String getHeaderText() {
    return mHeaderText;
  }
}
