/*
 * Reuses the default scheme's action bar icon and logo image by handing those two calls to a new
 * DefaultDesignController built from the same context. All other styling comes from
 * UnifiedDesignController.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.app.ActionBar;
import android.content.Context;
import android.widget.ImageView;

public class ColoredDesignController extends UnifiedDesignController {


    public ColoredDesignController(Context context){
        super(context);
    }

    @Override
    public boolean setActionBarIcon(ActionBar actionBar) {
        // A fresh delegate is built on every call, and its result is passed straight back.
        DefaultDesignController d = new DefaultDesignController(context);
        return d.setActionBarIcon(actionBar);
    }

    @Override
    public boolean setImageLogo(ImageView imageView) {
        DefaultDesignController d = new DefaultDesignController(context);
        return d.setImageLogo(imageView);
    }
}
