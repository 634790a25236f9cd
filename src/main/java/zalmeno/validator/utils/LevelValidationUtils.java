/*
 * Decides whether a signature reaches level T or LT from a timestamp, the signer and TSA
 * certificates, and the embedded OCSP responses and CRLs. validateLevel turns raw CRLs into RefCRL
 * entries and hands off to validateLevelByRefCRL. That method builds in-memory certificate
 * databases from the supplied chain to find the signer and TSA chains, then asks checkCertStatus
 * for each certificate's revocation state at the verification date. checkCertStatus tries the CRL
 * references first and only then the OCSP responses, accepting a responder only when its chain
 * leads to the issuer named in the response. computeCertLevel classifies each imported certificate
 * to pick the service type it is stored under.
 */
package zalmeno.validator.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.validator.bean.CertStatusValidation;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.VerifiedSerial;
import zalmeno.validator.constants.StatusValidation;
import zalmeno.validator.parser.utils.CRLUtils;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

public class LevelValidationUtils {

  /**
   * Entry point taking raw CRLs; the timestamp's own date becomes the verification date for every
   * later check. Without a timestamp or a TSA certificate, or when the timestamp calls throw, the
   * result carries only the signer certificate and no level.
   */
  public static LevelValidation validateLevel(TimeStampToken tst, Certificate signerCert, LinkedList<Certificate> chain, LinkedList<BasicOCSPResp> ocsps, LinkedList<CRL> signerCRLs, Logger log,
      NetworkConfig conf) {
    LevelValidation lv = new LevelValidation();
    lv.setSignerCertificate(signerCert);
    if (tst == null) {
      return lv;
    }
    // The CRL references are built against the chain plus the TSA certificate, so a CRL issued by
    // the TSA's issuer can be matched too; the chain passed on below still excludes the TSA
    // certificate.
    LinkedList<Certificate> certs = new LinkedList<>();
    Certificate cert;
    try {
      cert = tst.getTSACert();
      if (cert == null) {
        return lv;
      }
      if (chain != null) {
        certs.addAll(chain);
      }
      certs.add(cert);
      LinkedList<RefCRL> refCrls = new LinkedList<>();
      if (signerCRLs != null) {
        for (CRL crl : signerCRLs) {
          CRLUtils.addRefCrl(refCrls, crl, certs);
        }
      }
      return validateLevelByRefCRL(tst.getDate(), signerCert, cert, chain, ocsps, refCrls, log, conf);
    } catch (ApiGeneralException ex) {
      if (log != null) {
        log.error("Invalid timestamp: " + ex.getMessage());
      }
    } catch (CapiException ex) {
      if (log != null) {
        log.error("Invalid timestamp: " + ex.getMessage());
      }
    }
    return lv;
  }

