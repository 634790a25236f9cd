/*
 * Parses a document holding XML digital signatures, validates each outermost signature and records
 * per-signer facts for later queries, and can prepare empty XAdES CounterSignature slots in that
 * same document. The main constructor parses the input with a namespace-aware DOM builder and
 * registers Id/ID attributes as DOM ids. It then selects every ds:Signature without a ds:Signature
 * ancestor and passes them to parseSignatures. That method fills parallel arrays indexed by signer
 * position and calls checkXadesProperties and checkXadesUnsignedProperties for signing time,
 * signing-certificate digests, embedded certificates, revocation data, countersignatures and
 * signature time stamps. Most public getters read those arrays and first require mode DETACHED,
 * which both parsing constructors set as their last step; the int-mode constructor instead sets
 * ENVELOPING, which only setData and the transform setters accept.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.parser.utils.EventHandlerMultiSelector;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.OcspUtils;
import zalmeno.validator.parser.utils.SignerInfoUtils;
import zalmeno.validator.xades.bean.XadesSignerInfoData;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.RFC4519InternalStyle;
import it.sellatec.ellips.capi.xml.DOMSubTreeData;
import it.sellatec.ellips.capi.xml.InternalKeySelector;
import it.sellatec.ellips.capi.xml.InternalUriDereferencer;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/*
 * This class handles an XMLSignature file.
 * It can be used to:
 * 1. Check the existance of an XMLSignature in a file
 * 2. Extract some useful informations about it
 * 3. Add a countersiganture
 * 4. Check the signature validity
 */
public class SignedXMLEnvelope
{
   // Logging System
   private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

   // Factory for XML Signatures instances
   private static XMLSignatureFactory signatureFactory = XMLUtils.getXMLSignatureFactoryInstance();

   // Signature modes
   public final static int ENVELOPED   = 1;
   /**
    * The int-mode constructor accepts only ENVELOPED, ENVELOPING and DETACHED; the getters compare
    * mode against DETACHED and the transform setters compare it against ENVELOPING.
    */
   public final static int ENVELOPING  = 2;
   public final static int DETACHED    = 3;
   public final static int CANONIC_INCLUDE = 4;
   public final static int CANONIC_EXCLUDE = 5;

   // Contents handling
   private Document         document=null;
   /**
    * Parallel per-signer arrays from here to signatureParsed: parseSignatures allocates each one
    * with length equal to the number of signature nodes, so index j in any of them describes
    * signatureNodes.item(j). A new parse replaces all of them at once.
    */
   private String[]         signingTimes=null;
   /**
    * Set by checkXadesProperties when SignedSignatureProperties holds a SigningCertificate child;
    * verify then checks the certificate digest and issuer name. The V2 array does the same for
    * SigningCertificateV2, whose check in verify covers only the digest.
    */
   private boolean[]        hasSigningCert=null;
   private boolean[]        hasSigningCertV2=null;
   /**
    * Algorithm URI and Base64 text taken from CertDigest. When both SigningCertificate and
    * SigningCertificateV2 are present, the V2 values overwrite these because that element is read
    * second.
    */
   private String[]         certDigestAlgs=null;
   private String[]         certDigestValues=null;
   /**
    * Holds the X509IssuerName text for the first certificate form or the raw IssuerSerialV2 text
    * for the second. serialNumbers stays null when X509SerialNumber is not a decimal integer,
    * because that parse error is swallowed.
    */
   private String[]         issuerSerials=null;
   private BigInteger[]     serialNumbers=null;
   /**
    * Per signer, the ds:Signature nodes of countersignatures whose SignedInfo references this
    * signer's SignatureValue Id; null when no CounterSignature element holding a ds:Signature was
    * selected. setCounterSignature appends to it.
    */
   private ItemList[]       counterSignatures=null;
   /**
    * Per signer, the SignatureTimeStamp elements in document order, or null when there are none;
    * their order defines the timeStampIndex used by the time-stamp getters.
    */
   private Element[][]      signatureTimeStamps=null;
   private String[]         signatureIds=null;
   private Node[]           parentNodes=null;
   private String[]         subjectDNs=null;
   private String[]         signerCertificates=null;
   private String[]         digestAlgs=null;
   private String[]         encDigestAlgs=null;    // encryption+digest algorithm
   /**
    * Result of XMLSignature.validate per signer. It stays false for a signature that could not be
    * unmarshalled and is false when a reference could not be dereferenced or transformed.
    */
   private boolean[]        signatureValid=null;
   /**
    * Per signer and reference, whether the stored DigestValue equals the recomputed digest. The
    * inner array stays null for a signer that failed to unmarshal, which getReferenceIsVerified
    * reports as a wrong signer index.
    */
   private boolean[][]      referenceVerified=null;
   private Reference[][]    references;
   /**
    * False when unmarshalling the signer's ds:Signature failed; for such a signer only
    * signerCertificates, subjectDNs and certificatesBySigner may be filled, from the KeyInfo
    * fallback.
    */
   private boolean[]        signatureParsed=null;

   // Transforms data
   private int              maxTransforms=5;
   private int              transformCount=0;
   /**
    * Parallel by transform index: xpathExpressions holds the XPath text or, for XSLT, the
    * stylesheet text, while filterNames and the two namespace arrays are filled only by
    * setTransfXpathFilter2.
    */
   private String[]         transformAlgs=null;
   private String[]         filterNames=null;
   private String[]         xpathNsPrefixes=null;
   private String[]         xpathNsUris=null;
   private String[]         xpathExpressions=null;

   // XML Signature
   private NodeList         signatureNodes=null;
   /**
    * Text between the double quotes after href= in the last xml-stylesheet processing instruction
    * met by dumpNode, or null when there is none.
    */
   private String           stylesheetHref=null;
   /**
    * Index of the signer in the parent envelope that this countersignature envelope targets;
    * setCounterSignature rejects an envelope whose index differs from the one it is given.
    */
   protected int            signerIndexToBeCSigned=0;
   private XMLSignature     xmlSignature=null;

   // Added Countersignatures
   protected Element        counterSignatureElem=null;

   // Internal
   private int              mode=-1;

   /**
    * Every distinct certificate seen across all signers. The per-signer maps below are keyed by
    * signer index and have no entry for a signer with nothing collected, so their getters return
    * null rather than an empty list.
    */
   private LinkedList<X509Certificate>  certificates = new LinkedList<X509Certificate>();
   /**
    * Filled from three places: the key selector result after validation, the KeyInfo fallback for
    * unparsable signatures, and xades:CertificateValues in the unsigned properties.
    */
   private HashMap<Integer, LinkedList<X509Certificate>> certificatesBySigner = new HashMap<>();
   private HashMap<Integer, LinkedList<CRL>> crlsBySigner = new HashMap<>();
   private HashMap<Integer, LinkedList<BasicOCSPResp>> ocspResponsesBySigner = new HashMap<>();

   /**
    * Resolves Reference URIs during validation. The main constructor builds one over the input
    * unless the caller passes one, and parseSignatures adds the documents of an
    * EventHandlerMultiSelector before each signer.
    */
   private InternalUriDereferencer uriDereferencer;
   
   public SignedXMLEnvelope(InputHandler input, String baseUri, HttpsClient client,
		   ProgressMonitor monitor, String[] selectors)
	throws CapiException
   {
	  // Delegates with no handler selector and no external dereferencer, so the main constructor
	  // builds its own dereferencer over the input.
	  this(input, baseUri, client, monitor, selectors, null, null);
   }
   
   /**
    * Throws CapiException when the input cannot be parsed, holds no outermost ds:Signature, or
    * when parseSignatures hits a hard failure such as a missing KeyInfo; a signature that merely
    * fails to validate does not throw.
    */
   public SignedXMLEnvelope(InputHandler input, String baseUri, HttpsClient client,
		   ProgressMonitor monitor, String[] selectors, EventHandlerSelector handlerSelector, InternalUriDereferencer uriDereferencer)
   throws CapiException
   {
	  // setBaseURI only checks that the string is accepted by java.net.URL and throws
	  // CapiException otherwise; a null baseUri skips the check.
	  if(baseUri != null)
		  setBaseURI(baseUri);

      mode=-1;
      
      if(logger.isDebugEnabled())
         print("done init..");

      // Open Stream
      if(logger.isDebugEnabled())
         print("loading XML envelope...");

      try
      {
         DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
         try
         {
        	 // Namespace awareness is needed for the getElementsByTagNameNS lookup and the
        	 // prefixed XPath below. The following features turn off external entity expansion and
        	 // DTD loading for this parser.
        	 documentBuilderFactory.setNamespaceAware(true);
             // Disable external entities
             documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
             documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             // Disable loading DTD grammar
             documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
             // Disable downloading external DTD from remote server
             documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         }
         catch(ParserConfigurationException pce)
         {
             // setFeature throws ParserConfigurationException when the parser does not recognise
             // one of the feature names, and that is reported as a CapiException instead of
             // parsing without the setting.
             if(logger.isDebugEnabled())
                 logger.debug(pce.getMessage(), pce);

             throw new CapiException("XML SAXNotRecognized", 50040);
         }
         DocumentBuilder db;
         try
         {
        	 // The same DocumentBuilder is passed to the default dereferencer built below, and the
        	 // input is read through a new stream so the handler can be read again later.
        	 db = documentBuilderFactory.newDocumentBuilder();
        	 document = db.parse(input.getInputAsNewStream());
        	 
        	 // adding URI dereferencer
        	 if(uriDereferencer == null) {
	        	 this.uriDereferencer = new InternalUriDereferencer(client, handlerSelector, db);
	        	 this.uriDereferencer.setDocument(input);
        	 } else {
        		this.uriDereferencer = uriDereferencer;
        	 }
         }
         catch (Exception ex)
         {
            // Any failure while parsing or building the dereferencer, including a stream error,
            // becomes the same "format unknown" CapiException, with the cause logged only at debug
            // level.
            if(logger.isDebugEnabled())
                logger.debug(ex.getMessage(), ex);
            
            throw new CapiException("Envelope format unknown or not implemented", 50023);
         }

         // Build internal table of Id attributes
         NodeList nl = document.getElementsByTagName("*");
         // Same-document references such as "#sig-1" are looked up by DOM id, and without a DTD no
         // attribute is an id. This marks Id on every element, or ID when Id is empty: an element
         // with Id="a" and ID="b" gets only Id registered.
         for(int i=0;i<nl.getLength();i++)
         {
            Element el =(Element)nl.item(i);
            String id = el.getAttribute("Id");
            if ((id!=null)&&(!id.equals("")))
            {
               el.setIdAttribute("Id", true);
            }
            else
            {
               String ID = el.getAttribute("ID");
               if ((ID!=null)&&(!ID.equals("")))
               {
                  el.setIdAttribute("ID", true);
               }
            }
         }

         // check root node
         String rootId = document.getDocumentElement().getAttribute("Id");
         if ((rootId!=null)&&(!rootId.equals("")))
         {
        	 document.getDocumentElement().setIdAttribute("Id", true);
        }

         // Find Elements of DataType xades:SignedProperties
         NodeList spDefault = document.getElementsByTagName("xades:SignedProperties");
         // getElementsByTagName compares the qualified name as text, so "xades:SignedProperties"
         // misses a SignedProperties element with another prefix; the unprefixed pass and the
         // namespace lookup below cover those cases.
         for(int i=0;i<spDefault.getLength();i++)
         {
            String idSP = ((Element)spDefault.item(i)).getAttribute("Id");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
                ((Element)spDefault.item(i)).setIdAttribute("Id", true);
            }
         }

         // Find Elements of DataType SignedProperties (no prefix)
         spDefault = document.getElementsByTagName("SignedProperties");
         for(int i=0;i<spDefault.getLength();i++)
         {
            String idSP = ((Element)spDefault.item(i)).getAttribute("Id");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
                ((Element)spDefault.item(i)).setIdAttribute("Id", true);
            }
         }

