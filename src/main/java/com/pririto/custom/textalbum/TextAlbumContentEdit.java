/*
 * Holds an album while it is being edited, keeping new pictures as device file paths apart from
 * the addresses of pictures already uploaded. fromContent converts a TextAlbumContent into this
 * model. It copies the title, work number, music and the three cover addresses, and for each page
 * the background picture address, the two colours and each line's text. The local file fields
 * start empty and are filled only when a picture is picked. The editor reads and changes the model
 * through the accessors and through the nested Page, BackgroundBean and LinesBean types, and it
 * serialises the whole object with Gson to pass it between screens and to spot unsaved changes.
 */
package com.pririto.custom.textalbum;

import com.pririto.custom.article.ArticleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A text album as it is edited: local files of new pictures next to the addresses of uploaded
 * ones. fromContent makes it from the server's (or a template's) TextAlbumContent.
 */
public class TextAlbumContentEdit {
    /**
     * fromContent never sets id; the editor gives a new album built from a template the value of
     * AppUtils.newUuid().
     */
    private String id;
    private String workNo;
    private String title;
    private ArticleModel.WorkMusic music;
    /** A new cover picture on the device. */
    private String coverFile;
    /** The uploaded cover. */
    private String coverUrl;
    /** The template's cover, shown while there is no other. */
    private String defaultCoverUrl;
    /** A new front page picture on the device. */
    private String frontCover;
    /** The uploaded front page picture. */
    private String frontCoverUrl;
    /**
     * fromContent always leaves this a non-null list, though it may be empty; setPages accepts any
     * list, null included.
     */
    private List<Page> pages;

    /**
     * The edit model of a stored album or a template's default content.
     */
    public static TextAlbumContentEdit fromContent(TextAlbumContent content) {
        TextAlbumContentEdit edit = new TextAlbumContentEdit();
        // A null content gives an empty model whose page list is empty but not null and whose
        // other fields are all null, so callers can still loop over the pages.
        if (content == null) {
            edit.pages = new ArrayList<>();
            return edit;
        }
        edit.workNo = content.getWorkNo();
        edit.title = content.getTitle();
        edit.music = content.getMusic();
        // The content's covers are uploaded addresses, so they go into the Url fields; coverFile
        // and frontCover stay null until the user picks a new picture.
        edit.coverUrl = content.getCover();
        edit.frontCoverUrl = content.getFrontCover();
        edit.defaultCoverUrl = content.getDefaultCover();
        edit.pages = new ArrayList<>();
        // Each source page becomes one edit page, a null entry included. A null page gets a
        // background with every field unset and an empty line list, so the count and order of
        // pages match the source.
        if (content.getPages() != null) {
            for (TextAlbumContent.Page p : content.getPages()) {
                Page page = new Page();
                BackgroundBean background = new BackgroundBean();
                if (p != null && p.getBackground() != null) {
                    // Only the address and the two colours are copied; filePath and sourceFilePath
                    // stay null, because this picture is already uploaded.
                    background.setUrl(p.getBackground().getImage());
                    background.setTextColor(p.getBackground().getTextColor());
                    background.setBackgroundColor(p.getBackground().getBackgroundColor());
                }
                page.setBackground(background);
                ArrayList<LinesBean> lines = new ArrayList<>();
                if (p != null && p.getLines() != null) {
                    for (TextAlbumContent.LinesBean l : p.getLines()) {
                        // A null line still adds a LinesBean with null text, so line positions are
                        // kept. For example, source lines [a, null, b] become three beans with
                        // texts a, null and b.
                        LinesBean line = new LinesBean();
                        line.setText(l == null ? null : l.getText());
                        lines.add(line);
                    }
                }
                page.setLines(lines);
                edit.pages.add(page);
            }
        }
        return edit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkNo() {
        return workNo;
    }

    public void setWorkNo(String workNo) {
        this.workNo = workNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArticleModel.WorkMusic getMusic() {
        return music;
    }

    public void setMusic(ArticleModel.WorkMusic music) {
        this.music = music;
    }

    public String getCoverFile() {
        return coverFile;
    }

    public void setCoverFile(String coverFile) {
        this.coverFile = coverFile;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDefaultCoverUrl() {
        return defaultCoverUrl;
    }

    public String getFrontCover() {
        return frontCover;
    }

    public void setFrontCover(String frontCover) {
        this.frontCover = frontCover;
    }

    public String getFrontCoverUrl() {
        return frontCoverUrl;
    }

    public void setFrontCoverUrl(String frontCoverUrl) {
        this.frontCoverUrl = frontCoverUrl;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * One album page. Pages built by fromContent always have a non-null background and line list,
     * but the setters accept null.
     */
    public static class Page {
        private BackgroundBean background;
        private List<LinesBean> lines;

        public BackgroundBean getBackground() {
            return background;
        }

        public void setBackground(BackgroundBean background) {
            this.background = background;
        }

        public List<LinesBean> getLines() {
            return lines;
        }

        public void setLines(List<LinesBean> lines) {
            this.lines = lines;
        }
    }

    /**
     * A page background: a picture (the processed file, its source file or the uploaded address)
     * or a colour, with the colour of the text over it.
     */
    public static class BackgroundBean {
        /**
         * filePath is the processed local file; when saving, it is sent in place of sourceFilePath
         * whenever it is set.
         */
        private String filePath;
        private String sourceFilePath;
        private String url;
        private String textColor;
        private String backgroundColor;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getSourceFilePath() {
            return sourceFilePath;
        }

        public void setSourceFilePath(String sourceFilePath) {
            this.sourceFilePath = sourceFilePath;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTextColor() {
            return textColor;
        }

        public void setTextColor(String textColor) {
            this.textColor = textColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }

    /**
     * One text line of a page; its text may be null, as fromContent or a new blank line leaves it.
     */
    public static class LinesBean {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
