package com.pririto.custom.edit.model;

import android.text.TextUtils;

import com.pririto.custom.define.Asset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One filled page: the components made from a template page, with the photos and texts the user
 * put in them. items is the drawing order.
 */
public class PaperModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid = UUID.randomUUID().toString();
    /** 1-based page number. */
    private int index;
    private String templateID;
    private String templatePageID;
    private int width;
    private int height;
    private boolean frontCover;
    private boolean needCompAllFilled;
    /**
     * How the page is drawn: 0 a preview, 1 and 9 in an editor (empty slots show their hint),
     * 2 the full-size output.
     */
    private transient int drawFlag;
    private long date;
    private final ArrayList<Comp> items = new ArrayList<>();

    public PaperModel() {
    }

    public PaperModel(TemplateModel.Page page) {
        this.templateID = page.templateId;
        this.templatePageID = page.id;
        this.width = page.width;
        this.height = page.height;
        this.frontCover = page.cover;
        this.needCompAllFilled = page.requireAll;
        this.index = page.index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTemplateID() {
        return templateID;
    }

    public String getTemplatePageID() {
        return templatePageID;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFrontCover() {
        return frontCover;
    }

    public boolean isNeedCompAllFilled() {
        return needCompAllFilled;
    }

    public int getDrawFlag() {
        return drawFlag;
    }

    public void setDrawFlag(int drawFlag) {
        this.drawFlag = drawFlag;
    }

    public long getDate() {
        return date;
    }

    /** Sets the page date; date components without a photo date of their own show it. */
    public void setDate(long date) {
        this.date = date;
    }

    /** The live list of components, in drawing order. */
    public ArrayList<Comp> getItems() {
        return items;
    }

    public ArrayList<ImageComp> getImages() {
        ArrayList<ImageComp> ret = new ArrayList<>();
        for (Comp c : items) {
            if (c instanceof ImageComp) ret.add((ImageComp) c);
        }
        return ret;
    }

    /** Every text component, label, photo-text, date and location components included. */
    public ArrayList<TextComp> getTexts() {
        ArrayList<TextComp> ret = new ArrayList<>();
        for (Comp c : items) {
            if (c instanceof TextComp) ret.add((TextComp) c);
        }
        return ret;
    }

    public ArrayList<ImageTextComp> getImageTexts() {
        ArrayList<ImageTextComp> ret = new ArrayList<>();
        for (Comp c : items) {
            if (c instanceof ImageTextComp) ret.add((ImageTextComp) c);
        }
        return ret;
    }

    public ArrayList<DateComp> getDateComps() {
        ArrayList<DateComp> ret = new ArrayList<>();
        for (Comp c : items) {
            if (c instanceof DateComp) ret.add((DateComp) c);
        }
        return ret;
    }

    public ArrayList<AddressComp> getAddressComps() {
        ArrayList<AddressComp> ret = new ArrayList<>();
        for (Comp c : items) {
            if (c instanceof AddressComp) ret.add((AddressComp) c);
        }
        return ret;
    }

    public ArrayList<LabelComp> getLabelComps() {
        ArrayList<LabelComp> ret = new ArrayList<>();
        for (Comp c : items) {
            if (c instanceof LabelComp) ret.add((LabelComp) c);
        }
        return ret;
    }

    /** The texts that carry a label (card fields), each with its label; sub texts included. */
    public ArrayList<LabelItem> getLabelTexts() {
        ArrayList<LabelItem> ret = new ArrayList<>();
        for (TextComp t : getTexts()) {
            TemplateModel.Label label = t.getCurrentLabel();
            if (label != null) {
                ret.add(new LabelItem(label, t));
            }
            if (t.subText != null && t.subText.getCurrentLabel() != null) {
                ret.add(new LabelItem(t.subText.getCurrentLabel(), t.subText));
            }
        }
        return ret;
    }

    public ArrayList<LabelItem> getUnFilledTextComps() {
        return getUnFilledTextComps(true);
    }

    /**
     * The required labelled texts that are still empty. withLabelComps also checks the label
     * components (the texts whose label is chosen from a list).
     */
    public ArrayList<LabelItem> getUnFilledTextComps(boolean withLabelComps) {
        ArrayList<LabelItem> ret = new ArrayList<>();
        for (LabelItem item : getLabelTexts()) {
            if (!withLabelComps && item.textComp instanceof LabelComp) {
                continue;
            }
            if (item.isRequired() && item.isUnfilled()) {
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * The label choices of this page: items are the labelled texts that are not label components,
     * labelComps the label components and labels the options they offer, each once.
     */
    public LabelSet getLabelSetSelect() {
        LabelSet set = new LabelSet();
        for (LabelItem item : getLabelTexts()) {
            if (!(item.textComp instanceof LabelComp)) {
                set.items.add(item);
            }
        }
        for (LabelComp comp : getLabelComps()) {
            set.labelComps.add(comp);
            if (comp.labels == null) {
                continue;
            }
            outer:
            for (TemplateModel.Label label : comp.labels) {
                for (TemplateModel.Label had : set.labels) {
                    if (had.isSameKeyName(label)) {
                        continue outer;
                    }
                }
                set.labels.add(label);
            }
        }
        return set;
    }

    /** A deep copy with the same uuids, to edit without touching this page. */
    public PaperModel cloneNew() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            PaperModel copy = (PaperModel) ois.readObject();
            ois.close();
            copy.drawFlag = drawFlag;
            return copy;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the content of an edited copy of this page. */
    public void updateData(PaperModel other) {
        if (other == null || other == this) {
            return;
        }
        PaperModel copy = other.cloneNew();
        this.date = copy.date;
        this.width = copy.width;
        this.height = copy.height;
        this.items.clear();
        this.items.addAll(copy.items);
    }

    /** A photo slot. scale 1 covers the box; tranX and tranY move the photo, in page pixels. */
    public static class ImageComp extends Comp {
        private static final long serialVersionUID = 1L;

        public String file;
        public long dataTaken;
        public int srcWidth;
        public int srcHeight;
        public float scale = 1f;
        public float tranX;
        public float tranY;
        /** Turn of the photo in degrees, a multiple of 90. */
        public int rotate;
        /** The template bitmap shown while the slot is empty. */
        public String placeholder;
        public float minScale = 1f;
        public float maxScale = 3f;
        public boolean deletable = true;

        public ImageComp() {
        }


        @Override
        public void update(TemplateModel.Page.Element element) {
            super.update(element);
            if (element instanceof TemplateModel.Page.ImageElement) {
                TemplateModel.Page.ImageElement e = (TemplateModel.Page.ImageElement) element;
                placeholder = e.fileName;
                minScale = e.minScale;
                maxScale = e.maxScale;
                deletable = e.deletable;
            }
        }

        public String file() {
            return file;
        }

        /** Puts a photo in the slot, centred at scale 1. */
        public void setImageCompFile(String path) {
            this.file = path;
            this.scale = 1f;
            this.tranX = 0f;
            this.tranY = 0f;
            this.rotate = 0;
            this.dataTaken = 0;
            int[] size = ImageMetaUtils.readSize(path);
            this.srcWidth = size[0];
            this.srcHeight = size[1];
        }

        public void setImageCompFile(Asset asset) {
            if (asset == null) {
                setImageCompFile((String) null);
                return;
            }
            setImageCompFile(asset.file());
            if (asset.getSrcWidth() > 0 && asset.getSrcHeight() > 0) {
                this.srcWidth = asset.getSrcWidth();
                this.srcHeight = asset.getSrcHeight();
            }
        }

        public float getMinScale() {
            return minScale;
        }

        public float getMaxScale() {
            return maxScale;
        }

        public boolean canDelete() {
            return deletable && !TextUtils.isEmpty(file);
        }
    }

    /** A text; its value and style are in textInfo, lines is the most lines it may take. */
    public static class TextComp extends Comp {
        private static final long serialVersionUID = 1L;

        public TextInfo textInfo;
        public int lines = 1;
        public TemplateModel.Label label;
        public TextComp subText;

        public TextComp() {
        }


        @Override
        public void update(TemplateModel.Page.Element element) {
            super.update(element);
            if (element instanceof TemplateModel.Page.TextBasedElement) {
                applyStyle((TemplateModel.Page.TextBasedElement) element);
            }
        }

        private void applyStyle(TemplateModel.Page.TextBasedElement e) {
            if (textInfo == null) {
                textInfo = TextInfo.cloneDefault();
            }
            if (!TextUtils.isEmpty(e.font)) textInfo.setFont(e.font);
            if (e.size > 0) textInfo.setSize(e.size);
            textInfo.setSizeMin(e.sizeMin);
            textInfo.setColor(PaperRenderer.parseColor(e.color, 0xFF333333));
            textInfo.setAlign(e.align);
            textInfo.setBold(e.bold);
            lines = Math.max(1, e.lines);
            label = e.label;
        }

        public String getText() {
            return textInfo == null ? null : textInfo.getText();
        }

        public void setText(String text) {
            if (textInfo == null) {
                textInfo = TextInfo.cloneDefault();
            }
            textInfo.setText(text);
        }

        public TextComp getSubText() {
            return subText;
        }

        public TemplateModel.Label getCurrentLabel() {
            return label;
        }

        public TemplateModel.Label getSubLabel() {
            return subText == null ? null : subText.getCurrentLabel();
        }
    }

    /** A text whose label is chosen from labels; labelIndex is the choice (-1 none). */
    public static class LabelComp extends TextComp {
        private static final long serialVersionUID = 1L;

        public ArrayList<TemplateModel.Label> labels;
        public int labelIndex;
        public String groupName;
        public String name;
        public int labelWidth;
        public boolean besideAlign = true;

        public LabelComp() {
        }


        @Override
        public void update(TemplateModel.Page.Element element) {
            super.update(element);
            if (element instanceof TemplateModel.Page.LabelTextElement) {
                TemplateModel.Page.LabelTextElement e = (TemplateModel.Page.LabelTextElement) element;
                labels = e.labels == null ? new ArrayList<>() : new ArrayList<>(e.labels);
                labelIndex = e.labelIndex;
                groupName = e.groupName;
                name = e.label == null ? null : e.label.name;
                labelWidth = e.labelWidth;
                besideAlign = e.besideAlign;
            }
        }

        public boolean isBesideAlign() {
            return besideAlign;
        }

        @Override
        public TemplateModel.Label getCurrentLabel() {
            if (labels != null && labelIndex >= 0 && labelIndex < labels.size()) {
                return labels.get(labelIndex);
            }
            return label;
        }
    }

    /** A photo with a caption; the caption is this text, the photo sits in the top of the box. */
    public static class ImageTextComp extends TextComp {
        private static final long serialVersionUID = 1L;

        private String file;
        public int srcWidth;
        public int srcHeight;
        public float imageScale = 1f;
        public int imageMaxWidth;
        public int imageMaxHeight;
        /** The width the photo is shown at, in page pixels. */
        public float imageShowBoundWidth;
        public String placeholder;
        public boolean deletable = true;
        public float minScale = 1f;
        public float maxScale = 3f;

        public ImageTextComp() {
        }


        @Override
        public void update(TemplateModel.Page.Element element) {
            super.update(element);
            if (element instanceof TemplateModel.Page.ImageTextElement) {
                TemplateModel.Page.ImageTextElement e = (TemplateModel.Page.ImageTextElement) element;
                placeholder = e.fileName;
                deletable = e.deletable;
                minScale = e.minScale;
                maxScale = e.maxScale;
                imageMaxWidth = width;
                imageMaxHeight = Math.round(e.imageHeight > 0 ? Math.min(e.imageHeight, height) : height * 0.75f);
                imageShowBoundWidth = width;
            }
        }

        public String file() {
            return file;
        }

        public void setFile(String file, int srcWidth, int srcHeight) {
            this.file = file;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.imageScale = 1f;
            resetCompMeasureTextSize();
        }

        public boolean canImageDelete() {
            return deletable && !TextUtils.isEmpty(file);
        }

        public float getMinScale() {
            return minScale;
        }

        public float getMaxScale() {
            return maxScale;
        }

        /** Drops the fitted size, so the caption is fitted again to the box left by the photo. */
        public void resetCompMeasureTextSize() {
            imageShowBoundWidth = width * Math.max(0.1f, Math.min(1f, imageScale));
            if (textInfo != null) {
                textInfo.setMeasureSize(0);
            }
        }
    }

    /** The date of the photo in slot picIndex. */
    public static class DateComp extends TextComp {
        private static final long serialVersionUID = 1L;

        public int picIndex;
        public String format;

        public DateComp() {
        }


        @Override
        public void update(TemplateModel.Page.Element element) {
            super.update(element);
            if (element instanceof TemplateModel.Page.DateElement) {
                picIndex = ((TemplateModel.Page.DateElement) element).picIndex;
                format = ((TemplateModel.Page.DateElement) element).format;
            }
        }
    }

    /** The place of the photo in slot picIndex. */
    public static class AddressComp extends TextComp {
        private static final long serialVersionUID = 1L;

        public int picIndex;

        public AddressComp() {
        }


        @Override
        public void update(TemplateModel.Page.Element element) {
            super.update(element);
            if (element instanceof TemplateModel.Page.LocationElement) {
                picIndex = ((TemplateModel.Page.LocationElement) element).picIndex;
            }
        }
    }

    /** A labelled text with its label. */
    public static class LabelItem implements Serializable {
        private static final long serialVersionUID = 1L;

        public final TemplateModel.Label label;
        public final TextComp textComp;
        public final String name;

        public LabelItem(TemplateModel.Label label, TextComp textComp) {
            this.label = label;
            this.textComp = textComp;
            this.name = label == null ? null : label.name;
        }

        public boolean isUnfilled() {
            return textComp == null || TextUtils.isEmpty(textComp.getText());
        }

        public boolean isRequired() {
            return label != null && label.needFilled();
        }
    }

    /** The label choices of one or more pages (see getLabelSetSelect). */
    public static class LabelSet implements Serializable {
        private static final long serialVersionUID = 1L;

        public final ArrayList<LabelItem> items = new ArrayList<>();
        public final ArrayList<TemplateModel.Label> labels = new ArrayList<>();
        public final ArrayList<LabelComp> labelComps = new ArrayList<>();

        /** How many labels are to be chosen: one per label component. */
        public int getSelectCount() {
            return labelComps.size();
        }
    }
}
