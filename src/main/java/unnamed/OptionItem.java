package unnamed;

/**
 * One entry of an option list row: the text shown and the value it stands for.
 */
public final class OptionItem {
    public String text, value;
    public boolean underlined;

    public OptionItem(String text, String value) {
        this.text = text;
        this.value = value;
    }
}
