package cli;

/**
 * A command-line option, written -name. One that takes a value reads the next argument as it.
 */
public class Option {

    private final String name;
    private final boolean takesValue;
    private final String description;

    public Option(String name, boolean takesValue, String description) {
        this.name = name;
        this.takesValue = takesValue;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public boolean takesValue() {
        return takesValue;
    }

    public String getDescription() {
        return description;
    }
}
