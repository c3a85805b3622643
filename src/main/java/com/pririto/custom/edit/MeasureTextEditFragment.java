package com.pririto.custom.edit;

public class MeasureTextEditFragment extends androidx.fragment.app.DialogFragment {
    public static class MeasureModel {}
    public static class MeasureInputFilter {}
    public interface TextEditListener {}
    public interface TextEditHost {}
    public interface MeasureListener {}
    public interface LabelEditHost {}
}
