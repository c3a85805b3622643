/*
 * Shows an edit panel for one component on the page, either an image-text component or a plain
 * image, and relays its delete, change, rotate, edit, tap and scale actions to the host. The host
 * must implement EditPanelListener: onAttach takes it from the Context, and refresh() pulls the
 * current component and its scale range from it. refresh() clamps the component's scale into that
 * range, maps it onto a 0–100 seek bar and shows or hides the delete action. A user drag on the
 * bar maps the progress back to a scale and reports it through onScaleChanged, tagged with the
 * component that matches imageType.
 */
package com.pririto.custom.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.edit.model.Comp;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.photoprint.R;

public class ImageEditPanelFragment extends BaseFragment {

    public static final int typeImageText = 0;
    public static final int typeImage = 1;
    
    private static final String argImageType = "ARG_IMAGE_TYPE";
    private static final String argImageActionsFlag = "ARG_IMAGE_ACTIONS_FLAG";

    /**
     * Any value other than typeImage is handled as the image-text case, both in refresh() and in
     * the tap and seek bar handlers.
     */
    private int imageType;

    private int actionsFlag;

    View contentView;
    View deleteView;
    View actionsView;

    TextView scaleText;

    SeekBar scaleSeekBar;

    /**
     * refresh() leaves at most one of these two non-null, picking the field by imageType.
     */
    private PaperModel.ImageTextComp imageTextComp;
    private PaperModel.ImageComp imageComp;
    /**
     * refresh() resets scale to 1.0 but keeps minScale and maxScale from the last component when
     * the listener returns none.
     */
    private float scale = 1.0f;
    private float minScale = 0.5f;
    private float maxScale = 2.0f;

    private EditPanelListener listener;

    /**
     * Prefers the image-text component. Returns null when neither is set, and the listener
     * callbacks receive that null.
     */
    private Comp getCurrentComp() {
        if (imageTextComp != null) return imageTextComp;
        return imageComp;
    }

    /**
     * Clamps the scale field as a side effect, then maps it linearly. For example, min 0.5, max
     * 2.0 and scale 1.0 give (0.5 * 100 / 1.5) = 33.3, which rounds to 33. An empty or inverted
     * range returns the midpoint, 50.
     */
    private int progressForScale() {
        if (maxScale <= minScale) return 50;
        scale = Math.max(minScale, scale);
        scale = Math.min(maxScale, scale);
        return Math.round((scale - minScale) * 100 / (maxScale - minScale));
    }

    /**
     * Inverse of progressForScale, but rounding makes the round trip inexact: 33 maps back to 0.5
     * + 1.5 * 0.33 = 0.995. With an empty or inverted range the current scale is kept.
     */
    private float scaleForProgress(int progress) {
        if (maxScale <= minScale) return scale;
        return minScale + (maxScale - minScale) * progress / 100f;
    }

    /**
     * All five action views share one click handler, which tells them apart by view id.
     */
    private void bindViews(View view) {
        scaleText = (TextView) view.findViewById(R.id.txt_scale_value);
        deleteView = view.findViewById(R.id.txt_delete);
        actionsView = view.findViewById(R.id.layout_scale_actions);
        scaleSeekBar = (SeekBar) view.findViewById(R.id.seek_bar_scale);

        view.findViewById(R.id.txt_delete).setOnClickListener(this::onActionClicked);
        view.findViewById(R.id.txt_change).setOnClickListener(this::onActionClicked);
        view.findViewById(R.id.txt_scale).setOnClickListener(this::onActionClicked);
        view.findViewById(R.id.txt_rotate).setOnClickListener(this::onActionClicked);
        view.findViewById(R.id.txt_edit).setOnClickListener(this::onActionClicked);
    }

