/*
 * Wraps one entry of a sticky-header list: the view type goes to the base class, and the entry
 * carries an untyped item, two camera flags and, optionally, a header text fixed at construction.
 */
package com.fendavel.irisco.model;

import lannetor.stickyheaders.viewmodel.ItemModelBase;

public class DetectorItemViewModel extends ItemModelBase {

    private String mHeaderText;

    /**
     * Held as Object, so callers cast it themselves.
     */
    private Object item;
    private boolean isCamera;
    private boolean isCameraScreen;

    public DetectorItemViewModel(int viewType, Object item, boolean isCamera, boolean isCameraScreen) {
        super(viewType);
        setItem(item);
        setIsCamera(isCamera);
        setIsCameraScreen(isCameraScreen);
    }

    /**
     * Only this constructor sets the header text; rows built with the other one return null from
     * getHeaderText, and no setter exists.
     */
    public DetectorItemViewModel(String headerText, int viewType, Object item, boolean isCamera, boolean isCameraScreen) {
        super(viewType);

        this.mHeaderText = headerText;
        setItem(item);
        setIsCamera(isCamera);
        setIsCameraScreen(isCameraScreen);
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void setIsCamera(boolean isCamera) {
        this.isCamera = isCamera;
    }

    public void setIsCameraScreen(boolean cameraScreen) {
        isCameraScreen = cameraScreen;
    }

    public boolean isCameraScreen() {
        return isCameraScreen;
    }

    public String getHeaderText() {
        return mHeaderText;
    }
}