  /**
   * Fills a LevelValidation step by step, so a failed chain or status check only leaves that field
   * unset and logs the error instead of aborting. The level becomes T as soon as a TSA certificate
   * is present, and is raised to LT only when both chains verify and both statuses come from
   * embedded revocation data.
   */
  public static LevelValidation validateLevelByRefCRL(Date verificationDate, Certificate signerCert, Certificate tsaCert, LinkedList<Certificate> chain, LinkedList<BasicOCSPResp> ocsps,
      LinkedList<RefCRL> refCrls, Logger log, NetworkConfig conf) {
    LevelValidation lv = new LevelValidation();
    lv.setSignerCertificate(signerCert);
    lv.setChain(chain);
    lv.setOcsps(ocsps);
    lv.setCrls(refCrls);
    lv.setVerificationDate(verificationDate);
    if (tsaCert != null) {
      lv.setTsaCertificate(tsaCert);
      lv.setLevel(SignatureLevel.T);
    }
    if (chain != null) {
      // A fresh database is opened for each chain lookup because removeServiceItem changes its
      // contents; try-with-resources closes it even when the lookup throws.
      try (CertDb certDb = buildCertDb(chain, conf)) {
        // The signer certificate is dropped from the imported items first, so its chain is looked
        // up from the other certificates in the list.
        if (certDb.containsCertificate(signerCert)){
          certDb.removeServiceItem(signerCert);
        }
        CertChain cchain = certDb.retrieveCertificateChain(signerCert);
        // A chain that exists but does not pass overAllOk is treated like no chain, so the signer
        // chain stays null and LT cannot be reached.
        if (cchain != null && cchain.overAllOk()) {
          lv.setSignerChain(cchain);
        }
      } catch (CapiException | IOException | NullPointerException ex) {
        if (log != null) {
          log.error("Error verifying signer certificate chain: " + ex.getMessage());
        }
      }
    }
    if (chain != null) {
      // A null TSA certificate reaches this block when a chain is given; the resulting
      // NullPointerException is caught below and the TSA chain stays unset.
      try (CertDb certDb = buildCertDb(chain, conf)) {
        if (certDb.containsCertificate(tsaCert)){
          certDb.removeServiceItem(tsaCert);
        }
        CertChain cchain = certDb.retrieveCertificateChain(tsaCert);
        if (cchain != null && cchain.overAllOk()) {
          lv.setTsaChain(cchain);
        }
      } catch (CapiException | NullPointerException | IOException ex) {
        if (log != null) {
          log.error("Error verifying TSA certificate chain: " + ex.getMessage());
        }
      }
    }

    try {
      lv.setSignerStatus(checkCertStatus(verificationDate, signerCert, chain, ocsps, refCrls, conf));
    } catch (CapiException | NullPointerException | CertificateException | OCSPException | IOException | OperatorCreationException ex) {
      if (log != null) {
        log.error("Error checking CRL/OCSP status for signer: " + ex.getMessage());
      }
    }

    try {
      lv.setTsaSignerStatus(checkCertStatus(verificationDate, tsaCert, chain, ocsps, refCrls, conf));
    } catch (CapiException | NullPointerException | CertificateException | OCSPException | IOException | OperatorCreationException ex) {
      if (log != null) {
        log.error("Error checking CRL/OCSP status for TSA: " + ex.getMessage());
      }
    }
    CertStatusValidation signerStatus = lv.getSignerStatus();
    CertStatusValidation tsaStatus = lv.getTsaSignerStatus();
    // Either status is null only when its check threw; the LT decision is then skipped and the
    // level stays T or unset.
    if (signerStatus != null && tsaStatus != null) {
      boolean revCheckOk = signerStatus.getValidationType() == StatusValidation.EMBEDDED_CRL || signerStatus.getValidationType() == StatusValidation.EMBEDDED_OCSP;
      boolean tsaRevCheckOk = tsaStatus.getValidationType() == StatusValidation.EMBEDDED_CRL || tsaStatus.getValidationType() == StatusValidation.EMBEDDED_OCSP;
      boolean chainOk = (lv.getSignerChain() != null && lv.getTsaChain() != null);
      // The "not LT" notes are logged only when both chains are fine, so they point at missing
      // revocation data as the sole reason.
      if (chainOk && log != null) {
        if (!revCheckOk) {
          log.info("Formato non LT: non sono state trovate informazioni di revoca embedded per il signer {}", signerCert.getSubjectDN());
        }
        if (!tsaRevCheckOk) {
          log.info("Formato non LT non sono state trovate informazioni di revoca embedded per la TSA {}", tsaCert.getSubjectDN());
        }
      }
      if (revCheckOk && tsaRevCheckOk && chainOk) {
        lv.setLevel(SignatureLevel.LT);
      }
    }

    return lv;
  }

