package ObroVia;

class TeamsDefaults extends BaseDecoder {

    public TeamsDefaults() {
        // Sets the inherited code to 161 when an instance is constructed.
        this.code = 161;
    }
}
