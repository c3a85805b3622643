package com.pririto.custom.bean;

import com.pririto.custom.main.MainPageModel;

/**
 * Implemented by a main-screen tab that shows the home page model; MainActivity hands the model
 * on when it arrives.
 */
public interface MainPageReceiver {
    void setMainPageModel(MainPageModel model);
}
