/*
 * Validates EditText lengths and shows the first problem in a message dialog. Each Element pairs a
 * field with a string resource id for its label and inclusive length bounds. checkNull walks the
 * elements in insertion order. On the trimmed text it tests for blank, then over max, then under
 * min, and stops at the first message.
 */
package friends.app.sea.deep.com.friends.tool;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

import friends.app.sea.deep.com.friends.R;

import java.util.ArrayList;
import java.util.List;

public class FormVerifier {

    /**
     * tip is a string resource id, formatted into each message as the field's label. min and max
     * bound the trimmed length.
     */
    static class Element {
        int  tip;
        EditText editText;
        int    min;
        int    max;
    }

    List<Element> elements = new ArrayList<>();

    public FormVerifier() {
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public void addElement(int tip, EditText editText, int min, int max) {
        Element element = new Element();
        element.tip = tip;
        element.editText = editText;
        element.min = min;
        element.max = max;
        addElement(element);
    }

    public boolean checkNull(Context context) {
        return checkNull(context, elements);
    }

    public boolean checkNull(Context context, List<Element> elements) {
        for (Element element : elements) {
            String message = checkNull(context, element);
            if (message != null) {
                MessageDialog.showMessage(context, message);
                // Only the first failing field is reported. The fields after it are not checked.
                return false;
            }
        }
        return true;
    }

    public String checkNull(Context context, Element element) {
        Editable editable = element.editText.getText();
        // Blank is tested first, so an empty field gets input_null even when min is above 0.
        if (editable == null || editable.toString().trim().length() == 0) {
            return String.format(context.getString(R.string.input_null), context.getString(element.tip));
        }
        if (editable.toString().trim().length() > element.max) {
            return String.format(context.getString(R.string.input_max), context.getString(element.tip), String.valueOf(element.max));
        }
        // With min 6, "  abc  " trims to 3 characters and gets input_min with "6".
        if (editable.toString().trim().length() < element.min) {
            return String.format(context.getString(R.string.input_min), context.getString(element.tip), String.valueOf(element.min));
        }
        // Null means the element passed.
        return null;
    }

}