    public static ImageEditPanelFragment newInstance(int type, int actionsFlag) {
        ImageEditPanelFragment fragment = new ImageEditPanelFragment();
        Bundle args = new Bundle(2);
        args.putInt(argImageType, type);
        args.putInt(argImageActionsFlag, actionsFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns early when isFastClick() reports true. The scale action only opens the scale
     * controls. Every other action hides them and then forwards the current component.
     */
    private void onActionClicked(View v) {
        if (isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.txt_delete) {
            setActionsVisible(false);
            if (this.listener != null) {
                this.listener.onDelete(getCurrentComp());
            }
        } else if (id == R.id.txt_change) {
            setActionsVisible(false);
            if (this.listener != null) {
                this.listener.onChange(getCurrentComp());
            }
        } else if (id == R.id.txt_scale) {
            setActionsVisible(true);
        } else if (id == R.id.txt_rotate) {
            setActionsVisible(false);
            if (this.listener != null) {
                this.listener.onRotate(getCurrentComp());
            }
        } else if (id == R.id.txt_edit) {
            setActionsVisible(false);
            if (this.listener != null) {
                this.listener.onEditClicked(getCurrentComp());
            }
        }
    }

    private void setActionsVisible(boolean visible) {
        if (this.scaleText == null) return;

        this.actionsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateScaleText() {
        if (this.scaleText == null) return;
        // Shows the scale as a rounded percentage, so a scale of 1.25 displays "125%".
        this.scaleText.setText(String.valueOf(Math.round(this.scale * 100)) + "%");
    }

    /**
     * Safe to call before the views exist, because each view step is null-guarded. It is called
     * again from onCreateView once the views are bound.
     */
    private void refresh() {
        imageComp = null;
        imageTextComp = null;
        scale = 1.0f;
        if (listener != null) {
            if (imageType != typeImage) {
                imageTextComp = listener.getImageTextComp();
                if (imageTextComp != null) {
                    scale = imageTextComp.imageScale;
                    minScale = imageTextComp.getMinScale();
                    maxScale = imageTextComp.getMaxScale();
                }
            } else {
                imageComp = listener.getImageComp();
                if (imageComp != null) {
                    scale = imageComp.scale;
                    minScale = imageComp.getMinScale();
                    maxScale = imageComp.getMaxScale();
                }
            }
        }

        if (scaleSeekBar != null) {
            // With no usable range, the bar is parked at its middle and disabled, so drags cannot
            // produce a scale.
            if (maxScale <= minScale) {
                scaleSeekBar.setProgress(50);
                scaleSeekBar.setEnabled(false);
            } else {
                scale = Math.max(minScale, scale);
                scale = Math.min(maxScale, scale);
                // SeekBar.setProgress calls onProgressChanged when the value changes. The
                // listener ignores changes that do not come from the user, so refreshing keeps
                // the component's scale.
                scaleSeekBar.setProgress(progressForScale());
                scaleSeekBar.setEnabled(true);
            }
        }

        updateScaleText();

        // Delete is offered only when the component allows it. It is GONE when there is no
        // component at all.
        if (deleteView != null) {
            boolean b = false;
            if (imageTextComp != null) {
                b = imageTextComp.canImageDelete();
            } else if (imageComp != null) {
                b = imageComp.canDelete();
            }
            deleteView.setVisibility(b ? View.VISIBLE : View.GONE);
        }

        setActionsVisible(false);
    }

    /**
     * Lets the host switch the panel to another component kind and reload it from the listener
     * without recreating the fragment.
     */
    public ImageEditPanelFragment setImageState(int type, int actionsFlag) {
        imageType = type;
        this.actionsFlag = actionsFlag;
        refresh();
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from the host Context. Any other host leaves it null, and
        // every callback is then skipped.
        if (context instanceof EditPanelListener) {
            this.listener = (EditPanelListener)context;
        } else {
            this.listener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the type set by newInstance. Without arguments, imageType stays 0, which is
        // typeImageText.
        if (getArguments() != null) {
            imageType = getArguments().getInt(argImageType);
            actionsFlag = getArguments().getInt(argImageActionsFlag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_edit_panel, container, false);
        bindViews(view);

        // A tap on the panel's background reports the component for the current type. That
        // component may be null.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (imageType != typeImage) {
                        listener.onImageClicked(imageTextComp);
                    } else {
                        listener.onImageClicked(imageComp);
                    }
                }
            }
        });

        // Runs before the seek bar listener is installed, so the initial setProgress is never
        // delivered to the listener at all.
        refresh();

        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the scale. Programmatic progress changes are
                // ignored.
                if (!fromUser) return;
                scale = scaleForProgress(progress);
                updateScaleText();
                if (listener != null) {
                    if (imageType != typeImage) {
                        listener.onScaleChanged(imageTextComp, scale);
                    } else {
                        listener.onScaleChanged(imageComp, scale);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that actions after detaching do not call into the old host.
        this.listener = null;
    }

    /**
     * The host both supplies the components, through the two getters, and receives every action
     * taken on them.
     */
    public interface EditPanelListener {
        void onScaleChanged(Comp comp, float newScale);
        void onImageClicked(Comp comp);
        PaperModel.ImageTextComp getImageTextComp();
        PaperModel.ImageComp getImageComp();

        void onDelete(Comp comp);
        void onChange(Comp comp);
        void onRotate(Comp comp);
        void onEditClicked(Comp comp);
    }
}
