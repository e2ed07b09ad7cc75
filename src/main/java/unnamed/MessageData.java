package unnamed;

public final class MessageData {
    
    public int count = 0;
    public short priority;
    /**
     * kind tells which constructor filled the object: 1 for the seven-argument one, 2 for the
     * five-argument one, 0 for the empty one.
     */
    public byte level, code, flag, kind; 
    public String title, sender, recipient, timestamp, body;

    public MessageData(){
        
    }

    public MessageData(byte kind, byte flag, String title, byte level, String body) {
        this.kind = 2;
        this.flag = flag;
        this.title = title;
        this.level = level;
        this.body = body;
    }

    public MessageData(byte category, byte code, String sender, String recipient, String timestamp, int count, short priority) {
        kind = 1;
        this.code = code;
        this.sender = sender;
        this.recipient = recipient;
        this.timestamp = timestamp;
        this.count = count;
        this.priority = priority;
    }
}
