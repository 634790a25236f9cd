/*
 * Collects the revocation data and certificates needed for long-term validation of one certificate
 * and returns them as an LTResource. resolve looks up the certificate's chain in the CertDb, and
 * for each other chain entry adds that certificate, then asks the OCSP responder named in the
 * certificate's authority information access for a response with that entry as issuer; when no
 * usable response comes back it falls back to a CRL. requestOcspResponse and getOcspUrl turn every
 * failure into null, which resolve takes as the signal to use the CRL. The network config and
 * CertDb set in the constructor serve every step.
 */
package it.sellatec.ellips.capi.signature;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.ChainEntry;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.crl.CRLUtils;
import zalmeno.validator.x509status.ocsp.HttpOCSPClient;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

/**
 * Utility class to resolve required LT resources, such as OCSP responses and
 * certificates, or CRLs.
 *
 */
public class LTResourceResolver {
	
    /**
     * Used for OCSP and CRL requests; stays at HTTP.defaultConfig unless the constructor gets a
     * non-null config.
     */
    private NetworkConfig networkConfig = HTTP.defaultConfig;

    /**
     * Not defaulted: resolve calls it without a check, so it must be non-null before resolve is
     * used.
     */
    private CertDb certDb;
    
    private Logger logger;
    
	public LTResourceResolver(NetworkConfig networkConfig, Logger logger, CertDb certdb) {
		
		if (networkConfig != null) {
			this.networkConfig = networkConfig;
		}
		
		if (logger == null) {
			  this.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		}
		else 
		{
			this.logger = logger;
		}
		
		this.certDb = certdb;
	}


