package digitalsignature.xmldsig;

/**
 * Pairs a file name with its XML document.
 */
public class SignaturePack {

    public String fileName;
    
    public org.w3c.dom.Document doc;
    
	public SignaturePack(String fileName, org.w3c.dom.Document doc) 
	{
		// Both arguments are stored as given: nulls accepted, document shared, not copied.
		this.fileName = fileName;
		this.doc = doc;
	}
    
    
}