  /**
   * Returns revocation status as of verificationDate. Embedded CRL references are searched first;
   * OCSP responses are consulted only when no CRL covers the certificate. The first matching
   * source wins, and later sources are never looked at.
   */
  private static CertStatusValidation checkCertStatus(Date verificationDate, Certificate cert, LinkedList<Certificate> certs, LinkedList<BasicOCSPResp> ocspList, LinkedList<RefCRL> refCrlList,
      NetworkConfig conf) throws CertDBException, CapiException, CertificateEncodingException, CertificateException, OCSPException, IOException, OperatorCreationException {
    CertStatusValidation status = new CertStatusValidation();
    if (cert == null) {
      return status;
    }
    if (refCrlList != null) {
      for (RefCRL crl : refCrlList) {
        // A CRL whose next update falls before the verification date is stale for that moment and
        // ignored; for example, a next update of March 1 with a verification date of March 5 is
        // skipped.
        if (crl.getNextUpdate().before(verificationDate)) {
          continue;
        }
        for (VerifiedSerial serial : crl.getVerifiedSerial()) {
          // The serial is compared as the BigInteger's base-16 text, so 255 is matched against the
          // string "ff".
          if (serial.getSerial().equals(cert.getSerialNumber().toString(16))) {
            status.setValidationType(StatusValidation.EMBEDDED_CRL);
            status.setCrl(crl);
            // A revocation dated after the verification date does not count: a certificate revoked
            // on the 10th but checked for the 5th is reported as not revoked, though the CRL still
            // becomes the source.
            if (serial.isRevoked() && serial.getRevocationDate().before(verificationDate)) {
              status.setReasonCode(serial.getReasonCode());
              status.setRevocationDate(serial.getRevocationDate());
              status.setRevoked(true);
            } else {
              status.setRevoked(false);
            }
            break;
          }
        }
        // Stops at the first CRL that lists the serial, even if a later CRL says otherwise.
        if (status.getValidationType() != StatusValidation.NONE) {
          break;
        }
      }
    }

    if (status.getValidationType() != StatusValidation.NONE) {
      return status;
    }
    if (ocspList != null) {
      try (CertDb certDb = buildCertDb(certs, conf)) {
        for (BasicOCSPResp ocsp : ocspList) {
          // Responses produced before the verification date are skipped, so only responses
          // produced at or after it can decide the status.
          if (ocsp.getProducedAt().before(verificationDate)) {
            continue;
          }
          // Only the first single response in each OCSP reply is examined.
          if (cert.getSerialNumber().equals(ocsp.getResponses()[0].getCertID().getSerialNumber())) {
            // Each certificate embedded in the response is tried as the responder; it counts only
            // when its own chain verifies and its direct parent matches the issuer hash in the
            // response's CertID.
            for (X509CertificateHolder holder : ocsp.getCerts()) {
              Certificate capiCert = new Certificate(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(holder));
              if (certDb.containsCertificate(capiCert)){
                certDb.removeServiceItem(capiCert);
              }
              CertChain capiCertChain = certDb.retrieveCertificateChain(capiCert);
              if (capiCertChain != null && capiCertChain.overAllOk() && capiCertChain.getStartEntry().getParent() != null && ocsp.getResponses()[0].getCertID().matchesIssuer(
                  new X509CertificateHolder(capiCertChain.getStartEntry().getParent().getCert().getInternalCert().getEncoded()), new JcaDigestCalculatorProviderBuilder().build())) {
                JcaContentVerifierProviderBuilder vbuild = new JcaContentVerifierProviderBuilder();
                vbuild.setProvider(ProvUtils.bcProvider);
                // an unknown status is no proof either way
                if (ocsp.isSignatureValid(vbuild.build(capiCert.getPublicKey())) && !(ocsp.getResponses()[0].getCertStatus() instanceof UnknownStatus)) {
                  status.setValidationType(StatusValidation.EMBEDDED_OCSP);
                  status.setOcsp(ocsp);
                  // BouncyCastle reports a good status as null, so the cast yields null for a good
                  // certificate and the else branch records it as not revoked.
                  RevokedStatus revStatus = (RevokedStatus) ocsp.getResponses()[0].getCertStatus();
                  if (revStatus != null && revStatus.getRevocationTime().before(verificationDate)) {
                    status.setRevocationDate(revStatus.getRevocationTime());
                    status.setReasonCode(revStatus.getRevocationReason());
                    status.setRevoked(true);
                  } else {
                    status.setRevoked(false);
                  }
                  break;
                }
              }
            }
          }
          // Leaves the response loop once one accepted response has set the source.
          if (status.getValidationType() != StatusValidation.NONE) {
            break;
          }
        }
      }
    }
    return status;
  }

