/*
 * Runnable that ImageSaver posts to the main looper once a downloaded image has been
 * media-scanned, so the callback shows the saved-to-album message on the main thread.
 */
package com.pririto.custom.album;

class SaveSuccessNotifier implements Runnable {
    final ImageDetailActivity.ImageSaver saver;
    final ImageDetailActivity.ImageSaver.SaveCallback callback;

    SaveSuccessNotifier(final ImageDetailActivity.ImageSaver saver, final ImageDetailActivity.ImageSaver.SaveCallback callback) {
        this.saver = saver;
        this.callback = callback;
    }

    @Override
    public void run() {

        callback.showMessage("已保存至系统相册");
    }
}
