/*
 * Checks each argument against the declared options and records the options it finds in a map, so
 * setOptions must come before parse, and parse must come before checkOption or getOption. An
 * argument that names no option, or a value option with nothing after it, stops parsing with an
 * exception whose message ends with the option list. A flag is stored with a null value, so
 * getOption cannot tell a given flag from an absent option, but checkOption can.
 */
package cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the arguments against the declared options: flags are only tested with checkOption,
 * the values of the others are read with getOption.
 */
public class Usage {

    private final String[] args;
    private ArrayList<Option> options;
    /**
     * Maps each option name, without its dash, to its value; a repeated option keeps its last
     * value.
     */
    private final Map<String, String> given = new HashMap<String, String>();

    public Usage(String[] args) {
        this.args = args;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public void parse() throws Exception {
        for (int i = 0; i < args.length; i++) {
            Option option = find(args[i]);
            if (option == null) {
                throw new Exception("Nieznany parametr " + args[i] + "\n" + describe());
            }
            String value = null;
            if (option.takesValue()) {
                // The increment steps i onto the value, so the loop's own step then lands on the
                // next option: for -in a.xml -sign, a.xml is read at i = 1 and parsing goes on at
                // 2. Whatever argument comes next is taken as the value, even one that starts with
                // a dash.
                if (++i == args.length) {
                    throw new Exception("Brak wartości parametru " + args[i - 1] + "\n" + describe());
                }
                value = args[i];
            }
            given.put(option.getName(), value);
        }
    }

    public boolean checkOption(String name) {
        return given.containsKey(name);
    }

    public String getOption(String name) {
        return given.get(name);
    }

    private Option find(String arg) {
        for (Option option : options) {
            // Only the exact -name form matches, and the first declared option with that name
            // wins.
            if (arg.equals("-" + option.getName())) {
                return option;
            }
        }
        return null;
    }

    private String describe() {
        StringBuilder text = new StringBuilder("Parametry:");
        for (Option option : options) {
            text.append("\n  -").append(option.getName()).append(option.takesValue() ? " <wartość>" : "")
                    .append("  ").append(option.getDescription());
        }
        return text.toString();
    }
}