  /**
   * Imports each certificate as a service item in a new in-memory database. The caller owns the
   * returned database and must close it; on a failure during import it is closed here before the
   * exception is rethrown.
   */
  private static CertDb buildCertDb(List<Certificate> certs, NetworkConfig conf) throws CapiException, IOException {
    CertDb certDb = CertDbBuilder.get().setNetworkConfig(conf).setType(CertDbType.MEMORY).build();
    X509ServiceDbItem item;
    try {
      for (Certificate c : certs) {
        int level = computeCertLevel(c);
        // computeCertLevel returns one of 1, 2, 4, 8, 16, 32 or 64; only 1 and 2 have a bit in the
        // mask 3. For example, a key usage value of 1 returns 2 and gets the unspecified type,
        // while a value of 0 with no extended key usage returns 16 and gets the Fea type.
        if ((level & 3) == 0) {
          item = new X509ServiceDbItem(c, TSLServiceTypeIdentifiers.Fea);
        } else {
          item = new X509ServiceDbItem(c, TSLServiceTypeIdentifiers.unspecified);
        }
        certDb.importService(item);
      }
    } catch (CapiException | RuntimeException e) {
      certDb.close();
      throw e;
    }
    return certDb;
  }

  // Classifies a certificate from its key usage and extended key usage flags.
  private static int computeCertLevel(Certificate cert) throws CapiException {

    // The returned value depends only on the key usage integer, the extended key usage OIDs, the
    // criticality of both extensions and the CNS authentication flag.
    boolean criticalKu = cert.isCritical(X509Extension.keyUsage.getId());
    int ku = cert.getKeyUsage();
    boolean criticalEKu = cert.isCritical(X509Extension.extendedKeyUsage.getId());
    String[] extKeyUsage = cert.getExtendedKeyUsage();
    boolean timestampOId = false;
    String timeStampingOid = "1.3.6.1.5.5.7.3.4";
    String eca_certcl_timeStamping = "1.3.159.5.1";
    String peppol_timeStamping = "1.2.840.113583.1.1.5";
    // Notes whether the first of the three accepted OIDs appears; only the branches below that
    // lack the bit 2 test read this flag.
    for (int i = 0; i < extKeyUsage.length; i++) {
      if (timeStampingOid.equals(extKeyUsage[i])) {
        timestampOId = true;
        break;
      }
    }
    // With no key usage, any extended usage outside the three accepted OIDs gives 32, or 64 when
    // that extension is critical; otherwise the result is 16.
    if (ku == 0) {
      if (extKeyUsage.length > 0) {
        for (int i = 0; i < extKeyUsage.length; i++) {
          if (!timeStampingOid.equals(extKeyUsage[i]) && !eca_certcl_timeStamping.equals(extKeyUsage[i]) && !peppol_timeStamping.equals(extKeyUsage[i])) {
            return criticalEKu ? 64 : 32;
          }
        }
        return 16;
      } else {
        return 16;
      }
    } else {
      if ((ku & 2) > 0) {
        // For key usage 2 or 3 with no extended usage, only 2 with a critical key usage returns 1;
        // every other case without a foreign OID returns 2.
        if (ku == 2 || ku == 3) {
          if (extKeyUsage.length > 0) {
            for (int i = 0; i < extKeyUsage.length; i++) {
              if (!timeStampingOid.equals(extKeyUsage[i]) && !eca_certcl_timeStamping.equals(extKeyUsage[i]) && !peppol_timeStamping.equals(extKeyUsage[i])) {
                return criticalEKu ? 64 : 32;
              }
            }
            return 2;
          } else if (ku == 2) {
            return criticalKu ? 1 : 2;
          } else {
            return 2;
          }
        }
        // Bit 2 is set here alongside other bits; if any bit of 0xc is also set, the result is 16
        // unless a foreign extended usage forces 32 or 64.
        if ((ku & 0xc) > 0) {
          if (extKeyUsage.length > 0) {
            for (int i = 0; i < extKeyUsage.length; i++) {
              if (!timeStampingOid.equals(extKeyUsage[i]) && !eca_certcl_timeStamping.equals(extKeyUsage[i]) && !peppol_timeStamping.equals(extKeyUsage[i])) {
                return criticalEKu ? 64 : 32;
              }
            }
            return 16;
          } else {
            return 16;
          }
        } else {
          // Remaining values with bit 2 set always return 32 or 64, picked by extended usage
          // criticality for a foreign OID and otherwise by key usage criticality.
          if (extKeyUsage.length > 0) {
            for (int i = 0; i < extKeyUsage.length; i++) {
              if (!timeStampingOid.equals(extKeyUsage[i]) && !eca_certcl_timeStamping.equals(extKeyUsage[i]) && !peppol_timeStamping.equals(extKeyUsage[i])) {
                return criticalEKu ? 64 : 32;
              }
            }
            return criticalKu ? 64 : 32;
          } else {
            return criticalKu ? 64 : 32;
          }
        }
      } else {
        // The CNS authentication flag overrides the key usage bits in this branch and returns 16.
        if (cert.isCNSAuthentication()) {
          return 16;
        }
        if (ku == 1) {
          return 2;
        } else {
          if ((ku & 0xd) > 0) {
            // For these four values, the first accepted OID among the extended usages gives 4 with
            // a critical key usage or 8 without; other extended usages give 32 or 64; none gives
            // 16.
            if (ku == 8 || ku == 4 || ku == 12 || ku == 5) {
              if (extKeyUsage.length > 0) {
                if (timestampOId) {
                  return criticalKu ? 4 : 8;
                } else {
                  return criticalEKu ? 64 : 32;
                }
              } else {
                return 16;
              }
            } else if ((ku & 2) > 0) {
              if (extKeyUsage.length > 0) {
                if (timestampOId) {
                  return 16;
                } else {
                  return criticalEKu ? 64 : 32;
                }
              } else {
                return 16;
              }
            } else {
              // Other values with a bit of 0xd set return 4 or 8 unless the extended usages lack
              // the first accepted OID, which gives 32 or 64.
              if (extKeyUsage.length > 0) {
                if (timestampOId) {
                  return criticalKu ? 4 : 8;
                } else {
                  return criticalEKu ? 64 : 32;
                }
              } else {
                return criticalKu ? 4 : 8;
              }
            }
          } else if ((ku & 0xe) == 0) {
            if (extKeyUsage.length > 0) {
              if (timestampOId) {
                return criticalKu ? 64 : 32;
              } else {
                return criticalEKu ? 64 : 32;
              }
            } else {
              return criticalKu ? 64 : 32;
            }
          } else {
            return 16;
          }
        }
      }
    }

  }

  /**
   * Recomputes the status of any certificate from the date, chain, OCSP responses and CRL
   * references already stored in a LevelValidation; level must not be null.
   */
  public static CertStatusValidation retrieveCertificateStatus(Certificate cert, LevelValidation level, NetworkConfig conf)
      throws CertDBException, CapiException, CertificateEncodingException, CertificateException, OCSPException, IOException, OperatorCreationException {
    return checkCertStatus(level.getVerificationDate(), cert, level.getChain(), level.getOcsps(), level.getCrls(), conf);
  }
}
