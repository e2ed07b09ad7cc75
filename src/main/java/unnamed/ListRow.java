package unnamed;

/**
 * One row of a ListScreen. For a field, value is what was typed; for a check box, checked is its
 * state and value its name; for an option list (type 12), checked means open.
 */
public final class ListRow {
    public int type;
    public String value, displayValue, label;
    public boolean selectable, checked;
    public OptionItem[] options;
    public int selectedOption, savedOption, width;

    public ListRow(boolean selectable, String value, int type, String label) {
        this.selectable = selectable;
        this.value = value;
        this.type = type;
        this.label = label;
    }

    public ListRow(boolean selectable, boolean checked, String value, int type, String label) {
        this(selectable, value, type, label);
        this.checked = checked;
    }

    public ListRow(boolean selectable, int type, int selectedOption, int savedOption, OptionItem[] options,
            boolean checked, int width) {
        this(selectable, null, type, null);
        this.selectedOption = selectedOption;
        this.savedOption = savedOption;
        this.options = options;
        this.checked = checked;
        this.width = width;
    }
}
