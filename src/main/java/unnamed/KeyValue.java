package unnamed;

/**
 * Mutable pair of strings; both fields are public and unchecked.
 */
final class KeyValue {
    public String key, value;
    
    KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    } 
}
