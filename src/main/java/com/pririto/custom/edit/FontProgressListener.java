/*
 * Relays font download progress from FontManager into a running TemplateManager download.
 * Cancellation counts if either the manager or the template item is cancelled. Each chunk of font
 * bytes is added to the manager's counter before progress is posted again.
 */
package com.pririto.custom.edit;

import com.pririto.custom.define.FontManager;
import com.pririto.custom.edit.model.TemplateItem;

class FontProgressListener implements FontManager.ProgressCallback {
    final TemplateManager outer;
    final TemplateManager.DownloadCallback callback;
    final String templateId;
    final TemplateItem item;

    FontProgressListener(final TemplateManager manager, final TemplateManager.DownloadCallback callback, final String templateId, final TemplateItem item) {
        outer = manager;
        this.callback = callback;
        this.templateId = templateId;
        this.item = item;
    }

    @Override
    public boolean isCancelled() {
        return TemplateManager.isCancelled(outer) || item.cancelled;
    }

    @Override
    public void onProgress(String fontName, long bytes) {
        // Adds to the counter the zip download already used, so the percentage carries on from
        // where the zip left off.
        TemplateManager.setDownloaded(outer, TemplateManager.getDownloaded(outer) + bytes);
        TemplateManager.dispatchProgress(outer, callback, templateId, TemplateManager.getDownloaded(outer), TemplateManager.getTotal(outer));
    }
}