         // Find Elements of DataType SignedProperties (XAdES 1.3.2 namespace)
         spDefault = document.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
         // Matches by namespace URI and local name, so every SignedProperties bound to the XAdES
         // 1.3.2 namespace is covered whatever prefix it uses.
         for(int i=0;i<spDefault.getLength();i++)
         {
            String idSP = ((Element)spDefault.item(i)).getAttribute("Id");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
                ((Element)spDefault.item(i)).setIdAttribute("Id", true);
            }
         }

         // Find Elements of DataType DS:OBJECT
         spDefault = document.getElementsByTagName("ds:Object");
         for(int i=0;i<spDefault.getLength();i++)
         {
            String idSP = ((Element)spDefault.item(i)).getAttribute("Id");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
                ((Element)spDefault.item(i)).setIdAttribute("Id", true);
            }
         }

         // Find Elements of DataType DS:KEYINFO
         spDefault = document.getElementsByTagName("ds:KeyInfo");
         for(int i=0;i<spDefault.getLength();i++)
         {
            String idSP = ((Element)spDefault.item(i)).getAttribute("Id");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
                ((Element)spDefault.item(i)).setIdAttribute("Id", true);
            }
         }

         // Find Elements of DataType Revision
         spDefault = document.getElementsByTagName("Revision");
         for(int i=0;i<spDefault.getLength();i++)
         {
            String idSP = ((Element)spDefault.item(i)).getAttribute("ID");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
                ((Element)spDefault.item(i)).setIdAttribute("ID", true);
            }
         }

         // Find Elements of DataType Atto
         Node spAtto = document.getElementsByTagName("Atto").item(0);
         // Only the first Atto element in document order gets its ID attribute registered.
         if(spAtto!=null)
         {
            String idSP = ((Element)spAtto).getAttribute("ID");
            if ((idSP!=null)&&(!idSP.equals("")))
            {
               ((Element)spAtto).setIdAttribute("ID", true);
            }
         }
         else
         {
            // Find Elements of DataType Revision
            spDefault = document.getElementsByTagName("Revision");
            for(int i=0;i<spDefault.getLength();i++)
            {
               String idSP = ((Element)spDefault.item(i)).getAttribute("ID");
               if ((idSP!=null)&&(!idSP.equals("")))
               {
                  ((Element)spDefault.item(i)).setIdAttribute("ID", true);
               }
            }
            // Find Elements of DataType Atto
            spAtto = document.getElementsByTagName("Atto").item(0);
            if(spAtto!=null)
            {
               String idSP = ((Element)spAtto).getAttribute("ID");
               if ((idSP!=null)&&(!idSP.equals("")))
               {
                  ((Element)spAtto).setIdAttribute("ID", true);
               }
            }
         }

         // Scan processing instructions (stylesheet href)
         dumpNode(document);

         // Namespace context for the xades and ds prefixes
         namespaceContext = new NamespaceContext()
         {
            // Resolves only the xades and ds prefixes used in this class's XPath expressions and
            // returns null for any other prefix. The context must be assigned before
            // parseSignatures runs, because checkXadesUnsignedProperties reuses this field for its
            // countersignature query.
            public final String getNamespaceURI(String prefix)
            {
               if (prefix.equals("xades")) return("http://uri.etsi.org/01903/v1.3.2#");
               else if (prefix.equals("ds")) return("http://www.w3.org/2000/09/xmldsig#");
               else return(null);
            }

            // Dummy implementation - not used!
            public final Iterator getPrefixes(String val) { return null; }

            // Dummy implementation - not used!
            public final String getPrefix(String uri) { return null; }
         };

         // Get actual Signatures..
         // Build an XPath object
         try
         {
                // The predicate keeps only signatures with no ds:Signature ancestor, so
                // countersignatures nested in a signer's unsigned properties are not counted as
                // signers. One signature carrying two countersignatures gives signatureNodes a
                // length of 1.
                XPath xpath =  XPathFactory.newInstance().newXPath();
                xpath.setNamespaceContext(namespaceContext);
                // Look for outermost signatures nodes
                XPathExpression expr = xpath.compile("//ds:Signature[not(ancestor::ds:Signature)]");
                signatureNodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
         }
         catch(XPathExpressionException xee)
         {
                throw new CapiException("XPathExpressionException getting Signature Nodes",
                        50001);
         }

         // An input with no outermost ds:Signature is rejected, so an envelope built here always
         // has at least one signer.
         if(signatureNodes.getLength()==0)
         {
                throw new CapiException("Envelope not signed",
                        50001);
         }

         // parseSignatures fills the per-signer arrays. mode becomes DETACHED only after it
         // returns without throwing, and every getter's mode check relies on that.
         parseSignatures(signatureNodes, handlerSelector);

         mode=DETACHED;
      }
      catch(CapiException ex)
      {
         throw ex;
      }
  }
   
   /**
    * Each shorter constructor fills its missing arguments with null and ends at the seven-argument
    * constructor.
    */
   public SignedXMLEnvelope(InputHandler input, String baseUri, HttpsClient client)
	throws CapiException
   {
	  this(input, baseUri, client, null, null);
   }

   public SignedXMLEnvelope(InputHandler input, String baseUri)
	throws CapiException
   {
	  this(input, baseUri, null);
   }

   public SignedXMLEnvelope(InputHandler input, HttpsClient client)
	throws CapiException
   {
	  this(input, null, client);
   }

   public SignedXMLEnvelope(InputHandler input)
	throws CapiException
   {
	  this(input, null, null);
   }

   /**
    * Uses the caller's dereferencer as is, so the input document is not registered with it here.
    */
   public SignedXMLEnvelope(InputHandler input, InternalUriDereferencer uriDereferencer)
	throws CapiException
	{
		this(input, null, null, null, null, null, uriDereferencer);
	}
   
   /**
    * When handlerSelector is an EventHandlerMultiSelector, parseSignatures adds each of its
    * handlers' documents to the dereferencer before validating each signer.
    */
   public SignedXMLEnvelope(InputHandler input, EventHandlerSelector handlerSelector)
	throws CapiException
   {
	  this(input, null, null, null, null, handlerSelector, null);
   }

   /**
    * Depth-first walk of the whole tree starting at the document node, passing each processing
    * instruction to dumpProcessingInstruction. Recursion depth equals tree depth, and a later
    * xml-stylesheet instruction overwrites the href taken from an earlier one.
    */
   private void dumpNode(Node node)
   {
      switch(node.getNodeType())
      {
        case Node.PROCESSING_INSTRUCTION_NODE: dumpProcessingInstruction((ProcessingInstruction) node);
                                               break;
        default: break;
      }

      NodeList nl=node.getChildNodes();

      for(int i=0; i<nl.getLength();i++)
      {
        dumpNode(nl.item(i));
      }
    }

    private void dumpProcessingInstruction(ProcessingInstruction pi)
    {
      if(logger.isDebugEnabled())
         print("[dumpProcesssInstruction] PI: target="+pi.getTarget());
      if(logger.isDebugEnabled())
         print("[dumpProcesssInstruction] PI: data="+pi.getData());

    // Extract xml-stylesheet element
      if(pi.getTarget().startsWith("xml-stylesheet"))
      {
         // Only double quotes delimit the value. With a single-quoted href no quote is found, the
         // method returns, and stylesheetHref keeps its previous value.
         int pos = pi.getData().indexOf("href=");
         if (pos<0)
         {
             if(logger.isDebugEnabled())
                 print("[dumpProcesssInstruction] error parsing stylesheet href");
                return;
         }

         String uri = pi.getData().substring(pos + 5);

        pos = uri.indexOf("\"");

        if (pos<0)
        {
            if(logger.isDebugEnabled())
               print("[dumpProcesssInstruction] error parsing stylesheet href");
            return;
        }

        // For data href="view.xsl", uri is "view.xsl" including its quotes, pos is 0 and
        // closingQuote is 9, giving view.xsl. An empty href="" has closingQuote equal to pos+1 and
        // is rejected.
        int closingQuote = uri.indexOf("\"",pos+1);

        if (closingQuote<=(pos+1))
        {
           if(logger.isDebugEnabled())
              print("[dumpProcesssInstruction] error parsing stylesheet href");
           return;
        }

        stylesheetHref=uri.substring(pos+1,closingQuote);

        if(logger.isDebugEnabled())
           print("[dumpProcesssInstruction] stylesheet href setted to: "+stylesheetHref);
      }
   }

   //Constructor for CounterSignature
   SignedXMLEnvelope(Document cleanDocument, int signerToBeCSigned, Element theSignature, NodeList existingCounterSignatures)
   throws CapiException
   {
      // Countersignature constructor. It keeps the parent's document object itself, so every
      // element created below goes straight into that document. It unmarshals the target signature
      // to read its Id, parses existingCounterSignatures as its own signers, and leaves
      // counterSignatureElem pointing at a new empty CounterSignature element.
      DOMValidateContext vctx;

      document = cleanDocument;

      signerIndexToBeCSigned = signerToBeCSigned;

      // Create a key selector that uses a key inside the signature (no DOM Parse here)
      vctx = new DOMValidateContext(new InternalKeySelector(document), theSignature);

      try
      {
         // Unmarshalling only builds the signature object model from theSignature; nothing is
         // validated here, and the result is used just for its Id.
         this.xmlSignature = signatureFactory.unmarshalXMLSignature(vctx);
      }
      catch(MarshalException ex)
      {
          if(logger.isDebugEnabled())
             logger.debug(ex.getMessage(), ex);

          throw new CapiException("XMLSignatureException", 50025);
      }

    mode=-1;

    signatureNodes=existingCounterSignatures;

      if(logger.isDebugEnabled())
         print("done init..");
      if(logger.isDebugEnabled())
         print("loading XML node list...");

      // open Signature Stream
      if ((signatureNodes!=null)&&(signatureNodes.getLength()>0))
      {
         // existingCounterSignatures holds the existing countersignatures of the target signer. Signer indexes
         // inside this object refer to them, and a null or empty list skips parsing.
         try
         {
                // With a null handler selector the multi-selector branch in parseSignatures is
                // skipped, so no handler documents are added to this envelope's dereferencer,
                // which this constructor never assigns.
                parseSignatures(signatureNodes, null);
         }
         catch(CapiException ex)
         {
                 if(logger.isDebugEnabled())
                     logger.debug(ex.getMessage(), ex);

                 throw ex;
         }
      }

      try
      {
    	  // Get Id from theSignature Element
    	  String id = xmlSignature.getId();

          // A signature without Id gets "Signer-N-" plus the target index, so signer 2 becomes
          // Signer-N-2, because a newly built QualifyingProperties must point at it through its
          // Target attribute as "#" plus the Id.
          if(id == null || id.equals(""))
    	  {
    		  id = "Signer-N-"+signerIndexToBeCSigned;
    		  // This Sets id as Id!!
    		  theSignature.setAttributeNS(null, "Id", id);
    	  }

        // Check for default XADES Signature
        ItemList objectelements = findChildNodes(theSignature,"ds:Object");

        // Scans ds:Object children in order and stops at the first one with a QualifyingProperties
        // child. Matching is by name suffix, so both xades:QualifyingProperties and an unprefixed
        // QualifyingProperties are found.
        int len = objectelements.getLength();
        int i=0;
        Node qp=null;
        while((i<len)&&(qp==null))
        {
            Element objElem=(Element)objectelements.item(i);
            qp=findChildNode(objElem,"QualifyingProperties");
            i++;
        }

        // No QualifyingProperties was found, so the full chain down to CounterSignature is built
        // under a new ds:Object appended to the signature. These xades elements are made with
        // createElement and carry no namespace URI in the DOM; the xmlns:xades attribute binds the
        // prefix once the tree is serialized and parsed again.
        if(qp==null)
        {
            // Not Found

            if(logger.isDebugEnabled())
               print("[init] ds:Object not found: creating now...");

            // QualifyingProperties
            Element qualProp=document.createElement("xades:QualifyingProperties");
            qualProp.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.3.2#");
            qualProp.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
            qualProp.setAttribute("xsi:schemaLocation","http://uri.etsi.org/01903/v1.3.2# http://uri.etsi.org/01903/v1.3.2/XAdES.xsd");
            qualProp.setAttributeNS(null,"Target","#"+id);

            // UnsignedProperties
            Element unsignedProps=document.createElement("xades:UnsignedProperties");
            qualProp.appendChild(unsignedProps);

            // UnsignedSignatureProperties
            Element unsignedSigProps=document.createElement("xades:UnsignedSignatureProperties");
            unsignedProps.appendChild(unsignedSigProps);

            // Add CounterSignature
            counterSignatureElem =document.createElement("xades:CounterSignature");
            unsignedSigProps.appendChild(counterSignatureElem);

            // Wrap Node inside a ds:Object of the signature
            Element object=document.createElementNS(XMLSignature.XMLNS, "ds:Object");
            object.appendChild(qualProp);
            theSignature.appendChild(object);
        }
        else
        {
            // QualifyingProperties found

            // Check for schema
            String attr=((Element) qp).getAttribute("xmlns");
            // New children take the prefix of the QualifyingProperties they were found under, such
            // as "xades:", or no prefix when that element sets the XAdES 1.3.2 namespace as
            // default through an xmlns attribute or has no prefix.
            String prefix="";

            if((attr!=null)&&(attr.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#")==0))
            {
                if(logger.isDebugEnabled())
                    print("[init] QualifyingProperties has Default namespace URI: creating elements without prefix");
            }
            else
            {
                prefix=((Element) qp).getPrefix();
                if ((prefix!=null)&&(prefix.compareTo("")!=0)) prefix+=":";
                else prefix="";
            }

            // Search for UnsignedProperties
            Node up=findChildNode(qp,"UnsignedProperties");
            // Missing UnsignedProperties and UnsignedSignatureProperties are created as needed, so
            // every branch ends with a new empty CounterSignature under
            // UnsignedSignatureProperties. An existing CounterSignature is not reused; each
            // construction appends another.
            if(up==null)
            {
                if(logger.isDebugEnabled())
                   print("[init] UnsignedProperties not found: creating now...");

                // Create Node
                Node unsignedProps=document.createElement(prefix + "UnsignedProperties");
                qp.appendChild(unsignedProps);

                // UnsignedSignatureProperties
                Element unsignedSigProps=document.createElement(prefix+"UnsignedSignatureProperties");
                unsignedProps.appendChild(unsignedSigProps);

                // Add CounterSignature
                counterSignatureElem=document.createElement(prefix+"CounterSignature");
                unsignedSigProps.appendChild(counterSignatureElem);
            }
            else
            {
                // Search fro UnsignedSignatureProperties
                Node usp=findChildNode(up,"UnsignedSignatureProperties");
                if(usp==null)
                {
                    if(logger.isDebugEnabled())
                       print("[init] UnsignedSignatureProperties not found: creating now...");

                    // Create Node
                    Node unsignedSigProps=document.createElement(prefix+"UnsignedSignatureProperties");
                    up.appendChild(unsignedSigProps);

                    // Add CounterSignature
                    counterSignatureElem=document.createElement(prefix+"CounterSignature");
                    unsignedSigProps.appendChild(counterSignatureElem);
                }
                else
                {
                    // Add CounterSignature
                    counterSignatureElem=document.createElement(prefix+"CounterSignature");
                    usp.appendChild(counterSignatureElem);
                }
            }
        }
         if(logger.isDebugEnabled())
            print("[init] Empty CounterSignature element added");

         mode=DETACHED;
      }
      catch(Exception ex)
      {
         // Any failure while reading or building these elements is reported as a CounterSignature
         // encoding error, with the cause logged only at debug level.
         if(logger.isDebugEnabled())
             logger.debug(ex.getMessage(), ex);

         throw new CapiException("CounterSignature encoding error", 50025);
      }
   }

   /**
    * Builds an envelope with no document. Only setData and the transform setters accept it,
    * because every getter checks for DETACHED.
    */
   public SignedXMLEnvelope(int newMode) throws CapiException
   {
	   this(newMode, null);
   }

   @Deprecated
   public SignedXMLEnvelope(int newMode, HttpsClient client) throws CapiException
   {
      // The three accepted values all lead to the same state below: five empty transform slots and
      // mode ENVELOPING.
      mode=-1;

      if(newMode!=ENVELOPING && newMode!=ENVELOPED && newMode !=DETACHED)
         throw new CapiException("mode: "+newMode+" not allowed", 1002);

      transformAlgs=new String[maxTransforms];
      xpathExpressions=new String[maxTransforms];
      filterNames=new String[maxTransforms];
      xpathNsPrefixes=new String[maxTransforms];
      xpathNsUris=new String[maxTransforms];

      mode=ENVELOPING;

      // This dereferencer gets the HTTPS client but neither a handler selector nor a
      // DocumentBuilder.
      this.uriDereferencer = new InternalUriDereferencer(client, null, null);
   }

   /**
    * Only validates and logs its arguments. The mimetype must be non-null, and the encoding must
    * equal "UTF-8" or the xmldsig base64 URI exactly, so "utf-8" in lower case is rejected.
    */
   public void setData(String mimetype, String encoding) throws CapiException
   {
      if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
      if (mimetype==null || encoding==null) throw new CapiException("Null data", 1001);
      if(encoding.compareTo("UTF-8")!=0 &&
         encoding.compareTo("http://www.w3.org/2000/09/xmldsig#base64")!=0)
         throw new CapiException("Invalid encoding", 1002);

      if(logger.isDebugEnabled())
         print("[setData] Mimetype: "+mimetype);
      if(logger.isDebugEnabled())
         print("[setData] Encoding: "+encoding);
   }

   /**
    * A null baseUri is accepted without a check. Otherwise java.net.URL must parse the string, so
    * a relative path like docs/a.xml, which has no protocol, raises the "Invalid BaseURI"
    * CapiException.
    */
   public void setBaseURI(String baseUri) throws CapiException
   {
	   if(baseUri == null)
		   return;

	   try {
		   new URL(baseUri);
	   } catch (Exception e) {
		   if(logger.isDebugEnabled())
	           logger.debug(e.getMessage(), e);
		   throw new CapiException("Invalid BaseURI", 1002);
	   }
   }

   public void setCanonicOmitComm() throws CapiException
   {
        if(logger.isDebugEnabled())
           print("[setCanonicOmitComm] done.");
   }

   public void setCanonicWithComm() throws CapiException
   {
        if(logger.isDebugEnabled())
           print("[setCanonicWithComm] done.");
   }

   /**
    * Each setTransf method follows the same steps: require ENVELOPING, reject when transformCount
    * already equals maxTransforms, write the algorithm URI at index transformCount, then increment
    * it. After five calls transformCount is 5 and a sixth call throws.
    */
   public void setTransfB64() throws CapiException
   {
      // Check if the signature mode has been set
      if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
      if (transformCount>=maxTransforms)
         throw new CapiException("Too many transforms", 50040);

      transformAlgs[transformCount]="http://www.w3.org/2000/09/xmldsig#base64";
      transformCount++;

      if(logger.isDebugEnabled())
         print("[setTransfB64] done.");
   }

   public void setTransfCanonicWithComm() throws CapiException
   {
      if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
      if (transformCount>=maxTransforms)
         throw new CapiException("Too many transforms", 50040);

      // This method and the next store Canonical XML 1.1 URIs, with and without comments.
      transformAlgs[transformCount]="http://www.w3.org/2006/12/xml-c14n11#WithComments";
      transformCount++;

      if(logger.isDebugEnabled())
         print("[setTransfCanonicWithComm] done.");
   }

   public void setTransfCanonicOmitComm() throws CapiException
   {
      if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
      if (transformCount>=maxTransforms)
         throw new CapiException("Too many transforms", 50040);

      transformAlgs[transformCount]="http://www.w3.org/2006/12/xml-c14n11";
      transformCount++;

      if(logger.isDebugEnabled())
         print("[setTransfCanonicOmitComm] done.");
   }

   public void setTransfXpath1(String XpathExpression) throws CapiException
   {
        if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
        if (transformCount>=maxTransforms)
            throw new CapiException("Too many transforms", 50040);
        if (XpathExpression==null) throw new CapiException("Null data", 1001);

        // The expression is stored at the same index as its algorithm URI so the two arrays stay
        // aligned by transform.
        transformAlgs[transformCount]="http://www.w3.org/TR/1999/REC-xpath-19991116";
        xpathExpressions[transformCount]=XpathExpression;
        transformCount++;

        if(logger.isDebugEnabled())
           print("[setTransfXpath] done. Xpath expression: "+XpathExpression);
    }

    public void setTransfXpathFilter2(String filterName, String XpathExpression)
   throws CapiException
   {
    // Delegates with no namespace prefix or URI, leaving those two slots null for this transform.
    setTransfXpathFilter2(filterName,XpathExpression, null, null);
   }

   public void setTransfXpathFilter2(String filterName, String XpathExpression, String nsPrefix, String nsUri)
   throws CapiException
   {
        if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
        if (transformCount>=maxTransforms)
            throw new CapiException("Too many transforms", 50040);
        if (XpathExpression==null || filterName==null)
            throw new CapiException("Null data", 1001);

        transformAlgs[transformCount]="http://www.w3.org/2002/06/xmldsig-filter2";
        xpathExpressions[transformCount]=XpathExpression;
      filterNames[transformCount]=filterName;
      xpathNsPrefixes[transformCount]=nsPrefix;
      xpathNsUris[transformCount]=nsUri;

        transformCount++;

        if(logger.isDebugEnabled())
           print("[setTransfXpathFilter2] done. Filter: "+filterName+" Xpath expression: "+XpathExpression+" Xpath NS Prefix: "+nsPrefix+" Xpath NS URI: "+nsUri);
    }

    public void setTransfXSLT(String XSLTStyleSheet) throws CapiException
   {
        if (mode!=ENVELOPING) throw new CapiException("No signature mode specified", 50040);
        if (transformCount>=maxTransforms)
            throw new CapiException("Too many transforms", 50040);
        if (XSLTStyleSheet==null) throw new CapiException("Null data", 1001);

        transformAlgs[transformCount]="http://www.w3.org/TR/1999/REC-xslt-19991116";
        // The stylesheet text shares xpathExpressions with the XPath transforms; the algorithm URI
        // at the same index tells the two apart.
        xpathExpressions[transformCount]=XSLTStyleSheet;
        transformCount++;

        if(logger.isDebugEnabled())
           print("[setTransfXSLT] done. XSL Style Sheet: "+XSLTStyleSheet);
    }

   /**
    * Returns the internal array itself, so changes made by the caller alter this envelope. An
    * entry is null for a signer whose certificate could not be obtained, for example when
    * validation found no key.
    */
   public String[] listSigners() throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        // These arrays are still null when the countersignature constructor ran with no existing
        // countersignatures, because parseSignatures was skipped while mode became DETACHED; such
        // an envelope reports "No signer found".
        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null)
                    throw new CapiException("No signer found", 50010);

        return(subjectDNs);
   }

   /**
    * Ids come from XMLSignature.getId and are null for a signer that failed to unmarshal or has no
    * Id attribute.
    */
   public String[] listSignersId() throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null)
                    throw new CapiException("No signer found", 50010);

        return(signatureIds);
   }

   /**
    * The same array of Base64 DER certificates that getSignerCertificate reads one entry at a
    * time.
    */
   @Deprecated
   public String[] listCertificates() throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null)
                    throw new CapiException("No signer found", 50010);

        return(signerCertificates);
   }

   /**
    * Returns the signer's Base64 certificate only when its signature validated. Before that, if a
    * SigningCertificate or SigningCertificateV2 property was found and a certificate is known, it
    * recomputes the certificate digest with the declared algorithm and compares it with
    * CertDigest; the first form also compares the issuer name. Any missing value or failed check
    * throws CapiException.
    */
   public String verify(int signerIndex) throws CapiException
   {
      String signerCertBase64 = null;
      
      if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
             signatureIds==null || signerCertificates==null ||
             referenceVerified==null)
                 throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      // These property checks run before the signatureValid test, so a signer can fail here even
      // when its signature is valid. A signer whose certificate is null skips them.
      if(hasSigningCert[signerIndex] && signerCertificates[signerIndex] != null) {
    	  Certificate signerCert = new Certificate(signerCertificates[signerIndex].getBytes());
    	  byte[] certBytes = null;
          byte[] digestValue = null;
          DigestAlgorithm certDigestAlgorithm = null;
          MessageDigest digest = null;
          byte[] digestedValue=null;
          X500Name issuerName=null;
          X500Name serialIssuerName=null;

	      // check SigningCert tag
    	  // if exists verify signing certificate hash with calculated certificate hash
    	  if(certDigestAlgs[signerIndex] == null || certDigestValues[signerIndex] == null)
              throw new CapiException("Missing Signing Certificate Digest inside SignedProperties", 50010);
          // The DER encoding of the certificate is digested and compared with Arrays.equals to the
          // Base64-decoded DigestValue, so the lengths and every byte must match.
          try {
          // create internal DigestAlgs and calcule digest value
          certDigestAlgorithm = DigestAlgorithm.valueFromXadesId(certDigestAlgs[signerIndex]);

          if(certDigestAlgorithm == null)
              throw new CapiException("Unknown Digest Method for Signing Certificate", 50010);

          digest = MessageDigest.getInstance(certDigestAlgorithm.getId(), ProvUtils.bcProvider);
          certBytes = signerCert.getInternalCert().getEncoded();
          digestedValue=digest.digest(certBytes);
          digestValue = Base64.decode(certDigestValues[signerIndex]);
          if(!Arrays.equals(digestedValue, digestValue))
              throw new CapiException("Wrong Signing Certificate inside SignedProperties", 50010);
      }
      catch(Exception ex)
      {
          logger.error("Unknown Digest Method for Signing Certificate", ex);
          throw new CapiException("Unknown Digest Method for Signing Certificate", 50010);
      }

          if(issuerSerials[signerIndex] == null || serialNumbers[signerIndex] == null)
              throw new CapiException("Missing Signing Certificate Issuer Serial inside SignedProperties", 50010);
      try
      {
          // The issuer text is parsed into an X500Name with RFC4519InternalStyle and compared with
          // X500Name.equals rather than as raw text. A string that cannot be parsed is reported
          // the same way as a mismatch.
          issuerName = signerCert.getX500IssuerName();
          serialIssuerName = new X500Name(RFC4519InternalStyle.INSTANCE, issuerSerials[signerIndex]);
          if(issuerName == null || !issuerName.equals(serialIssuerName))
              throw new CapiException("Wrong Signing Certificate Issuer Name inside SignedProperties", 50010);
      }
      catch(Exception ex)
      {
          throw new CapiException("Wrong Signing Certificate Issuer Name inside SignedProperties", 50010);
      }
    }
    else if(hasSigningCertV2[signerIndex] && signerCertificates[signerIndex] != null) {
        Certificate signerCert = new Certificate(signerCertificates[signerIndex].getBytes());
        byte[] certBytes = null;
        byte[] digestValue = null;
        DigestAlgorithm certDigestAlgorithm = null;
        MessageDigest digest = null;
        byte[] digestedValue = null;

        // check SigningCert tag
        // if exists verify signing certificate hash with calculated certificate hash
        if(certDigestAlgs[signerIndex] == null || certDigestValues[signerIndex] == null)
            throw new CapiException("Missing Signing Certificate Digest inside SignedProperties", 50010);
        try {
            // create internal DigestAlgs and calcule digest value
            certDigestAlgorithm = DigestAlgorithm.valueFromXadesId(certDigestAlgs[signerIndex]);

            if(certDigestAlgorithm == null)
                throw new CapiException("Unknown Digest Method for Signing Certificate", 50010);

            digest = MessageDigest.getInstance(certDigestAlgorithm.getId(), ProvUtils.bcProvider);
            certBytes = signerCert.getInternalCert().getEncoded();
            digestedValue=digest.digest(certBytes);
            digestValue = Base64.decode(certDigestValues[signerIndex]);
            if(!Arrays.equals(digestedValue, digestValue))
                throw new CapiException("Wrong Signing Certificate inside SignedProperties", 50010);
        }
        catch(Exception ex)
        {
            logger.error("Unknown Digest Method for Signing Certificate", ex);
            throw new CapiException("Unknown Digest Method for Signing Certificate", 50010);
        }
    }

    if (!signatureValid[signerIndex])
      {
         if(logger.isDebugEnabled())
            print("[verify] Signer n. "+signerIndex+" has an invalid signature");

         throw new CapiException("Invalid signature", 3010);
      }

      // After parsing, signerCertificates has the same length as signatureValid, so once the range
      // check above has passed this lookup stays in range.
      if(signerIndex < signerCertificates.length) {
    	  signerCertBase64 = signerCertificates[signerIndex];
      } else {
          throw new CapiException("Wrong signer index", 50010);
      }
      
      return signerCertBase64;
   }

   /**
    * Returns the SigningTime text exactly as written in SignedSignatureProperties, without parsing
    * it, or null when the element was absent.
    */
   public String getSigningTime(int signerIndex) throws CapiException
   {
      if(mode!=DETACHED|| signingTimes==null)
         throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
            signatureIds==null || signerCertificates==null ||
              referenceVerified==null)
                 throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(signerIndex<signingTimes.length) {
      return signingTimes[signerIndex];
}else {
           throw new CapiException("Wrong signer index", 50010);
      }
   }

   /**
    * True whenever a countersignature list exists for the signer, either from parsing or from
    * setCounterSignature. As noted at the list assignment in checkXadesUnsignedProperties, that
    * list can be empty.
    */
   public boolean hasCounterSignature(int signerIndex) throws CapiException
   {
      if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
            signatureIds==null || signerCertificates==null ||
            referenceVerified==null)
                 throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(counterSignatures==null || signerIndex>=counterSignatures.length)
            throw new CapiException("Wrong signer index", 50010);

      if(counterSignatures[signerIndex]==null) return(false);
        else return(true);
   }

   //Not supported (returns null)
   @Deprecated
   public InputStream getReference(int signerIndex, int referenceIndex) throws CapiException
   {
    	return null;
   }

   /**
    * A negative referenceIndex passes the length check and fails at the array access, where the
    * exception is turned into "Wrong signer index".
    */
   public boolean getReferenceIsVerified(int signerIndex, int referenceIndex) throws CapiException
   {
      if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
            signatureIds==null || signerCertificates==null ||
            referenceVerified==null)
                 throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(referenceVerified[signerIndex]==null)
         throw new CapiException("Wrong signer index", 50010);

      if(referenceIndex>=referenceVerified[signerIndex].length) {
         throw new CapiException("Wrong reference index", 50010);
       }
      
      try {
    	  return referenceVerified[signerIndex][referenceIndex];
      } catch (Exception e) {
	      throw new CapiException("Wrong signer index", 50010);		  
      }
   }

   //Not supported (returns null)
   @Deprecated
   public InputStream getReferenceInputStream(int signerIndex, int referenceIndex) throws CapiException
   {
    	   return null;
   }

   /**
    * Decodes the chosen SignatureTimeStamp, parses it as a TimeStampToken and checks its imprint
    * against this signer's canonicalized SignatureValue. It returns null for a signer with no time
    * stamps or an out-of-range timeStampIndex, and throws when the token is missing, not DER, or
    * does not match.
    */
   public TimeStampToken getSignatureTimeStamp(int signerIndex, int timeStampIndex) throws CapiException
   {
      String canonicalizer="http://www.w3.org/2006/12/xml-c14n11#WithComments";

      if(mode!=DETACHED)
         throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
          signatureIds==null || signerCertificates==null ||
          referenceVerified==null)
            throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps==null ||(signerIndex>=signatureTimeStamps.length))
            throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps[signerIndex]==null)
     return(null);

      if ((timeStampIndex<0) || (timeStampIndex >= signatureTimeStamps[signerIndex].length))
     return(null);

      try
      {
         //CanonicalizationMethod
         Element c14nMElem=(Element) findChildNode(signatureTimeStamps[signerIndex][timeStampIndex],
             "CanonicalizationMethod");

         if(c14nMElem!=null)
         {
            canonicalizer=c14nMElem.getAttribute("Algorithm");

            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] Canonicalizer: "+canonicalizer);
         }
         else
         {
            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] Using Default Canonicalizer: "+canonicalizer);
         }

         //Retrieve EncapsulatedTimeStamp
         Element encTimeStampElement=(Element) findChildNode(signatureTimeStamps[signerIndex][timeStampIndex],
             "EncapsulatedTimeStamp");
         byte[] timeStampB64;

         if(encTimeStampElement==null)
         {
            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] Missing EncapsulatedTimeStamp");
            throw new CapiException("Missing EncapsulatedTimeStamp", 50023);
         }
         else
         {
            //check attribute Encoding
            String enc=encTimeStampElement.getAttribute("Encoding");

        if(enc!=null) {
        	if(!enc.isEmpty()) {
        		if(!(enc.startsWith("http://uri.etsi.org/01903") && enc.endsWith("#DER")))
                {
                   if(logger.isDebugEnabled())
                      print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. "+enc+" Expected DER encoding.");

                   throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.", 50023);
                }
        	}
        }
            // Ok, got time stamp encoding
            String str=encTimeStampElement.getFirstChild().getNodeValue();
            // Only the first child node was read, so the Base64 text must be one text node. An
            // empty EncapsulatedTimeStamp has no first child, and the resulting exception ends as
            // "Error parsing SignatureTimeStamp".
            Util util = new Util();
            timeStampB64=util.base64DecodeStr(str);
         }

         // Parse the time stamp token
         TimeStampToken timeStampToken = new TimeStampToken(timeStampB64);

         // Compare time stamp imprint to transformed signature value
         Element sigValueEle = (Element) findChildNode(signatureNodes.item(signerIndex), "SignatureValue");
         // The imprint is checked against the SignatureValue element canonicalized with the
         // time-stamp's own canonicalization method, C14N 1.1 with comments when it names none.
         byte[] transformedSigValue = transformElement(sigValueEle, canonicalizer);

         if(!timeStampToken.compare(transformedSigValue, false))
         {
            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] SignatureTimeStamp does not match signature value");
            throw new CapiException("SignatureTimeStamp does not match signature value.", 50023);
         }

         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] SignatureTimeStamp parsed.");
         return(timeStampToken);
      }
      catch(CapiException ex)
      {
         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp"+ex.getMessage());

         if(logger.isDebugEnabled())
             logger.debug(ex.getMessage(), ex);

         throw ex;
      }
      catch(Exception ex2)
      {
         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp"+ex2.getMessage());

         if(logger.isDebugEnabled())
             logger.debug(ex2.getMessage(), ex2);

         throw(new CapiException("Error parsing SignatureTimeStamp", 50023));
      }
   }
   
   /**
    * Returns the signer's SignatureValue element canonicalized with the method that
    * SignerInfoUtils reports for the serialized signature. It returns null without computing
    * anything when the signer has no SignatureTimeStamp.
    */
   public byte[] getSignature(int signerIndex) throws CapiException
   {
      if(mode!=DETACHED)
    	  throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
          signatureIds==null || signerCertificates==null ||
          referenceVerified==null)
            throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps==null || signerIndex>=signatureTimeStamps.length)
            throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps[signerIndex]==null)
     return null;

      try {
    	  Element sigValueEle = (Element) findChildNode(signatureNodes.item(signerIndex), "SignatureValue");
          // SignerInfoUtils.parse must return XadesSignerInfoData; any other result fails the cast
          // and is reported as an error parsing the time stamp.
          String canonicalizer = ((XadesSignerInfoData) SignerInfoUtils.parse(getRawSignature(signerIndex))).getCanonicalizationMethod();
          byte[] transformedSigValue = transformElement(sigValueEle, canonicalizer);
          return transformedSigValue;
      }
      catch(CapiException ex)
      {
         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp"+ex.getMessage());

         if(logger.isDebugEnabled())
             logger.debug(ex.getMessage(), ex);

         throw ex;
      }
      catch(Exception ex2)
      {
         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp"+ex2.getMessage());

         if(logger.isDebugEnabled())
             logger.debug(ex2.getMessage(), ex2);

         throw(new CapiException("Error parsing SignatureTimeStamp", 50023));
      }
   }
   
   /**
    * Same lookups and Encoding check as getSignatureTimeStamp, but it returns the decoded token
    * bytes without parsing them or comparing the imprint; the canonicalizer found is only logged.
    */
   public byte[] getTimeStamp(int signerIndex, int timeStampIndex) throws CapiException
   {
      String canonicalizer="http://www.w3.org/2006/12/xml-c14n11#WithComments";

      if(mode!=DETACHED)
         throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
          signatureIds==null || signerCertificates==null ||
          referenceVerified==null)
            throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps==null || signerIndex>=signatureTimeStamps.length)
            throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps[signerIndex]==null)
     return(null);

      if ((timeStampIndex<0) || (timeStampIndex >= signatureTimeStamps[signerIndex].length))
     return(null);

      try
      {
         //CanonicalizationMethod
         Element c14nMElem=(Element) findChildNode(signatureTimeStamps[signerIndex][timeStampIndex],
             "CanonicalizationMethod");

         if(c14nMElem!=null)
         {
            canonicalizer=c14nMElem.getAttribute("Algorithm");

            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] Canonicalizer: "+canonicalizer);
         }
         else
         {
            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] Using Default Canonicalizer: "+canonicalizer);
         }

         //Retrieve EncapsulatedTimeStamp
         Element encTimeStampElement=(Element) findChildNode(signatureTimeStamps[signerIndex][timeStampIndex],
             "EncapsulatedTimeStamp");
         byte[] timeStampB64;

         if(encTimeStampElement==null)
         {
            if(logger.isDebugEnabled())
               print("[getSignatureTimeStamp] Missing EncapsulatedTimeStamp");
            throw new CapiException("Missing EncapsulatedTimeStamp", 50023);
         }
         else
         {
            //check attribute Encoding
            String enc=encTimeStampElement.getAttribute("Encoding");

        if(enc!=null) {
        	if(!enc.isEmpty()) {
        		if(!(enc.startsWith("http://uri.etsi.org/01903") && enc.endsWith("#DER")))
                {
                   if(logger.isDebugEnabled())
                      print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. "+enc+" Expected DER encoding.");

                   throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.", 50023);
                }
        	}
        }
            // Ok, got time stamp encoding
            String str=encTimeStampElement.getFirstChild().getNodeValue();
            Util util = new Util();
            timeStampB64=util.base64DecodeStr(str);
         }

         return timeStampB64;
      }
      catch(CapiException ex)
      {
         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp"+ex.getMessage());

         if(logger.isDebugEnabled())
             logger.debug(ex.getMessage(), ex);

         throw ex;
      }
      catch(Exception ex2)
      {
         if(logger.isDebugEnabled())
            print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp"+ex2.getMessage());

         if(logger.isDebugEnabled())
             logger.debug(ex2.getMessage(), ex2);

         throw(new CapiException("Error parsing SignatureTimeStamp", 50023));
      }
   }

   /**
    * Reports 0 when the signer has no SignatureTimeStamp elements, and that value bounds the
    * timeStampIndex accepted by the other time-stamp getters.
    */
   public int getNumSignatureTimeStamp(int signerIndex) throws CapiException
   {
      if(mode!=DETACHED)
         throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
          signatureIds==null || signerCertificates==null ||
          referenceVerified==null)
            throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps==null || signerIndex>=signatureTimeStamps.length)
            throw new CapiException("Wrong signer index", 50010);

      if(signatureTimeStamps[signerIndex]==null) return(0);
      else return(signatureTimeStamps[signerIndex].length);
   }

   /**
    * Passes this envelope's own document, the signer's ds:Signature element and its current
    * countersignature list, null when it has none, to CounterSignedXMLEnvelope. The
    * countersignature constructor of this class adds its empty CounterSignature element to
    * whatever document it receives.
    */
   public CounterSignedXMLEnvelope getCounterSignature(int signerIndex) throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
             signatureIds==null || signerCertificates==null ||
             referenceVerified==null)
                 throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(counterSignatures==null || signerIndex>=counterSignatures.length)
            throw new CapiException("Wrong signer index", 50010);

        // Create a countersignature envelope for the selected signer
        Element sigNode=(Element) signatureNodes.item(signerIndex);

        CounterSignedXMLEnvelope cs = new CounterSignedXMLEnvelope(document, signerIndex, sigNode, counterSignatures[signerIndex]);

        if(logger.isDebugEnabled())
           print("[getCounterSignature] done.");

        return(cs);
   }

   /**
    * Looks for a Signature child of the envelope's counterSignatureElem and appends it to this
    * signer's list, creating the list on first use. It throws when the indexes differ or no
    * Signature child exists yet, for instance when the countersignature has not been produced.
    */
   public void setCounterSignature(int signerIndex, CounterSignedXMLEnvelope signature)
   throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
          signatureIds==null || signerCertificates==null ||
          referenceVerified==null)
            throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if(counterSignatures==null || signerIndex>=counterSignatures.length)
            throw new CapiException("Wrong signer index", 50010);

      // Rejects an envelope prepared for a different signer, so a countersignature is never
      // recorded under the wrong index.
      if(signerIndex!=signature.signerIndexToBeCSigned)
            throw new CapiException("Signer index mismatch CounterSignedXMLEnvelope", 50010);

        if(counterSignatures[signerIndex]==null)
        {
            // First Time for this signer
            List sigList=new ArrayList();

            if(logger.isDebugEnabled())
               print("[setCounterSignature] Adding first countersignature to signer n. "+signerIndex+" ...");

            Node node;

            try
            {
            node=findChildNode(signature.counterSignatureElem,"Signature");
            }
            catch(Exception ex)
            {
                throw new CapiException("CounterSignature resynch error", 50025);
            }

            if(node!=null)
            {
                sigList.add(node);
                counterSignatures[signerIndex]=new ItemList(sigList);
            }
            else throw new CapiException("CounterSignature resynch error", 50025);
        }
        else if(counterSignatures[signerIndex]!=null)
        {
            if(logger.isDebugEnabled())
               print("[setCounterSignature] Adding another countersignature to signer "+signerIndex+" ...");

            Node node;

            try
            {
            node=findChildNode(signature.counterSignatureElem,"Signature");
        }
        catch(Exception ex)
        {
             throw new CapiException("CounterSignature resynch error", 50025);
        }

            if(node!=null) counterSignatures[signerIndex].add(node);
          else throw new CapiException("CounterSignature resynch error", 50025);
        }
   }

   /**
    * The range is checked against signerCertificates, which has the same length as signatureValid
    * after parsing; the value is Base64 of the DER certificate, or null.
    */
   public String getSignerCertificate(int signerIndex) throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null)
                    throw new CapiException("No signer found", 50010);

        if (signerIndex<0 || signerIndex>=signerCertificates.length)
            throw new CapiException("Wrong signer index", 50010);

        return(signerCertificates[signerIndex]);
   }

   /**
    * Upper-cased text after the last "-" of the SignatureMethod URI, set in parseSignatures; a
    * method ending in #rsa-sha256 gives SHA256. A URI with no "-", or one ending in "-", leaves it
    * null.
    */
   public String getSignerDigestAlg(int signerIndex) throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null || digestAlgs==null)
                    throw new CapiException("No signer found", 50010);

        if (signerIndex<0 || signerIndex>=digestAlgs.length)
            throw new CapiException("Wrong signer index", 50010);

        return(digestAlgs[signerIndex]);
   }

   /**
    * Upper-cased text after the last "#" of the SignatureMethod URI, so #rsa-sha256 gives
    * RSA-SHA256; null when the URI has no "#" or ends with one.
    */
   public String getSignerEncDigestAlg(int signerIndex) throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null || encDigestAlgs==null)
                    throw new CapiException("No signer found", 50010);

        if (signerIndex<0 || signerIndex>=encDigestAlgs.length)
            throw new CapiException("Wrong signer index", 50010);

        return(encDigestAlgs[signerIndex]);
   }

   public String getSignerEncryptionAlg(int signerIndex) throws CapiException
   {
        if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

        if (signatureValid==null || subjectDNs==null ||
                signatureIds==null || signerCertificates==null ||
                referenceVerified==null || encDigestAlgs==null)
                    throw new CapiException("No signer found", 50010);

        if (signerIndex<0 || signerIndex>=encDigestAlgs.length)
            throw new CapiException("Wrong signer index", 50010);

        // Drops everything from the last '-' onwards, so "RSA-SHA256" becomes "RSA". A value with
        // no '-', or ending in '-', is returned unchanged, and a signer without one gives null.
        if (encDigestAlgs[signerIndex] == null)
            return null;
        int idx = encDigestAlgs[signerIndex].lastIndexOf("-");
        if ((idx!=-1)&&(idx<(encDigestAlgs[signerIndex].length()-1)))
        {
            if(logger.isDebugEnabled())
             print("[getSignerEncryptionAlg] Encryption-Alg: "+encDigestAlgs[signerIndex].substring(0,idx).toUpperCase());

            return(encDigestAlgs[signerIndex].substring(0,idx).toUpperCase());
        }

        return encDigestAlgs[signerIndex];
   }

   /**
    * Returns 0 for a signer that failed to unmarshal, whose references entry stays null.
    */
   public int getNumReference(int signerIndex) throws CapiException
   {
      if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

      if (signatureValid==null || subjectDNs==null ||
             signatureIds==null || signerCertificates==null ||
             references==null)
                 throw new CapiException("No signer found", 50010);

      if (signerIndex<0 || signerIndex>=signatureValid.length)
         throw new CapiException("Wrong signer index", 50010);

      if (signerIndex >= references.length) {
          throw new CapiException("Wrong signer index", 50010);
      }
      
      if (references[signerIndex] == null)
          return 0;

      return(references[signerIndex].length);
   }

   /**
    * Returns the Reference object after its validation attempt, so callers can read both its
    * stored and calculated digests. It returns null for an index past the end or a signer that
    * failed to unmarshal, while a negative index becomes "Wrong signer index".
    */
   public Reference getReferenceInfo(int signerIndex, int referenceIndex)
   throws CapiException
   {
	   if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);
	
	   if (signatureValid==null || subjectDNs==null ||
	          signatureIds==null || signerCertificates==null ||
	          references==null)
	            throw new CapiException("No signer found", 50010);
	
	   if (signerIndex<0 || signerIndex>=signatureValid.length)
	      throw new CapiException("Wrong signer index", 50010);
	
	   if (references == null)
		   throw new CapiException("Wrong signer index", 50010);
	
	   if (signerIndex >= references.length) {
	       throw new CapiException("Wrong signer index", 50010);
	   }
	
	   if (references[signerIndex] == null)
		   return null;
	
	   if(referenceIndex >= references[signerIndex].length)
		   return null;
	
	    try
	    {
	      return(references[signerIndex][referenceIndex]);
	    }
	    catch(Exception ex)
	    {
      	  throw new CapiException("Wrong signer index", 50010);		  
        }
   }

   /**
    * False for a signer whose ds:Signature could not be unmarshalled; its validity, references and
    * XAdES data were never collected.
    */
   public boolean isSignatureParsed(int signerIndex) throws CapiException {
	   if (mode!=DETACHED) throw new CapiException("No parsed enveloped", 50040);

	   if(signatureParsed == null || signerIndex >= signatureParsed.length)
		   throw new CapiException("Wrong signer index", 50010);

	   return signatureParsed[signerIndex];
   }

   /**
    * Allocates every per-signer array for nlSig. For each signature it builds a validate context
    * with this document's key selector and the shared dereferencer, then records algorithms, Id,
    * certificate, signature and reference validity, and reads XAdES properties. A signature that
    * cannot be unmarshalled is marked unparsed and skipped after a certificate is taken from its
    * KeyInfo; other failures, such as a missing KeyInfo, throw and end the whole parse.
    */
   private void parseSignatures(NodeList nlSig, EventHandlerSelector handlerSelector) throws CapiException
   {
        int validSigned=0;
        int notValidSigned=0;

      subjectDNs=new String[nlSig.getLength()];
      signatureIds=new String[nlSig.getLength()];
      signerCertificates=new String[nlSig.getLength()];
      digestAlgs=new String[nlSig.getLength()];
      encDigestAlgs=new String[nlSig.getLength()];
      signatureValid=new boolean[nlSig.getLength()];
      signingTimes=new String[nlSig.getLength()];
      certDigestAlgs=new String[nlSig.getLength()];
      certDigestValues=new String[nlSig.getLength()];
      issuerSerials=new String[nlSig.getLength()];
      serialNumbers=new BigInteger[nlSig.getLength()];
      hasSigningCert=new boolean[nlSig.getLength()];
      hasSigningCertV2=new boolean[nlSig.getLength()];
      signatureTimeStamps=new Element[nlSig.getLength()][];
      counterSignatures=new ItemList[nlSig.getLength()];
      referenceVerified=new boolean[nlSig.getLength()][];
      references = new Reference[nlSig.getLength()][];
      parentNodes=new Node[nlSig.getLength()];
      signatureParsed=new boolean[nlSig.getLength()];

      if (logger.isDebugEnabled()) print("[parseNodeList] parsing "+nlSig.getLength()+" XMLSignatures");

      for(int j=0;j<nlSig.getLength();j++)
      {
         if (logger.isDebugEnabled()) print("[parseNodeList] start parsing XMLSignature "+j);

         // Get actual Signature..
         Element sigNode=(Element) nlSig.item(j);

         // Create a key selector that uses a key inside the signature
         // (no DOM Parse here)
         List handlers = null;
         DOMValidateContext refCtx;
         XMLSignature refSig;
         
         // refresh event-handler for each signer
         if((handlerSelector instanceof EventHandlerMultiSelector)) {
        	 // Runs again for every signer, calling addDocument for each handler returned by
        	 // selectAllHandler each time.
        	 handlers = ((EventHandlerMultiSelector)handlerSelector).selectAllHandler();
        	 if(handlers != null && !handlers.isEmpty()) {
        		 Iterator<InputHandler> it = handlers.iterator();
    	         while(it.hasNext()) {
    	        	 InputHandler inputHandler = it.next();
    	         	 uriDereferencer.addDocument(inputHandler);
    	         }
        	 }
         }
         
         try {
        	refCtx = new DOMValidateContext(new InternalKeySelector(document), sigNode);
     	    // cacheReference keeps each Reference's dereferenced input available after validation,
     	    // and the second property passes ProvUtils.bcProvider to the implementation for
     	    // signature operations.
     	    refCtx.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
     	    refCtx.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", ProvUtils.bcProvider);
     	    
     	   	// set uri dereferencer
     	   	refCtx.setURIDereferencer(uriDereferencer);
            refSig = signatureFactory.unmarshalXMLSignature(refCtx);
		} catch (Exception ex) {
	         if(logger.isDebugEnabled())
	             logger.debug(ex.getMessage(), ex);
	         
	         signatureParsed[j] = false;
	         notValidSigned++;
	         
	         // try to extract the signer certificate from KeyInfo
	         NodeList nl = sigNode.getElementsByTagName("ds:KeyInfo");
	         for(int i=0;i<nl.getLength();i++) {
	        	 Node node = nl.item(i);
	         	 try {
	        	   KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance();
	        	   List content = (keyInfoFactory.unmarshalKeyInfo(new DOMStructure(node)).getContent());
				   for (int k = 0; k < content.size(); k++)
				   {
						XMLStructure xmlStructure = (XMLStructure) content.get(k);
						if (xmlStructure instanceof X509Data) {
							X509Data x509Data = (X509Data) xmlStructure;
							Iterator xi = x509Data.getContent().iterator();
							while(xi.hasNext()) {
								Object o = xi.next();
								if(o instanceof X509Certificate) {
									X509Certificate sentX509Cert = (X509Certificate) o;
						            signerCertificates[j] = new String(Util.base64Encode(sentX509Cert.getEncoded()));
						            // add all certificate of signer parsed to a shared certificate list
						            if(!this.certificates.contains(sentX509Cert)) {
						            	this.certificates.add(sentX509Cert);
						            }
						            // certificates collected for this signer
						            if(this.certificatesBySigner.get(j) == null) {
						            	this.certificatesBySigner.put(j,new LinkedList<X509Certificate>());
						            }
						            if(!this.certificatesBySigner.get(j).contains(sentX509Cert)) {
						            	this.certificatesBySigner.get(j).add(sentX509Cert);
						            }
						            Certificate cert = new Certificate(signerCertificates[j].getBytes());
						            subjectDNs[j] = cert.getSubjectDN();
						            if ((subjectDNs[j]==null)||(signerCertificates[j]==null))
						               throw new CapiException("malformed X509Certificate for signer index "+(j+1), 50025);
								}
							}
						}	   
				   }
				} catch (CertificateEncodingException cee) {
					throw new CapiException("CertificateEncodingException", 50025);
				} catch (MarshalException me) {
				}
	      	 }
	         
	         // The rest of this signer is skipped: its validity stays false, its references and
	         // XAdES data stay null, and it counts as not valid in the debug summary.
	         continue;
		}

         signatureParsed[j]=true;

         boolean result=false;
    	 X509Certificate x509Certificate = null;
    	 List<X509Certificate> x509List = new ArrayList<>();
	     boolean noValidationKey=false;
	     
	     // check signedinfo and keyinfo not null
	     if((refSig.getSignedInfo() == null))
	    	 throw new CapiException("SignedInfo not found", 50025);
	     if((refSig.getKeyInfo() == null))
	    	 throw new CapiException("KeyInfo not found", 50025);
	     
	     SignatureMethod sm;
	     javax.xml.crypto.dsig.SignedInfo sI;
	        
		  // Get Signature Method URI
		  sI=refSig.getSignedInfo();
		  sm=sI.getSignatureMethod();
		  String signatureMethodUri=null;
		  if(sm!=null) signatureMethodUri=sm.getAlgorithm();
		  else throw new CapiException("SignatureMethodURI not found", 50025);
	
	     // set Digest Algorithm
	      String digestAlg = null;
	     // Log SignatureMethodURI
	         if(logger.isDebugEnabled())
	             print("[getDigestAlg] SignatureMethodURI() "+signatureMethodUri);
	         
	      int idx = signatureMethodUri.lastIndexOf("-");
	      if ((idx!=-1)&&(idx<(signatureMethodUri.length()-1)))
	      {
	         if(logger.isDebugEnabled())
	            print("[getDigestAlg] Digest: "+signatureMethodUri.substring(idx+1).toUpperCase());

	         digestAlg=signatureMethodUri.substring(idx+1).toUpperCase();
	      }

	      digestAlgs[j]=digestAlg;

	     // set Encryption And Digest Algorithm
	     String alg = null;
	     // Log SignatureMethodURI
	         if(logger.isDebugEnabled())
	             print("[getEncryptionAndDigestAlg] SignatureMethodURI() "+signatureMethodUri);

	      // The same URI split at its last "#" gives RSA-SHA256; a URI without "#", or ending with
	      // one, leaves alg null.
	      idx = signatureMethodUri.lastIndexOf("#");
	      if ((idx!=-1)&&(idx<(signatureMethodUri.length()-1)))
	      {
	         if(logger.isDebugEnabled())
	            print("[getEncryptionAndDigestAlg] Encryption-Digest: "+signatureMethodUri.substring(idx+1).toUpperCase());

	         alg=signatureMethodUri.substring(idx+1).toUpperCase();
	      }

	      encDigestAlgs[j]=alg;
	         
         parentNodes[j]=nlSig.item(j).getParentNode();

         signatureIds[j]=refSig.getId();

         // validate Signature
         
         try {
        	 // validate checks the SignatureValue with the key chosen by InternalKeySelector, then
        	 // the references. The selector result then supplies the certificate it used and the
        	 // list of certificates it gathered.
        	 result = refSig.validate(refCtx);
        	 InternalKeySelector.InternalKeySelectorResult ksResult = (InternalKeySelector.InternalKeySelectorResult)refSig.getKeySelectorResult();
        	 x509List = ksResult.getX509List();
             x509Certificate =ksResult.getX509();
         }
         catch(XMLSignatureException ex)
         {
        	    // Check messages
                if(ex.getCause() instanceof URIReferenceException || ex.getCause() instanceof TransformException) {
                    logger.error(ex.getMessage());
                    result=false;
        	        InternalKeySelector.InternalKeySelectorResult ksResult = (InternalKeySelector.InternalKeySelectorResult)refSig.getKeySelectorResult();
            		x509List = ksResult.getX509List();
                    x509Certificate =ksResult.getX509();
                }
                else if(ex.getMessage().equals("cannot find validation key")) {
                    noValidationKey=true;
                }
                else {
                	throw new CapiException("XMLSignatureException", 50052);
                }
                
         }
         
        // Without a validation key, signerCertificates and subjectDNs stay null for this signer,
        // and this path adds nothing to certificatesBySigner.
        if(!noValidationKey) {
        // get encoded original certificate
        	try {
        		signerCertificates[j] = new String(Util.base64Encode(x509Certificate.getEncoded()));
        		// add all certificate of signer parsed to a shared certificate list
	            if(!this.certificates.contains(x509Certificate)) {
            		this.certificates.add(x509Certificate);
	            }
	            // certificates collected for this signer
	            if(this.certificatesBySigner.get(j) == null) {
	            	this.certificatesBySigner.put(j,new LinkedList<X509Certificate>());
	            }
	            for(X509Certificate certificate : x509List) {
		            this.certificatesBySigner.get(j).add(certificate);
	            }
        		Certificate cert = new Certificate(signerCertificates[j].getBytes());
	            subjectDNs[j] = cert.getSubjectDN();
	            if ((subjectDNs[j]==null)||(signerCertificates[j]==null))
	               throw new CapiException("malformed X509Certificate for signer index "+(j+1), 50025);
	        } catch (CertificateEncodingException cee) {
				throw new CapiException("CertificateEncodingException", 50025);
			}
        }

        // Each reference is validated separately, so one failing reference only clears its own
        // flag. Stored and recomputed digests are compared with MessageDigest.isEqual: data
        // changed after signing keeps the stored digest but yields a different recomputed one,
        // giving false.
        int refSize = refSig.getSignedInfo().getReferences().size();
        references[j] = new Reference[refSize];
        referenceVerified[j]=new boolean[refSize];
         for(int i = 0; i < refSize; i++)
         {
            if (logger.isDebugEnabled()) print("[parseNodeList] setting each Reference ... ");

            Reference ref = refSig.getSignedInfo().getReferences().get(i);

            try
            {
	            ref.validate(refCtx);
	            if(logger.isDebugEnabled()) {
	            	print("[parseNodeList] reference uri: " + ref.getURI());
	            }
	
	            // check if digest values are the same
	            byte[] refDigest = ref.getDigestValue();
	            byte[] refCalDigest = ref.getCalculatedDigestValue();
	
	            referenceVerified[j][i]=MessageDigest.isEqual(refDigest, refCalDigest);
            } 
            catch(XMLSignatureException ex) {
            referenceVerified[j][i]=false;
            }
            
            // The Reference is stored even when its validation threw, so getReferenceInfo can
            // return a reference whose calculated digest was never computed.
            references[j][i]=ref;   
         }
         signatureValid[j]=result;

         if (logger.isDebugEnabled()) print("[parseNodeList] Certificate Subject DN: "+subjectDNs[j]);
         if (logger.isDebugEnabled()) print("[parseNodeList] Signature is"+(result ? " ":" NOT ")+"valid");
         // These counters only feed the debug summary written after the loop.
         if(result) validSigned++;
         else notValidSigned++;

         // check if is signed XADES
         checkXadesProperties(sigNode, j);

         if (logger.isDebugEnabled()) print("[parseNodeList] end parsing XMLSignature "+j);
      }

      if (logger.isDebugEnabled())
         print("[parseNodeList] Valid signatures: "+validSigned+" out of "+nlSig.getLength());
      if (logger.isDebugEnabled())
         print("[parseNodeList] Not valid signatures: "+notValidSigned+" out of "+nlSig.getLength());
   }

   // Returns only the first matching child element
   private static Node findChildNode(Node node, String childNodeTagName) throws Exception
   {
      // Looks only at direct element children and returns the first whose node name ends with the
      // given text. "Signature" matches ds:Signature, an unprefixed Signature and CounterSignature
      // alike; prefixes are compared as text, not by namespace. Returns null when nothing matches.
      if(node.hasChildNodes())
      {
         short nodeType;
         NodeList nl=node.getChildNodes();

        for(int i=0;i<nl.getLength();i++)
        {
            nodeType=nl.item(i).getNodeType();

            if(nodeType==Node.ELEMENT_NODE)
            {
                if(nl.item(i).getNodeName().endsWith(childNodeTagName)) return(nl.item(i));
            }
         }
      }

      return(null);
   }

   private ItemList findChildNodes(Node node, String childNodeTagName) throws Exception
   {
      // Returns null when the node has no child nodes at all, and an empty list when it has
      // children but none match the suffix.
      ItemList matches=null;
      if(node.hasChildNodes())
      {
      short nodeType;
         matches = new ItemList(new ArrayList());
         NodeList nl=node.getChildNodes();

      for(int i=0;i<nl.getLength();i++)
      {
         nodeType=nl.item(i).getNodeType();
         if(nodeType==Node.ELEMENT_NODE)
         {
               if(nl.item(i).getNodeName().endsWith(childNodeTagName)) matches.add(nl.item(i));
            }
         }
      }
      return(matches);
   }

   /**
    * Walks every ds:Object child of the signature. For each one holding QualifyingProperties,
    * SignedProperties and SignedSignatureProperties it records SigningTime and the digest and
    * issuer data of either certificate form. It then reads unsigned properties under the
    * QualifyingProperties of the last ds:Object, since that variable is overwritten on each pass.
    */
   private void checkXadesProperties(Element signature, int signerIndex) throws CapiException
   {
      Node qualifyingProperties = null;
      
      try
      {
             // Check for SignedProperties (if Xades Signature)
             // ds:Object/QualifyingProperties/SignedProperties element
       ItemList objectelements = findChildNodes(signature, "ds:Object");
             int len = objectelements.getLength();

             for(int i=0;i<len;i++)
            {
                Element elem=(Element)objectelements.item(i);

                // SigningTime
                if(logger.isDebugEnabled())
                   print("[checkXADES] finding SigningTime...");
                qualifyingProperties = findChildNode(elem, "QualifyingProperties");

                if(qualifyingProperties!=null)
                {
                    Node sigProps = findChildNode(qualifyingProperties, "SignedProperties");
                    if(sigProps!=null)
                    {
                        String sigPropId = ((Element) sigProps).getAttribute("Id");
                   if(logger.isDebugEnabled())
                       print("[checkXADES] Signed Properties Id: "+sigPropId);

                    Node signedSigProps = findChildNode(sigProps, "SignedSignatureProperties");
                    if(signedSigProps!=null)
                    {
                        Node stn = findChildNode(signedSigProps, "SigningTime");
                    if(stn!=null)
                    {
                        // Only the first child node's value is used. An empty SigningTime has no
                        // first child, and the resulting exception is reported as "SigningTime
                        // encoding error", ending the parse.
                        signingTimes[signerIndex] = stn.getFirstChild().getNodeValue();
                        if(logger.isDebugEnabled())
                               print("[checkXADES] Found Signing Time for Signer n. "+signerIndex+" : "+signingTimes[signerIndex]);
                    }

                    // Check xades:SigningCertificate
                    Node signingCert = findChildNode(signedSigProps, "SigningCertificate");
                    if(signingCert != null) {
                    	hasSigningCert[signerIndex] = true;
                    	if(logger.isDebugEnabled()) {
                    		print("[checkXADES] Found Signing Certificate for Signer n. "+signerIndex);
                    	}
                    	// Search Cert
                    	Node nodeCert = findChildNode(signingCert,"Cert");
                    	if(nodeCert != null) {
                    		if(logger.isDebugEnabled()) {
                        		print("[checkXADES] Found Cert for Signer n. "+signerIndex);
                        	}
                    		// Search Cert Digest
                    		Node certDigest = findChildNode(nodeCert,"CertDigest");
                    		if(certDigest != null) {
                        		if(logger.isDebugEnabled()) {
                            		print("[checkXADES] Found CertDigest for Signer n. "+signerIndex);
                            	}
                        		// Search DigestMethod
                        		Element digestMethod = (Element) findChildNode(certDigest,"DigestMethod");
                        		if(digestMethod != null) {
                        			if(digestMethod.hasAttributes() && digestMethod.getAttributes().getNamedItem("Algorithm") != null) {
                                		certDigestAlgs[signerIndex] = digestMethod.getAttributes().getNamedItem("Algorithm").getNodeValue();
                    	   				if(logger.isDebugEnabled()) {
                    	   					print("[checkXADES] Found CertDigest Method for Signer n. "+signerIndex+" : "+certDigestAlgs[signerIndex]);
                    	   				}
                        			}
                        		}
                        		// Search DigestValue
                        		Node digestValue = findChildNode(certDigest,"DigestValue");
                        		if(digestValue != null) {
                        			certDigestValues[signerIndex] = digestValue.getFirstChild().getNodeValue();
                        		   	if(logger.isDebugEnabled()) {
                        		   		print("[checkXADES] Found CertDigest Value for Signer n. "+signerIndex+" : "+certDigestValues[signerIndex]);
                        		   	}
                        		}
                        		
                    		}
                    		// Search IssuerSerial
                    		Node nodeIssuerSerial = findChildNode(nodeCert,"IssuerSerial");
                    		if(nodeIssuerSerial != null) {
                    			if(logger.isDebugEnabled()) {
                            		print("[checkXADES] Found IssuerSerial for Signer n. "+signerIndex);
                            	}
                    			// Search X509IssuerName
                    			Node x509IssuerName = findChildNode(nodeIssuerSerial,"X509IssuerName");
                    			if(x509IssuerName != null) {
                    	  		    issuerSerials[signerIndex] = x509IssuerName.getFirstChild().getNodeValue();
                    	    	       if(logger.isDebugEnabled()) {
                    	    	    	   print("[checkXADES] Found IsserSerial Name for Signer n. "+signerIndex+" : "+issuerSerials[signerIndex]);
                    	    	       }
                    			}
                    			// Search X509SerialNumber
                    			Node x509SerialNumber = findChildNode(nodeIssuerSerial,"X509SerialNumber");
                    			if(x509SerialNumber != null) {
                    				try {
                    					// A non-numeric X509SerialNumber leaves serialNumbers
                    					// null, which verify later reports as a missing issuer
                    					// serial.
                    					serialNumbers[signerIndex] = new BigInteger(x509SerialNumber.getFirstChild().getNodeValue());
                    		                if(logger.isDebugEnabled())
                    		                   print("[checkXADES] Found IsserSerial Number for Signer n. "+signerIndex+" : "+serialNumbers[signerIndex]);
                    				} catch(Exception exc) {}
                    			}
                    		}
                    	}
                    } else {
                    	// Each ds:Object holding SignedSignatureProperties sets this flag again,
                    	// so with several such objects the last one decides.
                    	hasSigningCert[signerIndex] = false;
                    }
                    
                    // Check xades-v2:SigningCertificate
                    Node signingCertV2 = findChildNode(signedSigProps, "SigningCertificateV2");
                    if(signingCertV2 != null) {
               		   	hasSigningCertV2[signerIndex] = true;
                		if(logger.isDebugEnabled()) {
                       		print("[checkXADES] Found Signing Certificate V2 for Signer n. "+signerIndex+" : "+signingTimes[signerIndex]);
                       	}
                		// Search Cert
                    	Node nodeCert = findChildNode(signingCertV2,"Cert");
                    	if(nodeCert != null) {
                    		if(logger.isDebugEnabled()) {
                        		print("[checkXADES] Found Cert for Signer n. "+signerIndex);
                        	}
                    		// Search Cert Digest
                    		Node certDigest = findChildNode(nodeCert,"CertDigest");
                    		if(certDigest != null) {
                        		if(logger.isDebugEnabled()) {
                            		print("[checkXADES] Found CertDigest for Signer n. "+signerIndex);
                            	}
                        		// Search DigestMethod
                        		Element digestMethod = (Element) findChildNode(certDigest,"DigestMethod");
                        		if(digestMethod != null) {
                        			if(digestMethod.hasAttributes() && digestMethod.getAttributes().getNamedItem("Algorithm") != null) {
                                		certDigestAlgs[signerIndex] = digestMethod.getAttributes().getNamedItem("Algorithm").getNodeValue();
                    	   				if(logger.isDebugEnabled()) {
                    	   					print("[checkXADES] Found CertDigest Method for Signer n. "+signerIndex+" : "+certDigestAlgs[signerIndex]);
                    	   				}
                        			}
                        		}
                        		// Search DigestValue
                        		Node digestValue = findChildNode(certDigest,"DigestValue");
                        		if(digestValue != null) {
                        			certDigestValues[signerIndex] = digestValue.getFirstChild().getNodeValue();
                        		   	if(logger.isDebugEnabled()) {
                        		   		print("[checkXADES] Found CertDigest Value for Signer n. "+signerIndex+" : "+certDigestValues[signerIndex]);
                        		   	}
                        		}
                        		
                    		}
                    		// Search IssuerSerialV2
                            Node nodeIssuerSerial = findChildNode(nodeCert,"IssuerSerialV2");
                            if(nodeIssuerSerial != null) {
                                // Keeps the raw text of the first child node of IssuerSerialV2,
                                // which verify does not parse or compare.
                                issuerSerials[signerIndex] = nodeIssuerSerial.getFirstChild().getNodeValue();
                                if(logger.isDebugEnabled()) {
                                    print("[checkXADES] Found IssuerSerialV2 for Signer n. "+signerIndex);
                                }
                            }
                    	}
                    } else {
               		   	hasSigningCertV2[signerIndex] = false;
                    }

                    } // end signedSignatureProperties
                    } // end signedProperties
                }
            }
      }
      catch(Exception ex)
      {
         if(logger.isDebugEnabled())
             logger.debug(ex.getMessage(), ex);

         throw new CapiException("SigningTime encoding error", 50025);
      }
      
      // When the last ds:Object has no QualifyingProperties, no unsigned properties are read, so
      // the signer gets no countersignatures, time stamps or embedded revocation data.
      if(qualifyingProperties == null)
    	  return;
      
      // check unsignedproperties
      Node unsignedSignatureProperties;
      try {
       	  Node unsignedProperties = findChildNode(qualifyingProperties, "UnsignedProperties");
          if(unsignedProperties == null)
        	  return;

    	  unsignedSignatureProperties = findChildNode(unsignedProperties, "UnsignedSignatureProperties");
          if(unsignedSignatureProperties == null)
        	  return;
      }
      catch (CapiException capiex) {
    	  if(logger.isDebugEnabled())
              logger.debug(capiex.getMessage(), capiex);
    	  throw capiex;
      }
      catch (Exception ex) {
          if(logger.isDebugEnabled())
              logger.debug(ex.getMessage(), ex);
    	  throw new CapiException("UnsignedProperties error", 50025);
      }

      checkXadesUnsignedProperties(unsignedSignatureProperties, signerIndex);
   }
   
   /**
    * Reads four kinds of unsigned data for one signer. Errors in embedded certificates and
    * revocation values are only logged, while errors in countersignatures and SignatureTimeStamp
    * elements end the parse. The first two lookups use literal "xades:" names, so they find those
    * elements only under that prefix.
    */
   private void checkXadesUnsignedProperties(Node unsignedSignatureProperties, int signerIndex) throws CapiException {
	   // check for certificate values, revocation values and timestamp for all signers
	   // and counter-signature for current signer
	   
	   // search for certificate values for current signer
	   try {
		      if(logger.isDebugEnabled())
		         print("[checkXADES] finding xades:CertificateValues...");
		      
		   	  Node encapsulatedCerts = findChildNode(unsignedSignatureProperties, "xades:CertificateValues");
		      if(encapsulatedCerts != null) {
		    	  ItemList nodes = findChildNodes(encapsulatedCerts, "xades:EncapsulatedX509Certificate");
		    	  if(nodes != null) {
		    		  for(int i=0;i < nodes.getLength();i++) {
		    			  Node x509node = nodes.item(i);
		    			  String str = x509node.getTextContent();
		    			  // These certificates go into this signer's list only, not the shared
		    			  // list, and duplicates are skipped through X509Certificate.equals.
		    			  Certificate x509Certificate = new Certificate(Base64.decode(str));
	                      if(this.certificatesBySigner.get(signerIndex) == null) {
	                    	  this.certificatesBySigner.put(signerIndex,new LinkedList<X509Certificate>());
	                      }
	                      if(!this.certificatesBySigner.get(signerIndex).contains(x509Certificate.getInternalCert())) {
	                    	  this.certificatesBySigner.get(signerIndex).add(x509Certificate.getInternalCert());
	                      }
		    		  }
		    	  }
		   	  }
	   }
	   catch(CapiException capiex) {
		    if(logger.isDebugEnabled())
		    	logger.debug(capiex.getMessage(), capiex);
	   }
	   catch(Exception ex) {
		    if(logger.isDebugEnabled())
		    	logger.debug(ex.getMessage(), ex);
	   }
		  
	   try {
		   if(logger.isDebugEnabled())
		         print("[checkXADES] finding <xades:RevocationValues>...");
		      
		   Node encapsulatedRevocValues = findChildNode(unsignedSignatureProperties, "xades:RevocationValues");
		   if(encapsulatedRevocValues != null) {
			   // parse OCSP values and add them to the signer's OCSP list
			   Node encapsulatedOCSPValues = findChildNode(encapsulatedRevocValues, "xades:OCSPValues");
		       // An OCSP value that fails to parse throws out of this try block, so the CRL values
		       // below are skipped too and the failure is only logged.
		       if(encapsulatedOCSPValues != null)
		    	   parseOcspValues(signerIndex, encapsulatedOCSPValues);
		       // parse CRL values and add them to the signer's CRL list
			   Node encapsulatedCRLValues = findChildNode(encapsulatedRevocValues, "xades:CRLValues");
		       if(encapsulatedCRLValues != null)
		    	   parseCrlValues(signerIndex, encapsulatedCRLValues);
		   }
	    }
	    catch(CapiException capiex) {
	 	    if(logger.isDebugEnabled())
	 	    	logger.debug(capiex.getMessage(), capiex);
	    }
	    catch(Exception ex) {
	 	    if(logger.isDebugEnabled())
	 	    	logger.debug(ex.getMessage(), ex);
	    }
		   
	    // Search for CounterSignatures
	    try {
	      if(logger.isDebugEnabled())
	         print("[checkXADES] finding CounterSignatures...");

	      NodeList cs = null;
	      // The XPath runs only when the first CounterSignature child holds a Signature. It then
	      // selects by namespace every CounterSignature child in the XAdES 1.3.2 namespace that
	      // holds a ds:Signature, so an element made without a namespace passes this first check
	      // but is not selected.
	      Node n = (findChildNode(unsignedSignatureProperties, "CounterSignature"));
	      if(n != null) {
	    	  Node childSignature = findChildNode(n, "Signature");
	    	  if(childSignature != null) {
		   	      XPath xpath =  XPathFactory.newInstance().newXPath();
		   	      xpath.setNamespaceContext(namespaceContext);
		   	      // Select the CounterSignature elements containing a Signature
		   	      XPathExpression expr = xpath.compile("xades:CounterSignature[ds:Signature]");
		   	      cs = (NodeList) expr.evaluate(unsignedSignatureProperties, XPathConstants.NODESET);
            }
	      }
	      
	      if(cs != null && cs.getLength() != 0) {
	    	  if(logger.isDebugEnabled())
	           print("[checkXADES] Signer "+signerIndex+" has: "+cs.getLength()+" Contersignatures");

	          List labeledNodes = new ArrayList();
	
	          for(int i=0;i<cs.getLength();i++)
	          {
          		  if(logger.isDebugEnabled())
		                print("[checkXADES] parsing Countersignature element n. "+i+" ...");
		
	                // Get signature Child
	          	  Node signatureNode = findChildNode(cs.item(i),"Signature");
	
	                if(signatureNode == null)
	                {
	                    if(logger.isDebugEnabled())
	                        print("[checkXADES] CounterSignature error: missing Signature element");
	                }
	                else
	                {
	                   //Verify if countersignature is referred to Signature Value
	                   boolean valid=false;
	                   try
	                   {
	                       if(logger.isDebugEnabled())
		                        print("[checkXADES] Verifying Countersignature is referred to SignatureValue");
	
	                      // Create a key selector that uses a key inside the signature (no DOM Parse here)
	              	        DOMValidateContext vctx = new DOMValidateContext(new InternalKeySelector(document), signatureNode);
	                    XMLSignature sig = signatureFactory.unmarshalXMLSignature(vctx);
	
	                        // Find Node SignatureValue
	                        Node sigValue = (findChildNode(signatureNodes.item(signerIndex), "SignatureValue"));
	                        if(sigValue!=null)
	                        {
	                            Element sigValueElem=(Element) sigValue;
	                            String id = sigValueElem.getAttribute("Id");
	                            if((id==null)||(id.equals("")))
	                            {
	                                if(logger.isDebugEnabled()) print("[checkXADES] missing signatureValue Id for signatureValue the countersignature is referred to");
	                                continue;
	                            }
	                            else
	                            {
	                                if(logger.isDebugEnabled())  print("[checkXADES] Referred SignatureValue has Id: "+id);
	
	                                int refCount = sig.getSignedInfo().getReferences().size();
	                               int k=0;
	                               
	                                while(k < refCount)
	                                {
	                                    Reference currentRef = sig.getSignedInfo().getReferences().get(k);
	                               String refUri = currentRef.getURI();
	                               if (logger.isDebugEnabled())  print("[checkXADES] CounterSignature ReferenceURI is: "+refUri);
	                               if((refUri.compareTo("#"+id)==0)||
	                                  (refUri.compareTo("#xpointer(id('"+id+"'))")==0))
	                               {
	                                  if (logger.isDebugEnabled())  print("[checkXADES] CounterSignature is referred to Signature Value");
	
	                                        valid=true;
	                                        break;
	                                    }
	
	                                    k++;
	                                }
	                            }
	                        }
	                        else
	                        {
	                            if(logger.isDebugEnabled()) print("[checkXADES] Cannot find signatureValue the countersignature is referred to");
	                            continue;
	                        }
	                    }
	                    catch(Exception ex)
	                    {
	                       if(logger.isDebugEnabled())
	                           print("CounterSignature encoding error: "+ex.getMessage());
	                       continue;
	                    }
	
	                    if(!valid)
	                    {
	                        if(logger.isDebugEnabled())
	                            print("[checkXADES] CounterSignature is not referred to Signature Value");
	                    }
	                    else labeledNodes.add(signatureNode);
	                }
	          } // End for
	
	          // The list is assigned whenever at least one CounterSignature was selected, even
	          // when none referenced the SignatureValue, so it can be empty.
	          counterSignatures[signerIndex] = new ItemList(labeledNodes);
	      }
	      else if(logger.isDebugEnabled()) {
	            print("[checkXADES] Signer "+signerIndex+" has not Contersignatures in xades namespace");
	      }
	    }
	    catch(CapiException capiex) {
	     if(logger.isDebugEnabled())
	         logger.debug(capiex.getMessage(), capiex);
	
	        throw capiex;
	    }
	    catch(Exception ex2)
	    {
	     if(logger.isDebugEnabled())
	         logger.debug(ex2.getMessage(), ex2);
	
	       throw new CapiException("CounterSignature encoding error", 50025);
	    }
	
	    // Search SignatureTimeStamps
	    try
	    {
	       if(logger.isDebugEnabled())
	          print("[checkXADES] finding SignatureTimeStamp...");
	
	          // Suffix matching finds direct SignatureTimeStamp children with any prefix, in
	          // document order, which fixes the timeStampIndex used by the getters.
	          ItemList stamps = findChildNodes(unsignedSignatureProperties, "SignatureTimeStamp");
	
	          if((stamps!=null) && (stamps.getLength()!=0))
	          {
	              if(logger.isDebugEnabled())
	                  print("[checkXADES] Signer "+signerIndex+" has: "+stamps.getLength()+" SignatureTimeStamps");
	
	            signatureTimeStamps[signerIndex]=new Element[stamps.getLength()];
	
	            for(int i=0;i<stamps.getLength();i++)
	            {
	               signatureTimeStamps[signerIndex][i]=(Element)stamps.item(i);
	            }
	        } else if (logger.isDebugEnabled()) {
		            print("[checkXADES] Signer "+signerIndex+" has not SignatureTimeStamps");
	        }
	    }
	    catch(Exception ex)
	    {
	       if(logger.isDebugEnabled())
	           logger.debug(ex.getMessage(), ex);
	
	         throw new CapiException("SignatureTimeStamp encoding error", 50025);
	    }
   }
    
    /**
     * Decodes each xades:EncapsulatedOCSPValue text as Base64 and parses it with OcspUtils. A bad
     * value throws out of the loop, so later values in the same list are not read.
     */
    private void parseOcspValues(int signerIndex, Node encapsulatedOCSPValues) throws Exception {    	
        if(encapsulatedOCSPValues == null)
      	  return;
        
        // found xades ocsp values
	    ItemList nodes = findChildNodes(encapsulatedOCSPValues, "xades:EncapsulatedOCSPValue");
	    if(nodes != null) {
	    	for(int i=0; i < nodes.getLength(); i++) {
		         Node ocspNode = nodes.item(i);
	      		 String str = ocspNode.getTextContent();
		         BasicOCSPResp ocspBasicResp = OcspUtils.getInstaceByBytes(Base64.decode(str));
		         if(this.ocspResponsesBySigner.get(signerIndex) == null) {
		        	  this.ocspResponsesBySigner.put(signerIndex,new LinkedList<BasicOCSPResp>());
                 }
                 if(!this.ocspResponsesBySigner.get(signerIndex).contains(ocspBasicResp)) {
                	  this.ocspResponsesBySigner.get(signerIndex).add(ocspBasicResp);
                 }
	    	}
	    }
    }
    
    /**
     * Same steps for xades:EncapsulatedCRLValue using the CRL class; duplicates are skipped
     * through contains and therefore CRL.equals.
     */
    private void parseCrlValues(int signerIndex, Node encapsulatedCRLValues) throws Exception {
  	  if(encapsulatedCRLValues == null)
  		  return;
  	  
  	  // found xades crl values
  	  ItemList nodes = findChildNodes(encapsulatedCRLValues, "xades:EncapsulatedCRLValue");
  	  if(nodes != null) {
  		  for(int i=0; i < nodes.getLength(); i++) {
  	        Node crlValueNode = nodes.item(i);
			String str = crlValueNode.getTextContent();
            CRL x509Crl = new CRL(Base64.decode(str));
            if(this.crlsBySigner.get(signerIndex) == null) {
          	  this.crlsBySigner.put(signerIndex,new LinkedList<CRL>());
            }
            if(!this.crlsBySigner.get(signerIndex).contains(x509Crl)) {
          	  this.crlsBySigner.get(signerIndex).add(x509Crl);
            }
  		  }
  	  }
    }

   // General Purpose definitions
   protected class ItemList implements NodeList {
         /**
          * Mutable NodeList over a plain List, so countersignature nodes can be collected and
          * appended later; it works on the list passed in, so later changes to that list show
          * through.
          */
         private List<Node> nodes=null;

         ItemList(List<Node> nodes_i)
         {
             nodes=nodes_i;
         }

         public Node item(int index)
         {
             return(nodes.get(index));
         }

         public int getLength()
         {
             return(nodes.size());
         }

      public void add(Node node) {
      	nodes.add(node);
      }
   }

      protected void print(String message)
      {
        logger.debug("[SignedXMLEnvelope] "+message);
      }

    /**
     * Serializes the signer's ds:Signature subtree from the current DOM through DOM Load and Save
     * into a StringWriter and returns it as UTF-8 bytes. Countersignature elements added since
     * parsing are therefore included. Unlike the getters above, it runs no mode or index check.
     */
    public byte[] getRawSignature(int signerIndex) {
        DOMImplementationLS lsImpl = (DOMImplementationLS) document.getImplementation();
    	LSSerializer ser = lsImpl.createLSSerializer();
    	LSOutput out = lsImpl.createLSOutput();
    	out.setEncoding("UTF-8");
    	StringWriter actualSignXMLoutput = new StringWriter();
    	out.setCharacterStream(actualSignXMLoutput);
    	ser.write(signatureNodes.item(signerIndex), out);
    	String outStr = actualSignXMLoutput.toString();
    	try {
			return outStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return outStr.getBytes();
		}
    }
    
    /**
     * Its null initializer runs before any constructor body despite its place in the file; the
     * main constructor then assigns it before parseSignatures, and checkXadesUnsignedProperties
     * reads it.
     */
    private NamespaceContext namespaceContext = null;

    /**
     * These per-signer getters return the internal list, or null for a signer with no entry,
     * rather than an empty list.
     */
    public LinkedList<X509Certificate> getCertificates(int signerIndex) throws Exception {
    	return this.certificatesBySigner.get(signerIndex);
    }
    
    public LinkedList<CRL> getCRLS(int signerIndex) throws CapiException, CRLException, CMSException {
    	return this.crlsBySigner.get(signerIndex);
    }
    
    public LinkedList<BasicOCSPResp> getBasicOCSPResponses(int signerIndex) throws CMSException, CRLException {
    	return this.ocspResponsesBySigner.get(signerIndex);
    }
    
    /**
     * True when either certificate form was found under SignedSignatureProperties; no mode or
     * range check is made.
     */
    public boolean hasSigningCertificate(int signerIndex) {
    	return (hasSigningCert[signerIndex] || hasSigningCertV2[signerIndex]);
    }
    
    /**
     * Applies one algorithm, looked up by URI through the DOM TransformService, to the element's
     * subtree and returns the output bytes. The cast requires OctetStreamData output, which
     * canonicalization algorithms produce, and an unknown URI raises NoSuchAlgorithmException.
     */
    private static byte[] transformElement(Element element, String transformUri)
        throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, TransformException
    {
        TransformService ts = TransformService.getInstance(transformUri, "DOM");
        DOMValidateContext refCtx = new DOMValidateContext(new InternalKeySelector(null), element);
        ts.init(new DOMStructure(element), null);
        Data data = ts.transform(new DOMSubTreeData(element, false), refCtx);
        OctetStreamData octetStreamData = (OctetStreamData) data;
        InputStream in = octetStreamData.getOctetStream();
        return IOUtils.toByteArray(in);
    }
}
