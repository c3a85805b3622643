package com.pririto.custom.edit.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a template, and how a product's pages are made from them. A book template's first
 * page is its cover, its last the back cover, and the pages between are used in turn for the
 * inner pages. Page numbers (PaperModel.getIndex) start at 1.
 */
public class TemplatePages {
    private static final String CONFIG_FILE_NAME = "config";

    private final TemplateModel model;

    public TemplatePages(TemplateModel model) {
        this.model = model;
    }

    public TemplateModel getModel() {
        return model;
    }

    public ArrayList<TemplateModel.Page> getPages() {
        if (model.pages == null) {
            model.pages = new ArrayList<>();
        }
        return model.pages;
    }

    /** Writes the model as dir/id/config; false on any failure. */
    public static boolean writeTemplate(String id, File dir, TemplateModel model) {
        if (id == null || dir == null || model == null) {
            return false;
        }
        File folder = new File(dir, id);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        File tmp = new File(folder, CONFIG_FILE_NAME + ".tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            os.write(model.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
        File config = new File(folder, CONFIG_FILE_NAME);
        config.delete();
        return tmp.renameTo(config);
    }

    private static List<TemplateModel.Page> pagesOf(TemplateItem item) {
        if (item == null || item.getTemplatePages() == null) {
            return null;
        }
        List<TemplateModel.Page> pages = item.getPages();
        return pages.isEmpty() ? null : pages;
    }

    /** The template page used for page number index+1 of a book. */
    public static TemplateModel.Page getPage(TemplateItem item, int index) {
        List<TemplateModel.Page> pages = pagesOf(item);
        if (pages == null || index < 0) {
            return null;
        }
        TemplateModel.Page page;
        if (pages.size() <= 2) {
            // One page is used for every page; with two, the second follows the cover.
            page = pages.get(Math.min(index, pages.size() - 1));
        } else if (index == 0) {
            page = pages.get(0);
        } else {
            int inner = pages.size() - 2;
            page = pages.get(1 + (index - 1) % inner);
        }
        return page.copyAt(index + 1);
    }

    /** The back cover: the last template page. */
    public static TemplateModel.Page getLastPage(TemplateItem item) {
        List<TemplateModel.Page> pages = pagesOf(item);
        if (pages == null) {
            return null;
        }
        return pages.get(pages.size() - 1).copyAt(0);
    }

    /**
     * The pages of a book for imageCount photos: the cover, as many inner pages as the photos
     * need (within the model's page limits) and the back cover.
     */
    public static ArrayList<PaperModel> createPages(TemplateItem item, int imageCount) {
        List<TemplateModel.Page> pages = pagesOf(item);
        if (pages == null) {
            return null;
        }
        TemplateModel model = item.getModel();
        ArrayList<PaperModel> ret = new ArrayList<>();
        if (pages.size() <= 2) {
            int placed = 0;
            int index = 0;
            do {
                TemplateModel.Page page = getPage(item, index);
                ret.add(PaperModelFactory.create(page));
                placed += Math.max(1, page.getImageCount());
                index++;
            } while ((placed < imageCount || (model.minPages > 0 && index < model.minPages))
                    && (model.maxPages <= 0 || index < model.maxPages));
            return ret;
        }
        TemplateModel.Page cover = getPage(item, 0);
        ret.add(PaperModelFactory.create(cover));
        int remaining = imageCount - cover.getImageCount() - pages.get(pages.size() - 1).getImageCount();
        int index = 1;
        while (true) {
            int total = index + 1;
            boolean needMore = remaining > 0 || (model.minPages > 0 && total < model.minPages);
            boolean room = model.maxPages <= 0 || total < model.maxPages;
            if (!needMore || !room) {
                break;
            }
            TemplateModel.Page page = getPage(item, index);
            ret.add(PaperModelFactory.create(page));
            remaining -= Math.max(1, page.getImageCount());
            index++;
        }
        PaperModel back = PaperModelFactory.create(pages.get(pages.size() - 1).copyAt(index + 1));
        ret.add(back);
        return ret;
    }

    /** One page for each page id of config, in order, numbered from 1; null if an id is unknown. */
    public static ArrayList<PaperModel> buildPages(TemplateItem item, List<String> config) {
        List<TemplateModel.Page> pages = pagesOf(item);
        if (pages == null || config == null || config.isEmpty()) {
            return null;
        }
        ArrayList<PaperModel> ret = new ArrayList<>();
        int index = 1;
        for (String id : config) {
            TemplateModel.Page page = item.getPage(id);
            if (page == null) {
                return null;
            }
            ret.add(PaperModelFactory.create(page.copyAt(index++)));
        }
        return ret;
    }
}
