/*
 * Declares an empty public class with no fields or methods.
 */
package digitalsignature.xades;

public class XAdES {
    
}
