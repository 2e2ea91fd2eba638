/*
 * Tests Usage through a helper that declares one flag and two value options and then parses the
 * given arguments. The cases are a value option that swallows the next argument, an unknown
 * argument and a value option left at the end.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UsageTest {

    private static Usage parse(String... args) throws Exception {
        Usage usage = new Usage(args);
        usage.setOptions(new ArrayList<Option>(Arrays.asList(
                new Option("sign", false, "Podpisywanie"),
                new Option("in", true, "Plik który należy podpisać"),
                new Option("out", true, "Plik wyniku"))));
        usage.parse();
        return usage;
    }

    @Test
    void flagsAreGivenAndValueOptionsTakeTheNextArgument() throws Exception {
        // -in takes the first -sign as its value, so only the second -sign is read as the flag.
        Usage usage = parse("-in", "-sign", "-sign");

        assertTrue(usage.checkOption("sign"));
        assertEquals("-sign", usage.getOption("in"));
        assertFalse(usage.checkOption("out"));
        // An option that was not given has no map entry, so both lookups come out empty.
        assertNull(usage.getOption("out"));
    }

    @Test
    void anArgumentThatIsNoOptionIsRefusedWithTheList() {
        Exception e = assertThrows(Exception.class, () -> parse("-sign", "doc.xml"));

        assertTrue(e.getMessage().contains("doc.xml"), e.getMessage());
        // The message carries the option list as describe builds it: dash and name, the value
        // mark, two spaces, then the description.
        assertTrue(e.getMessage().contains("-in <wartość>  Plik który należy podpisać"), e.getMessage());
    }

    @Test
    void aValueOptionWithNothingAfterItIsRefused() {
        Exception e = assertThrows(Exception.class, () -> parse("-sign", "-out"));

        assertTrue(e.getMessage().contains("-out"), e.getMessage());
    }
}
