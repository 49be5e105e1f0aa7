/*
 * Reads license strings using a public key from a certificate embedded as Base64 text, which the
 * static initializer decodes once when the class loads. The constructor decrypts a license and
 * splits it at the first '|' into a key and a yyyyMMdd expiry. For the demo license it replaces
 * that expiry with one stored in user preferences, or seven days ahead if none is stored.
 * isExpired also checks a static set of licenses that package code has marked expired, and
 * equality on key plus expiry lets those set lookups match separately built instances.
 */
package syrelor.server.license;

import syrelor.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

public class License
   {
   public static class LicenseException extends Exception
      {
      public LicenseException(Throwable cause)
         {
         super(cause);
         }
      }

   /*
    * A license string is Base64 encoded RSA cipher text.  Decrypted with the public key of the
    * embedded certificate it consists of two parts separated by the '|' character:
    * a) a license key string; and
    * b) the license expiration date in yyyyMMdd format.
    * i.e.
    *   Key String      Date String
    *   KLM349473      |20070611
    */

   // The embedded certificate; the first 74 characters are skipped before decoding
   private static final String CERTIFICATE_STRING =
      "SYRELOR_WELCOMES_YOU____BUT_SHOULD_YOU_REALLY_BE_LOOKING_AT_THIS?__Qcm92b\n" +
      "MIIB6zCCAZUCBEVc0lkwDQYJKoZIhvcNAQEEBQAwfzELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAlVU\n" +
      "MQ4wDAYDVQQHEwVQcm92bzEhMB8GA1UEChMYQWdpbGVUcmFjayBTb2Z0d2FyZSwgTExDMRMwEQYD\n" +
      "VQQLEwpBZ2lsZVRyYWNrMRswGQYDVQQDExJBZ2lsZVRyYWNrIExpY2Vuc2UwHhcNMDYxMTE2MjEw\n" +
      "NDI1WhcNMDcwMjE0MjEwNDI1WjB/MQswCQYDVQQGEwJVUzELMAkGA1UECBMCVVQxDjAMBgNVBAcT\n" +
      "BVByb3ZvMSEwHwYDVQQKExhBZ2lsZVRyYWNrIFNvZnR3YXJlLCBMTEMxEzARBgNVBAsTCkFnaWxl\n" +
      "VHJhY2sxGzAZBgNVBAMTEkFnaWxlVHJhY2sgTGljZW5zZTBcMA0GCSqGSIb3DQEBAQUAA0sAMEgC\n" +
      "QQC4YrNyH4dTP1xxBsh42IFutI3T2hP0HLWX9FrqCL2m5741/PuMTqV3Wr1GrFF4BCcrQLHW68IH\n" +
      "Td2VnUw/40NvAgMBAAEwDQYJKoZIhvcNAQEEBQADQQAfAsZzacIuwQdolZzksuUYflS6sisQc2q8\n" +
      "VWfzTVFlu8DenfZrv8eNpkyxiYlbyemfldsrnKZVTXME69Uk238N";

   private static X509Certificate CERTIFICATE;
   private static PublicKey KEY;
   /**
    * Any failure here is rethrown unchecked, so the class fails to initialize and no License can
    * be used.
    */
   static
      {
      try
         {
         CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
         byte[] certBytes = Base64.decode(CERTIFICATE_STRING.substring(74));
         ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
         CERTIFICATE = (X509Certificate)certificateFactory.generateCertificate(inputStream);
         KEY = CERTIFICATE.getPublicKey();
         }
      catch (Exception e)
         {
         throw new RuntimeException(e);
         }
      }

   public static String decryptString(String license) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
      {
      byte[] licenseBytes = Base64.decode(license);
      Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.DECRYPT_MODE,KEY);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      CipherOutputStream cos = new CipherOutputStream(baos,cipher);
      cos.write(licenseBytes);
      // close() runs the cipher's final step, so the buffer is complete only after it. The bytes
      // then become a String in the platform default charset.
      cos.close();
      baos.close();
      return new String(baos.toByteArray());
      }

   /**
    * The demo key license string for the program
    */
   public static String DEMO_LICENSE = "DUtWlSGjt4/Ezhe6RI3PCu/1/cVdHnJoeY8IQUpEgTEg7H1a9JSrtvgneEb9NdQD+NZMOaMRfDOLtgLeR1dHgA==";

   /**
    * A LicenseException from the constructor becomes null, so callers must check for null instead
    * of catching it.
    */
   public static License getInstance(String license)
      {
      try
         {
         return new License(license);
         }
      catch (LicenseException e)
         {
         return null;
         }
      }

   /**
    * Licenses in this set count as expired whatever their date. Lookups use equals and hashCode,
    * so any License with the same key and expiry matches an entry.
    */
   private static Set<License> expiredLicenses = new HashSet<License>();

   static void clearExpiredLicenses()
      {
      expiredLicenses.clear();
      }

   static void forceExpireLicense(License license)
      {
      expiredLicenses.add(license);
      }

   public License(String license) throws LicenseException
      {
      try
         {
         this.license = license;
         String decryptedLicense = decryptString(license);
         // indexOf finds the first '|'. With no '|' it returns -1, substring throws, and the
         // constructor reports a LicenseException. For example, decrypted text "AB|x" gives key
         // "AB" and date part "x", which then fails to parse.
         key = decryptedLicense.substring(0,decryptedLicense.indexOf('|'));
         DateFormat format = new SimpleDateFormat("yyyyMMdd");
         String datePartString = decryptedLicense.substring(decryptedLicense.indexOf('|')+1);
         // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
         // failing. A remainder that does not start with a date throws ParseException, which is
         // wrapped as a LicenseException.
         expirationDate = format.parse(datePartString);
         // Demo status compares the raw encoded string, not the decrypted key.
         this.demo = License.DEMO_LICENSE.equals(license);
         if (demo)
            {
            // then we have a demo
            // so the expiration date comes from the stored demo date, defaulting to seven days from now
            Preferences prefs = Preferences.userNodeForPackage(License.class);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH,7);
            expirationDate = calendar.getTime();
            try
               {
               // The default passed to prefs.get is the seven-day date, formatted. With no stored
               // value, the parse gives back that same day at midnight and drops the time of day.
               String demoLicenseDateString = prefs.get("DLD",format.format(expirationDate));
               expirationDate = format.parse(demoLicenseDateString);
               }
            catch (Throwable e)
               {
               // in case there is an issue, keep the seven day default
               }
            }
         }
      catch (Exception e)
         {
         throw new LicenseException(e);
         }
      }

   private String license;

   public String getLicense()
      {
      return license;
      }

   private String key;

   public String getKey()
      {
      return key;
      }

   private Date expirationDate;

   public Date getExpirationDate()
      {
      return expirationDate;
      }

   public boolean isExpired()
      {
      if (expiredLicenses.contains(this))
         {
         return true;
         }
      // Compared with the current time, so an expiry parsed as midnight counts as expired from
      // that midnight on.
      return expirationDate.before(new Date());
      }

   private Integer hash;

   public int hashCode()
      {
      if (hash == null)
         {
         // Computed once and cached from the same two fields that equals compares, so equal
         // licenses get the same hash.
         hash = key.hashCode() + expirationDate.hashCode();
         }
      return hash;
      }

   public boolean equals(Object o)
      {
      if (o instanceof License)
         {
         License l = (License)o;
         return l.key.equals(key) && l.expirationDate.equals(expirationDate);
         }
      return false;
      }

   private boolean demo;

   public String toString()
      {
      return getLicense();
      }
   }