	public LTResource resolve(Certificate certificate)
			throws CapiException, IOException, CertificateException {
		// A null date skips the production-date check, so the first response carrying certificates
		// is kept.
		return resolve(certificate, null);
	}
    
	     
	public LTResource resolve(Certificate certificate, Date minimumOcspResponseProductionDate) 
	throws CapiException, IOException, CertificateException{
		
		LTResource resources = new LTResource();
		

        CertChain certificateChain = certDb.retrieveCertificateChain(certificate);

        // No parent on the start entry means no issuer was found, and without an issuer no
        // revocation data can be requested, so this fails early with code 1003.
        if (certificateChain.getStartEntry().getParent() == null) {
            throw new CapiException("Unable to resolve the certificate chain for cert "
                    + certificate.getSubjectDN(), 1003);
        }
        
		SimpleDateFormat timeFmt;
		timeFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		timeFmt.setTimeZone(Constants.DEFAULT_TIMEZONE);
       
        // Only the certificate itself is skipped; each other entry serves as issuer for a request
        // about the certificate, so a chain with two ancestors leads to two OCSP requests or CRL
        // lookups.
        for (ChainEntry cur : certificateChain) {
        	
        	//skip the main certificate
			if (cur.getCert().equals(certificate))  continue;
			
			//adding the other chain certificates
			resources.addCert(cur.getCert());
			
			OCSPResponse ocspResponse = null;
			// Only a response produced too early causes a retry; a null or certificate-less
			// response ends the loop at once and sends this entry to the CRL branch.
			int maxTrialCount=2;

        	for (int i = 0; i < maxTrialCount; i++) {
				ocspResponse = requestOcspResponse(certificate, cur.getCert());
				if ( ocspResponse == null ) break;
				
				if (ocspResponse.getBasicOcspResponse().getCerts() == null
						|| ocspResponse.getBasicOcspResponse().getCerts().length == 0) {
					logger.debug("OCSP response for certificate " + 
							certificate.getSubjectDN() + 
							" has not certificate itself. Try with CRL...");

					//Let's try with CRL
					ocspResponse = null; //Mark as null, because it is a OCSPResponse for no certificate
					break;
				}

				//check for the produced date in the ocspResponse, if date was provided
				
				boolean validResult = true;
				// Declared inside the loop, so the thrown message holds only the last attempt's
				// error.
				String error = "";
				if (minimumOcspResponseProductionDate != null) {						
					Date ocspResponseProductionDate = ocspResponse.getProducedAt();
					// Example: with a minimum of 10:00:05, a response produced at 10:00:00 is
					// rejected and, after a one-second wait, a second is requested; one produced
					// at 10:00:06 is kept, an earlier one throws below.
					if ( ocspResponseProductionDate.before( minimumOcspResponseProductionDate)) {
						//something went wrong, retrying
						validResult = false;
						
						String dateError = String.format("OCSP response date (%s) produced before than time stamp (%s)",
								timeFmt.format(ocspResponseProductionDate),
								timeFmt.format(minimumOcspResponseProductionDate)
								);
						
						logger.debug("trial " + (i+1) + ": " + 
									 dateError);
						
						error = error + dateError;
					}
				}
				
				
				if (validResult) {
					//risposta valida, esco dal ciclo
					break;
				} else {
					
					//OCSP response invalid, re-trying
					if (i == maxTrialCount - 1) {
						throw new CapiException(error, 1003);
					}
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						// The interrupt flag is restored, but the second attempt still runs.
						Thread.currentThread().interrupt();
					}
				}
        	}

        	if (ocspResponse != null) {
	            resources.addOcspResponse(ocspResponse);
	            for (X509CertificateHolder cert :  ocspResponse.getBasicOcspResponse().getCerts()) {
	                JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider);
	                Certificate ocspRespCert = new Certificate(converter.getCertificate(cert));
	                
	                resources.addCert(ocspRespCert);
	                
                try {
	                // If the responder certificate does not verify against the current entry's
	                // key, its own chain is looked up and, when resolved, every entry of it is
	                // added so the responder's issuers travel with the response.
	                ocspRespCert.getInternalCert()
	                    .verify(cur.getCert().getPublicKey());
                }
	                catch(Exception e) {
	                    CertChain ocspRespCertChain = certDb.retrieveCertificateChain(ocspRespCert);
	                    if (ocspRespCertChain.getStartEntry().getParent() != null) {
	                    for (ChainEntry c : ocspRespCertChain) {
		                        resources.addCert(c.getCert());
	                    }
	                }
	            }
	            }        	            
	        } else {
        		
        		//Fallback su CRL
        		Date resolutionDate = new Date();
        		// CRLONLY restricts the validator config to CRL checking; the CRL is fetched for
        		// the certificate as of now through the same network config and CertDb.
        		ValidatorConfig validatorConfig = new ValidatorConfig();
        		validatorConfig.setElement("verify.mode", "CRLONLY");
				CRL crl = CRLUtils.getCrlForCertificate(new UrlClient(networkConfig),
						validatorConfig, certificate,
						resolutionDate, certDb);
        	
        		if (crl != null) {
        			resources.addCrl(crl);
        		}
        		else {
        			// With neither an OCSP response nor a CRL this entry has no revocation data,
        			// so the whole resolve fails with code 30005.
        			throw new CapiException("Unable to get revocation status for certificate "
        					+ certificate.getSubjectDN(), 30005);
        		}
        	}
        }
        
        // check if the certificate is resolved
        if (!resources.isResolved())
            throw new CapiException("Unable to resolve LT resources for certificate "
                    + certificate.getSubjectDN(), 1003);

        return resources;
    }
    
    private OCSPResponse requestOcspResponse(Certificate certificate, Certificate issuerCertificate) {
        try {
            HttpOCSPClient httpClient = new HttpOCSPClient(networkConfig, logger, certDb);
            // getOcspUrl is called twice here, parsing the extension each time.
            if (getOcspUrl(certificate) == null) return null;
            return httpClient.sendOCSPRequest(getOcspUrl(certificate), certificate, issuerCertificate);
                    

        } catch (CapiException e) {
        	// Errors are logged and swallowed so an unreachable or failing responder yields null
        	// and resolve falls back to a CRL instead of failing.
        	logger.error("unable to call OCSP: " + e.getMessage() + " " + e.getErrorCode(), e);
        }
        catch (OCSPException e) {
        	logger.error("unable to call OCSP: " + e.getMessage(), e);
        }
        catch (Exception e) {
        	logger.error("unable to call OCSP: " + e.getMessage(), e);
        }
        return null;
    }
    
    private String getOcspUrl(Certificate cert) {
        try {
            // The returned bytes are the DER octet string wrapping the extension, which
            // fromExtensionValue unwraps before the sequence is parsed.
            byte[] aia = cert.getInternalCert().getExtensionValue(Extension.authorityInfoAccess.getId());

            if (aia == null)
                return null;

        	AuthorityInformationAccess auth = AuthorityInformationAccess
                    .getInstance((ASN1Sequence) X509ExtensionUtil.fromExtensionValue(aia));

        	for (AccessDescription accessDescription : auth.getAccessDescriptions()) {
                // The first OCSP access description wins; other access methods and later OCSP
                // entries are ignored, and the location is read as a tagged URI GeneralName.
                if (accessDescription.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
                    return ((DERTaggedObject) accessDescription.getAccessLocation().toASN1Primitive())
                            .getObjectParser(GeneralName.uniformResourceIdentifier, true).toASN1Primitive().toString();
            }
            }
        } catch (Exception e) {
        	// A malformed extension is logged and reported as no URL, which sends resolve to the
        	// CRL path.
        	logger.error(e.getMessage(), e);
        }
        return null;
    }

}
